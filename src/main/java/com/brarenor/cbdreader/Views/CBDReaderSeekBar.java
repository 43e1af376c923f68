/*
 * A SeekBar whose scale counts in parts and which paints a text label, "Part" by default, centred
 * over the bar. Every constructor calls initSeekBar so the paint exists before onDraw runs. setMax
 * multiplies the given part count by 100 and sets progressOffset to 100. previousPart and
 * progressOffset are only stored here for callers to read and write.
 */
package com.brarenor.cbdreader.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CBDReaderSeekBar extends SeekBar {

    private int previousPart = 0;
    private int progressOffset = 0;

    private Paint textPaint;
    private String seekProgressText = "Part";

    public CBDReaderSeekBar(Context context) {
        super(context);
        initSeekBar();
    }

    public CBDReaderSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSeekBar();
    }

    public CBDReaderSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSeekBar();
    }

    private void initSeekBar() {
        this.textPaint = new Paint();
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rectBounds = new Rect();
        this.textPaint.getTextBounds(this.seekProgressText, 0, this.seekProgressText.length(), rectBounds);
        int x = this.getWidth() / 2 - rectBounds.centerX();
        int y = this.getHeight() / 2 - rectBounds.centerY();

        canvas.drawText(this.seekProgressText, x, y, this.textPaint);
    }

    @Override
    public synchronized void setMax(int maxParts) {
        int convertedMaxValue = maxParts * 100;
        this.progressOffset = 100;
        super.setMax(convertedMaxValue);
    }


    public int getPreviousPart() {
        return previousPart;
    }

    public void setPreviousPart(int previousPart) {
        this.previousPart = previousPart;
    }

    public int getProgressOffset() {
        return progressOffset;
    }

    public void setProgressOffset(int progressOffset) {
        this.progressOffset = progressOffset;
    }

    public String getSeekProgressText() {
        return seekProgressText;
    }

    /**
     * postInvalidate schedules a redraw with the new label and can be called from a non-UI thread.
     */
    public synchronized void setSeekProgressText(String seekProgressText) {
        this.seekProgressText = seekProgressText;
        this.drawableStateChanged();
        this.postInvalidate();
    }
}
