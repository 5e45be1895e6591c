/*
 * Callback through which a listener is told to reload its data.
 */
package com.peltenor.appcurl;

public interface Refreshable {

	public abstract void onDataChanged();

}
