package com.peltenor.appcurl.adapter;

public enum ClickTarget {
	AppDetails, // causes the adapter to display users along with apps, when user clicks then open UserInfoActivity for the given user
	/**
	 * Rows hide the icon; clicks open app details.
	 */
	UserDetails
}
