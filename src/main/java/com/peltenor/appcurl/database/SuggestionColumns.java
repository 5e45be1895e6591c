/*
 * Column names for qresults; QuickSearchCache picks them by index, so order matters.
 */
package com.peltenor.appcurl.database;

public final class SuggestionColumns {
	public static final String[] RESULT_COLUMNS = new String[] {
		"_id",
		"search_id",
		"suggest_text_1",
		"suggest_intent_data",
		"suggest_icon_1",
		"suggest_intent_extra_data",
		"remote_icon_url"
	};
}
