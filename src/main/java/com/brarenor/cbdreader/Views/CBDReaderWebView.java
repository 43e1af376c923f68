/*
 * A WebView for book pages with JavaScript enabled and scrollbars and zoom turned off. It consumes
 * long presses on plain content, handles only the Menu and Back keys through the normal path, and
 * consumes trackball motion. The extra loadUrl overload runs the load on the given activity's UI
 * thread.
 */
package com.brarenor.cbdreader.Views;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class CBDReaderWebView extends WebView {

    public CBDReaderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.getSettings().setJavaScriptEnabled(true);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setSupportZoom(false);

        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long click, so the WebView's default long-press
                // handling is skipped whenever the hit test is missing or of unknown type; links
                // and images fall through to it.
                return getHitTestResult() == null || getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE;
            }
        });
    }

    @Override
    public void requestFocusNodeHref(Message contextMenu) {
        super.requestFocusNodeHref(contextMenu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every other key is reported as handled, so the WebView's own key handling never sees it.
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK)) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK)) {
            return super.onKeyUp(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent evt) {
        // Always consumed, so the trackball never scrolls or moves focus in the page.
        return true;
    }

    /**
     * runOnUiThread runs the load at once if already on the UI thread and posts it otherwise, so
     * callers on any thread may use this.
     */
    public void loadUrl(final String url, Activity activity) {
        final CBDReaderWebView view = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(url);
            }
        });
    }

}
