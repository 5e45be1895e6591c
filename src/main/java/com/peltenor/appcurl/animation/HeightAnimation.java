/*
 * Animates a view's layout height between two pixel values over 500 ms. On each frame it rewrites
 * the view's layout params and requests a new layout so the parent measures the view again.
 * Collapsing runs the same span in reverse.
 */
package com.peltenor.appcurl.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    
    private View view;
    private int startHeight;
    private int endHeight;
    private boolean expanding;

    public HeightAnimation(View view, int startHeight, int endHeight, boolean expanding) {
        
        this.view = view;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        this.expanding = expanding;
        setDuration(500);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {

        // With startHeight 0 and endHeight 200 at interpolatedTime 0.25, expanding gives 50 and
        // collapsing gives 150, so a collapse runs from endHeight back down to startHeight.
        int newHeight;
        if (this.expanding) {
            newHeight = (int) ((this.endHeight - this.startHeight) * interpolatedTime);
        } else {
            newHeight = (int) ((this.endHeight - this.startHeight) * (1 - interpolatedTime));
        }
        this.view.getLayoutParams().height = newHeight + this.startHeight;
        this.view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {

        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {

        return true;
    }
}
