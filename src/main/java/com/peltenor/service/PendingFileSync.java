/*
 * Immutable holder that pairs a file sync event and its name with the activity it belongs to.
 */
package com.peltenor.service;

import com.peltenor.service.parcel.FileSyncEvent;

final class PendingFileSync
{
    final PeltenorBaseActivity activity;
	public final FileSyncEvent event;
	public final String name;
	
	public PendingFileSync(PeltenorBaseActivity activity, FileSyncEvent event, String name)
	{
        this.activity = activity;
		this.event = event;
		this.name = name;
	}

}
