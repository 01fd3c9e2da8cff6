package com.miderix.vmates.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * When expanded, the grid measures itself at the full height of all its rows instead of the height
 * its parent offers. Otherwise it behaves like a plain GridView.
 */
public class GridViewExpantableHieghtWithoutScroll extends GridView {

    boolean expanded = false;

    public GridViewExpantableHieghtWithoutScroll(Context context) {
        super(context);
    }

    public GridViewExpantableHieghtWithoutScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewExpantableHieghtWithoutScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (isExpanded()) {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest bits of this integer; those are
            // reserved for the MeasureSpec mode.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            // Integer.MAX_VALUE >> 2 is 536870911, which fits in the 30 size bits of a
            // MeasureSpec.
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Stores the measured height in the layout params so later layout passes keep the full
            // height.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Nothing here requests a new layout, so a change only takes effect on the next measure pass.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
