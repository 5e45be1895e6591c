package com.peltenor.service.apps;

public final class ApplicationColumns {
    /**
     * Columns of the applications table. Full-table cursors are read by index, so the order must
     * stay: 1 server app id, 4 package (the market id), 5 version, 6 and 7 install and uninstall
     * date, 8 launch count, 9 active time and 10 foreground time (both in ms).
     */
    public static final String[] columns = {
            "_id", "app_id", "system_app_id", "name", "package", "version",
            "install_date", "uninstall_date", "launch_count", "active_time", "foreground_time"
    };
}
