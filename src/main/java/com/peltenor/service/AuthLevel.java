/*
 * Levels of required login; callers treat only None, ordinal zero, as needing none.
 */
package com.peltenor.service;

public enum AuthLevel
{
	None,
	UserAuth,
	AppAuth
}
