/*
 * The click listener type each BaseTile implements; it adds no methods.
 */
package com.peltenor.appcurl.view.profile;

import android.view.View;

public interface TileListener extends View.OnClickListener {
}
