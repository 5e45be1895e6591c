/*
 * Image loading listener that fades a loaded bitmap in over 1000 ms the first time its URI
 * completes, and leaves later loads of that URI unanimated.
 */
package com.peltenor.service.prefs;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInImageListener extends com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener {

    /**
     * Static and shared by all instances, so a URI already shown through one listener is not faded
     * by another.
     */
    final static List shownUrls = Collections.synchronizedList(new LinkedList());

    @Override
    public void onLoadingComplete(String uri, View imageView, Bitmap loadedBitmap) {
        if (loadedBitmap != null) {
            ImageView iv = (ImageView) imageView;
            boolean fadeIn = !shownUrls.contains(uri);
            if (fadeIn) {
                com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(iv, 1000);
                shownUrls.add(uri);
            }
        }
    }

}
