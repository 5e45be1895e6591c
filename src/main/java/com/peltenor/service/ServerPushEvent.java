/*
 * Immutable record of one server push and its activity; the timestamp arrives as epoch
 * milliseconds and is wrapped in a new Date.
 */
package com.peltenor.service;

import java.util.Date;

final class ServerPushEvent
{
	public final PeltenorBaseActivity activity;
	public final String type;
    public final String key;
    public final String value;
    public final Date timestamp;
    
    public ServerPushEvent(PeltenorBaseActivity activity, String type, String key, String value, long timestamp)
    {
		this.activity = activity;
    	this.type = type;
        this.key = key;
        this.value = value;
        this.timestamp = new Date(timestamp);
    }

}
