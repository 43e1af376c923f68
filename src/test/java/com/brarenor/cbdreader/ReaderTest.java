/*
 * Drives the reading screen through ReaderTestCase. A book is downloaded and opened from the
 * library, and then paginate completes each part load by supplying the page count and per-element
 * pages that the page script would report. Navigation is checked through shownPage, which reads
 * the WebView's horizontal scroll, and through the intents the reader starts for other screens.
 * Edge taps and flings turn pages, and crossing a part boundary loads the neighbouring part, which
 * needs paginate again before any assertion.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.SearchController;
import com.brarenor.cbdreader.Activities.TableOfContentsController;
import com.brarenor.cbdreader.Activities.TextController;
import com.brarenor.cbdreader.Activities.UpsellController;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** GUIDE job 11: read a book. */
public class ReaderTest extends ReaderTestCase {

    /** Saves a position at element 6 of part 1 on the service, then opens the book from the library. */
    private void openAtASavedPositionOnPageTwo() throws Exception {
        // Signing in provides the device token that the position call below puts in its path.
        signIn();
        // position_type=current makes this the reading position rather than a bookmark. In
        // PART_ONE_PAGES the sixth entry is 2, so element 6 opens on page 2.
        call("user/position/create/200001/061/6/" + prefs.getString("deviceToken", null), "position_type=current");
        open("The Twelve Stones", "200001");
        paginate(3, PART_ONE_PAGES);
    }

    @Test
    public void opensAtTheSavedPositionAndPagesByTapAndFlingAcrossParts() throws Exception {
        openAtASavedPositionOnPageTwo();

        // The one loaded document holds part 1's text, the book's stylesheet rules scoped to
        // #cbd--part and the template's script.
        assertTrue(loadedHtml.contains("<p>Morning came slowly over the valley, and Ann Harper stood at the old gate with a satchel, a map and a naïve hope"));
        assertTrue(loadedHtml.contains("#cbd--part p {text-indent: 1em;}"));
        assertTrue(loadedHtml.contains("#cbd--part .epigraph {text-align: center;}"));
        assertTrue(loadedHtml.contains("function setContentProperty("));
        assertEquals("Part One: The Gate", ((TextView) reader.findViewById(R.id.partTitleTextView)).getText().toString());
        assertShownPage(2);

        // A tap at width() - 10 lands in the right edge and pages forward; a tap at 10 lands in
        // the left edge and pages back.
        tapAt(width() - 10);
        assertShownPage(3);
        tapAt(10);
        assertShownPage(2);
        // A fling from right to left also pages forward, like the right-edge tap.
        flingFrom(width() - 20, 20);
        assertShownPage(3);

        // Past the last page the next part opens at its first page...
        tapAt(width() - 10);
        // Paging past page 3 loads part 2, which is reported as 2 pages: elements 1 to 4 on page 1
        // and elements 5 to 7 on page 2.
        paginate(2, "1,1,1,1,2,2,2");
        assertTrue(loadedHtml.contains("<h1 id=\"ch2\">Part Two: The Road</h1>"));
        assertEquals("Part Two: The Road", ((TextView) reader.findViewById(R.id.partTitleTextView)).getText().toString());
        assertShownPage(1);
        // ...and before the first page the previous part opens at its last.
        flingFrom(20, width() - 20);
        paginate(3, PART_ONE_PAGES);
        assertTrue(loadedHtml.contains("<h1 id=\"ch1\">"));
        assertShownPage(3);
    }

    @Test
    public void seekBarLinksDrawerAndMenuTakeTheReaderWhereTheyPoint() throws Exception {
        openAtASavedPositionOnPageTwo();
        assertShownPage(2);

        // A tap in the middle shows the seek bar; letting go on part 3 opens it at its first page.
        tapAt(width() / 2);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.seekbar_layout).getVisibility());
        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.seekbar);
        // Progress 250 falls within part 3, as the seek title confirms. onStopTrackingTouch is
        // called directly because setProgress alone fires no touch callbacks.
        seekBar.setProgress(250);
        assertEquals("Part 3", ((TextView) reader.findViewById(R.id.seek_title)).getText().toString());
        reader.onStopTrackingTouch(seekBar);
        paginate(2, "1,1,1,1,2,2,2");
        assertTrue(loadedHtml.contains("<h1 id=\"ch3\">Part Three: Home</h1>"));
        assertShownPage(1);

        // A link inside the book opens its part at its element; one to the web goes to the browser;
        // a mail link does nothing.
        page().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "061#s1-2"));
        page().getWebViewClient().onLoadResource(web, "061#s1-2");
        // The link leads to part 1, which is laid out again over 3 pages.
        paginate(3, PART_ONE_PAGES);
        assertTrue(loadedHtml.contains("<h2 id=\"s1-2\">The Keeper</h2>"));
        // setPageToLoad gives the script's answer of which page holds the anchor, here page 2, and
        // the reader then scrolls there.
        handler().setPageToLoad(2);
        waitUntil(() -> shownPage() == 2);
        // An absolute http address goes to the browser as an ACTION_VIEW intent that carries the
        // same address as its data.
        page().getWebViewClient().onLoadResource(web, "http://www.bookstore.example/authors/ann-harper");
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.bookstore.example/authors/ann-harper", browser.getDataString());
        page().getWebViewClient().onLoadResource(web, "mailto:ann@bookstore.example");
        assertNull(shadowOf(reader).getNextStartedActivity());

        // Drawer entries are chosen by their visible text, so renaming an entry breaks these
        // lookups. Options menu items below are clicked by id.
        shadowOf((ListView) reader.findViewById(R.id.reading_menu_list)).clickFirstItemContainingText("Table of Contents");
        assertEquals(TableOfContentsController.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        shadowOf((ListView) reader.findViewById(R.id.reading_menu_list)).clickFirstItemContainingText("Back to Library");
        assertEquals(LibraryController.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        shadowOf(reader).clickMenuItem(R.id.search_menu_item);
        assertEquals(SearchController.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        shadowOf(reader).clickMenuItem(R.id.text_menu_item);
        assertEquals(TextController.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sampleBuysNowAndTheLastPageOfABookOpensTheUpsell() throws Exception {
        // The sample's first part is three elements on one page.
        open("Quiet Harbours (Sample)", "200003");
        paginate(1, "1,1,1");
        // For a sample, the buy button shows and the navigator button is hidden.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.buyNowButton).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.bibleNavigatorButton).getVisibility());
        reader.findViewById(R.id.buyNowButton).performClick();
        // The buy link is the product page for book 200003, with ref and event query values.
        assertEquals("http://www.bookstore.example/product/200003?ref=app&event=EBAND", shadowOf(reader).getNextStartedActivity().getDataString());

        // A forward tap on the last page of this one-page part opens the next part, also one page.
        // A forward tap from that part has nowhere left to go, so the upsell screen opens.
        tapAt(width() - 10);
        paginate(1, "1,1,1");
        tapAt(width() - 10);
        assertEquals(UpsellController.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imagesOffAndProgressBarsOffAreObeyedAndLeftClickSwapsTheTaps() throws Exception {
        signIn();
        // commit() writes the three settings synchronously, before the book is opened.
        prefs.edit().putBoolean("images_enabled", false).putBoolean("progress_bar_enabled", false)
                .putBoolean("left_click_enabled", true).commit();
        open("The Twelve Stones", "200001");
        paginate(3, PART_ONE_PAGES);
        // With images off, the HTML carries the placeholder text and no img tag at all.
        assertTrue(loadedHtml.contains(">images are off</div>"));
        assertFalse(loadedHtml.contains("<img"));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.pageProgressBar).getVisibility());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.bookProgressBar).getVisibility());

        // left_click_enabled swaps the edges: a left-edge tap now pages forward and a right-edge
        // tap pages back.
        assertShownPage(1);
        tapAt(10);
        assertShownPage(2);
        tapAt(width() - 10);
        assertShownPage(1);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void readingHelpOverlayShowsOnATabletFirstAndFromTheDrawer() throws Exception {
        open("The Twelve Stones", "200001");
        View overlay = reader.findViewById(R.id.overlayBackground);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay pref is false right after the overlay is shown, so it appears on its own
        // only once.
        assertFalse(prefs.getBoolean("overlay", true));
        long t = SystemClock.uptimeMillis();
        // A single touch-down on the overlay dismisses it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, overlay.getVisibility());

        shadowOf((ListView) reader.findViewById(R.id.reading_menu_list)).clickFirstItemContainingText("Reading Help");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay is dismissed again first, so the menu item is seen to bring back a hidden
        // overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(reader).clickMenuItem(R.id.display_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
