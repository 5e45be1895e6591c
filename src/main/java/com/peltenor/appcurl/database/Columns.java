/*
 * Column names in table order; CategoryDao picks them by index, so reordering them breaks its
 * queries.
 */
package com.peltenor.appcurl.database;

public final class Columns {
    public static final String[] COLUMNS = new String[] {
            "[_id]",
            "[updated]",
            "[name]",
            "[count]",
            "[filter_count]",
            "[parent_id]"
    };
}
