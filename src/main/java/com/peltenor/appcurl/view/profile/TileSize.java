/*
 * Tile footprints given as width and height; size1x4 has width 1 and height 4.
 */
package com.peltenor.appcurl.view.profile;

public enum TileSize {
	size1x2(1, 2),
	size2x2(2, 2),
	size1x4(1, 4),;
	
	final int width;
	final int height;

	private TileSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
