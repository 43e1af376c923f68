package com.brarenor.cbdreader.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Adds no behaviour of its own; the three constructors only forward to ProgressBar's matching
 * standard view constructors.
 */
public class CBDReaderProgressBar extends ProgressBar {
    public CBDReaderProgressBar(Context context) {
        super(context);
    }

    public CBDReaderProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBDReaderProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
