/*
 * Three sync modes: server as master, client as master, or full sync.
 */
package com.peltenor.service.parcel;

public enum FileSyncType {
	ServerIsMaster,
	ClientIsMaster,
	FullSync;
	
}
