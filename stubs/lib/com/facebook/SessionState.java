/*
 * Stand-in for SessionState of the Facebook Android SDK 3.x (com.facebook), which Maven Central does
 * not serve as a jar. Written for this project from its call sites; it is not the SDK's code. It has
 * the two states a Session's callbacks are told here.
 */
package com.facebook;

public enum SessionState {
	/** The session was opened and has a token. */
	OPENED,
	/** An open session's token or permissions changed. */
	OPENED_TOKEN_UPDATED
}
