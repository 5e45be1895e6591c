package com.peltenor.appcurl.appdetail;

/**
 * List mode
 *
 */
public enum ListMode{
	/**
	 * Unspecified mode
	 */
	Default,
	/**
	 * User initiated search
	 */
	Search,
	/**
	 * Applications by Category
	 */
	Category;
}
