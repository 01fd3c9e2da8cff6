/*
 * Animates a view's height from its height at construction to a target by rewriting the layout
 * height on each frame and requesting a new layout.
 */
package com.miderix.vmates.Utilities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeTranslateAnimation extends Animation
{
    final int startHeight;
    final int targetHeight;
    View view;

    public ResizeTranslateAnimation(View view, int targetHeight)
    {
        this.view = view;
        this.targetHeight = targetHeight;
        // Read once here, so the view should already be laid out, since getHeight returns 0 before
        // layout.
        startHeight = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Linear between the two heights: from 100 to 300 at interpolatedTime 0.5 gives 200.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
}
