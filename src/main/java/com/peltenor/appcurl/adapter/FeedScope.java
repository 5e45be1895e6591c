/*
 * Selects which request type FeedListAdapter builds for the next feed page.
 */
package com.peltenor.appcurl.adapter;

public enum FeedScope {
	General,
	Main
}
