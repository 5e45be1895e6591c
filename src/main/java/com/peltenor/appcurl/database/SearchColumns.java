/*
 * Column names of the qsearch table, addressed by index, so order matters.
 */
package com.peltenor.appcurl.database;

public final class SearchColumns {
	public static final String[] SEARCH_COLUMNS = new String[] {
		"[_id]",
		"[updated]",
		"[search]",
	};

}
