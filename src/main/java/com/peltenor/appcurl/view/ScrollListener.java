package com.peltenor.appcurl.view;

/**
 * Told of every scroll of an ObservableScrollView, with the new and the old position.
 */
public interface ScrollListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
