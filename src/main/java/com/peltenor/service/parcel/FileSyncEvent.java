/*
 * Kinds of completed file sync operations, passed to onFileSyncOperation listeners.
 */
package com.peltenor.service.parcel;

public enum FileSyncEvent {
	FileUploaded,
	FileDownloaded,
	FileDeleted
}
