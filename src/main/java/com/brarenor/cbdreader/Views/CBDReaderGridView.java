/*
 * Lets a grid measure at the full height of its content by swapping the height spec for an AT_MOST
 * one before normal GridView measuring.
 */
package com.brarenor.cbdreader.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, is as tall as all its rows, so that it shows whole inside a
 * ScrollView.
 */
public class CBDReaderGridView extends GridView {

    /**
     * Off by default, so the grid measures like a plain GridView until setExpanded(true) is
     * called.
     */
    private boolean expanded = false;

    public CBDReaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect at the next measure pass; this setter does not request a layout itself.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest height a measure spec can carry, so every row is measured.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
