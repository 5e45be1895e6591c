/*
 * An app tile that uses the app_1x2_tile layout and reports size1x2. All rendering and clicks come
 * from AppTile.
 */
package com.peltenor.appcurl.view.profile;

import android.content.Context;

import com.peltenor.appcurl.R;

public class AppTile1x2 extends AppTile {
	public AppTile1x2(Context context) {
		super(context);
	}
	
	@Override
	protected int getStaticLayoutResource() {
		return R.layout.app_1x2_tile;
	}

	@Override
	public TileSize getTileSize() {
		return TileSize.size1x2;
	}
}
