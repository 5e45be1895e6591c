/*
 * Modes a user list opens in; arguments store them by ordinal.
 */
package com.peltenor.appcurl.profile;

public enum ListMode {
	Default(),
	Search();
}
