/*
 * Column name for the single cleanup-time row of the cleanups table.
 */
package com.peltenor.appcurl.database;

public final class CleanupColumns {
	public static final String[] CLEANUP_COLUMNS = new String[] {
		"[last_clean]",
	};
}
