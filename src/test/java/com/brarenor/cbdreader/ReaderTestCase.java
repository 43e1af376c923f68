/*
 * Gives reader tests their shared steps. open follows the real path from a library tap to a
 * ReadingController built from the intent the library produced. paginate then completes each part
 * load: it waits for new HTML, fires onPageFinished, answers the setContentProperty and
 * paginateContent calls through the JavaScript handler, and waits for the spinner to hide. The
 * fields keep state between calls. Every action that loads a part must be followed by paginate,
 * because each call waits for HTML different from the HTML it saw last.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.ReadingController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Opens downloaded books in the reader. Robolectric's WebView runs no script, so the tests play
 * the page's part: they call the handler that ReadingController registered under
 * "cbdReaderJSHandler" with the values that assets/template.html works out for the part.
 */
public abstract class ReaderTestCase extends AppTestCase {

    /** Part 1 of "The Twelve Stones" has 11 elements; laid out on 3 pages they start on these. */
    static final String PART_ONE_PAGES = "1,1,1,1,1,2,2,2,2,2,3";

    /**
     * These fields hold the screens from the latest open and the HTML from the latest part load,
     * which paginate and shownPage depend on.
     */
    protected LibraryController library;
    protected ActivityController<ReadingController> controller;
    protected ReadingController reader;
    protected WebView web;
    protected String loadedHtml;

    /** Downloads the book from the library and taps it, as a reader opens a book. */
    protected ReadingController open(String title, String bookId) throws Exception {
        library = openLibrary().get();
        download(library, title, bookId);
        // The book is tapped by its row index in the library list, found from its title.
        tap(library.getListView(), titles(library.getListView()).indexOf(title));
        // Robolectric records the intent instead of starting the activity, so the reader is built
        // from that recorded intent.
        Intent intent = shadowOf(library).getNextStartedActivity();
        controller = Robolectric.buildActivity(ReadingController.class, intent).setup();
        reader = controller.get();
        web = (WebView) reader.findViewById(R.id.cbdrederWebView01);
        return reader;
    }

    protected ShadowWebView page() {
        return shadowOf(web);
    }

    protected ReadingController.CBDReaderJavaScriptHandler handler() {
        return (ReadingController.CBDReaderJavaScriptHandler) page().getJavascriptInterface("cbdReaderJSHandler");
    }

    /** Waits for the reader to load a part and plays the page's side of the pagination. */
    protected void paginate(int pages, String elementPages) {
        // before is captured so that the wait ends only when a later load has replaced the data
        // seen last.
        String before = loadedHtml;
        waitUntil(() -> page().getLastLoadDataWithBaseURL() != null && page().getLastLoadDataWithBaseURL().data != before);
        loadedHtml = page().getLastLoadDataWithBaseURL().data;
        // onPageFinished is fired by hand so the reader's page-finished step runs and sends
        // setContentProperty.
        page().getWebViewClient().onPageFinished(web, "about:blank");
        waitUntil(() -> page().getLastLoadedUrl().startsWith("javascript:setContentProperty("));
        // The page count goes in as a string, as the script would pass it.
        handler().startJavaScriptChain(String.valueOf(pages));
        waitUntil(() -> page().getLastLoadedUrl().startsWith("javascript:cbdReader.paginateContent("));
        // paginateResult takes the page of each element, comma separated, one entry per element in
        // order.
        handler().paginateResult(elementPages);
        // A spinner that is no longer visible marks the part as laid out.
        waitUntil(() -> reader.findViewById(R.id.spinner).getVisibility() != android.view.View.VISIBLE);
    }

    /** Hands the reader below an intent from another screen, as bringing it to the front does. */
    protected void reopen(Intent intent, int pages, String elementPages) {
        // The new intent is delivered and the reader is then paused and resumed, so its resume
        // step sees the intent before paginate runs.
        controller.newIntent(intent).pause().resume();
        paginate(pages, elementPages);
    }

    /** The page shown, from the WebView's scroll (one screen width a page). */
    protected int shownPage() {
        // Example: a scroll of 2 × width divided by width gives 2, plus 1, so page 3; any scroll
        // below one width gives page 1.
        return web.getScrollX() / web.getResources().getDisplayMetrics().widthPixels + 1;
    }

    protected void tapAt(float x) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap, always at y = 200.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 200, 0));
        waitUntil(() -> true);
    }

    /** A quick swipe from fromX to toX. */
    protected void flingFrom(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        // Two moves at one third and two thirds of the way, then the up at toX after 60 ms, make a
        // short, fast gesture. For fromX 460 and toX 20, the moves fall near 313 and 167.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX * 2 + toX) / 3, 200, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX * 2) / 3, 200, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 200, 0));
        waitUntil(() -> true);
    }

    /**
     * The screen's pixel width, which is also one page of scroll.
     */
    protected int width() {
        return web.getResources().getDisplayMetrics().widthPixels;
    }

    protected void assertShownPage(int expected) {
        assertEquals(expected, shownPage());
    }
}
