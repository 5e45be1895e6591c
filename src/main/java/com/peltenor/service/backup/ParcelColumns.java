/*
 * Bracket-quoted parcels table column names; array position equals cursor column index.
 */
package com.peltenor.service.backup;

public final class ParcelColumns {
    public static final String[] COLUMNS = {
    "[_id]", //0
            "[save_time]",
            "[parcel]",
    };
}
