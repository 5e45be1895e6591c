/*
 * Lists error codes, each holding an int that getStringResource() returns, taken from StringIds
 * for every constant but NoError.
 */
package com.peltenor.service.parcel;

import com.peltenor.service.StringIds;

public enum PeltenorCloudError {
	/**
	 * NoError holds the literal 0 instead of a StringIds entry, so test for NoError before
	 * treating the value as a message id.
	 */
	NoError(0),
	GeneralServerError(StringIds.error_server_general),
	UnknownServerError(StringIds.error_server_unknown),
	ServerTimedOut(StringIds.error_server_timed_out),
	NoInternetConnection(StringIds.error_no_internet_connection),
	InvalidResource(StringIds.error_invalid_resource),
	InvalidLogin(StringIds.error_invalid_login),
	SignupFailed(StringIds.error_signup_failed),
	FileConflict(StringIds.error_file_conflict),
	FileDownloadFailed(StringIds.error_file_download),
	NotFound(StringIds.error_not_found),
	LoginConflict(StringIds.error_login_conflict),
	FbEnterEmailAndPassword(StringIds.error_enter_email_and_pass),
	ItemAlreadyLiked(StringIds.error_item_already_liked),
	ItemDidNotLiked(StringIds.error_item_did_not_liked),
	ItemRecentlyShared(StringIds.error_item_recently_shared),
	ItemDidNotShared(StringIds.error_item_did_not_shared);

	private final int stringResource;
	public int getStringResource() {
		return stringResource;
	}
	/**
	 * Enum constructors are implicitly private, so these constants are the only instances and each
	 * value is fixed at class load.
	 */
	PeltenorCloudError(int resource) {
		this.stringResource = resource;
	}
}
