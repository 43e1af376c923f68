/*
 * Robolectric tests that drive five of the reader's screens as real activities and check what they
 * show, the toasts they raise and the intents they start. Each test builds its screen with
 * Robolectric.buildActivity(...).setup(), which takes it through create, start and resume, so
 * anything the screen asks for at start has already been requested. Rows and messages that arrive
 * later are awaited with waitUntil rather than asserted at once. Tests that need a signed-in user
 * or a current book call the inherited signIn or open before building the screen.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brarenor.cbdreader.Activities.FreeBookController;
import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.SearchController;
import com.brarenor.cbdreader.Activities.TableOfContentsController;
import com.brarenor.cbdreader.Activities.UpdateAppController;
import com.brarenor.cbdreader.Activities.UpsellController;
import com.brarenor.cbdreader.Helper.AlertPrompt;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Helper.UpsellAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** GUIDE jobs 10 (demo books), 15 (contents), 16 (search), 19 (upsell) and 20 (app update). */
public class ScreensTest extends ReaderTestCase {

    /**
     * Fails with a ClassCastException or NullPointerException, rather than an assertion, when the
     * row has no view with that id or the view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void demoBooksAreListedAndAddedWithThePasswordAskedOnAnInvalidSession() throws Exception {
        // The demo list fills in after the screen is built, so the test waits for both rows before
        // reading them.
        signIn();
        FreeBookController demos = Robolectric.buildActivity(FreeBookController.class).setup().get();
        ListView list = demos.getListView();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Demo eBooks", text(demos.getWindow().getDecorView(), R.id.library_title));
        // getView with a null convertView inflates a fresh row on every call, so each assertion
        // reads its own row.
        assertEquals("A Taste of Psalms", text(list.getAdapter().getView(0, null, list), R.id.book_title));
        assertEquals("Jonah Reed", text(list.getAdapter().getView(0, null, list), R.id.book_author));

        // An added demo leaves the list, so the count falls from 2 to 1; the toast and the local
        // book lookup confirm the add.
        shadowOf(list).performItemClick(0);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("A Taste of Psalms has been added to your library.", ShadowToast.getTextOfLatestToast());
        assertEquals("A Taste of Psalms", book("300001").title);

        // With this session token in place, the next click starts AlertPrompt for a result instead
        // of finishing the add at once.
        prefs.edit().putString("sessionToken", "st-superseded").commit();
        shadowOf(list).performItemClick(0);
        waitUntil(() -> shadowOf(demos).peekNextStartedActivityForResult() != null);
        Intent prompt = shadowOf(demos).getNextStartedActivityForResult().intent;
        assertEquals(AlertPrompt.class.getName(), prompt.getComponent().getClassName());
        // Hands the prompt back as if the user had entered PASSWORD and pressed button type 1; the
        // add then goes on, so the list empties and book 300002 is stored.
        shadowOf(demos).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra("value", PASSWORD).putExtra("buttonType", 1));
        waitUntil(() -> list.getAdapter().getCount() == 0 && book("300002") != null);
        // The library is also fetched by device token, so the added demo must appear there and not
        // only in the local book table.
        assertTrue(call("user/library/get/" + prefs.getString("deviceToken", null), "mode=update").toString().contains("Daily Light Sampler"));

        // Shop opens the store address with the EBAND event as data, while Library starts
        // LibraryController by class name.
        clickText(demos.getWindow().getDecorView(), "Shop");
        assertEquals("http://www.bookstore.example/ebooks?event=EBAND", shadowOf(demos).getNextStartedActivity().getDataString());
        clickText(demos.getWindow().getDecorView(), "Library");
        assertEquals(LibraryController.class.getName(), shadowOf(demos).getNextStartedActivity().getComponent().getClassName());

        // A fresh screen built with this device token gets no rows and shows a message starting
        // "There was an error" in no_demos_message.
        prefs.edit().putString("deviceToken", "dt-of-a-removed-device").commit();
        FreeBookController failed = Robolectric.buildActivity(FreeBookController.class).setup().get();
        waitUntil(() -> text(failed.getWindow().getDecorView(), R.id.no_demos_message).startsWith("There was an error"));
    }

    @Test
    public void contentsShowTheBookAndOpenTheReaderAtAnEntry() throws Exception {
        // The contents list has three header views, and adapter positions count them: position 5
        // is entry 2 (5 minus 3) and position 10 is entry 7.
        open("The Twelve Stones", "200001");
        TableOfContentsController contents = Robolectric.buildActivity(TableOfContentsController.class).setup().get();
        ListView list = contents.getListView();
        assertEquals(3, list.getHeaderViewsCount());
        assertTrue(findText(list.getAdapter().getView(0, null, list), "The Twelve Stones\nAnn Harper") != null);
        assertTrue(findText(list.getAdapter().getView(1, null, list), book("200001").bookDescription) != null);
        // The leading tab is part of the label text itself.
        assertEquals("\tThe Keeper", text(list.getAdapter().getView(5, null, list), R.id.tocElement_label));
        // An entry that is not in this edition keeps its label with a suffix and a different text
        // colour, and clicking it starts nothing.
        TextView disabled = (TextView) list.getAdapter().getView(10, null, list).findViewById(R.id.tocElement_label);
        assertEquals("\tMap of the Road (not in this edition)", disabled.getText().toString());
        assertEquals(0xFFD3D3D3, disabled.getCurrentTextColor());

        shadowOf(list).performItemClick(10);
        assertNull(shadowOf(contents).getNextStartedActivity());
        // The enabled entry starts the reader with the TOC source, the part "1" and the element id
        // "s1-2" to jump to.
        shadowOf(list).performItemClick(5);
        Intent intent = shadowOf(contents).getNextStartedActivity();
        assertEquals(ProcessIntentRequestType.TOC, intent.getSerializableExtra("from"));
        assertEquals("1", intent.getStringExtra("url"));
        assertEquals("s1-2", intent.getStringExtra("element_id"));
        // The reader rebuilt from that intent must reach page 2 once that page is set to load.
        reopen(intent, 3, PART_ONE_PAGES);
        handler().setPageToLoad(2);
        waitUntil(() -> shownPage() == 2);
    }

    @Test
    public void searchShowsHitsByPartHighlightedAndItsMessages() throws Exception {
        open("The Twelve Stones", "200001");
        ActivityController<SearchController> searchController = Robolectric.buildActivity(SearchController.class).setup();
        SearchController search = searchController.get();
        TextView field = (TextView) search.findViewById(R.id.search_text);

        // With an empty field the button only shows a toast; no search starts.
        search.findViewById(R.id.search_button).performClick();
        assertEquals("Please enter search text", ShadowToast.getTextOfLatestToast());
        field.setText("xylophone");
        search.findViewById(R.id.search_button).performClick();
        // The no-results toast comes after the search finishes, so it is polled for rather than
        // read at once.
        waitUntil(() -> "No search results found!".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the active network makes the screen refuse to search; the saved info is put
        // back before the "stone" search, which needs to run online.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search.findViewById(R.id.search_button).performClick();
        assertEquals("Sorry, must be online to perform search", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        field.setText("stone");
        search.findViewById(R.id.search_button).performClick();
        ExpandableListView results = search.getExpandableListView();
        // Hits come grouped by part, three groups here; group 1 is titled "Part 2", group 0 holds
        // 2 hits and group 1 holds 5.
        waitUntil(() -> results.getExpandableListAdapter().getGroupCount() == 3);
        View group = results.getExpandableListAdapter().getGroupView(1, true, null, results);
        assertEquals("Part 2", text(group, R.id.searchGroupTitle));
        assertEquals(2, results.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(5, results.getExpandableListAdapter().getChildrenCount(1));
        // Second hit of part 1; the only highlight covers the searched "stone" alone, not the
        // whole word "stones".
        TextView hit = (TextView) results.getExpandableListAdapter().getChildView(0, 1, false, null, results).findViewById(R.id.search_hit_label);
        assertTrue(hit.getText().toString().startsWith("“Count the stones,” he said."));
        Spanned spanned = (Spanned) hit.getText();
        BackgroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("stone", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());

        // The search result intent carries the SEARCH source, part "1" and element number "8", and
        // the reader rebuilt from it shows page 2.
        shadowOf(results).performItemClick(1);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(ProcessIntentRequestType.SEARCH, intent.getSerializableExtra("from"));
        assertEquals("1", intent.getStringExtra("url"));
        assertEquals("8", intent.getStringExtra("element_number"));
        reopen(intent, 3, PART_ONE_PAGES);
        assertShownPage(2);
    }

    @Test
    public void upsellShowsRelatedBooksWithCoversPriceAndRating() throws Exception {
        open("The Twelve Stones", "200001");
        UpsellController upsell = Robolectric.buildActivity(UpsellController.class).setup().get();
        ListView list = upsell.getListView();
        // The header shows the current book, and the buy button stays hidden for this book, unlike
        // the sample in the next test.
        assertEquals("The Twelve Stones", text(upsell.getWindow().getDecorView(), R.id.upsell_book_title));
        assertEquals("Ann Harper", text(upsell.getWindow().getDecorView(), R.id.upsell_book_author));
        assertEquals(View.GONE, upsell.findViewById(R.id.upsell_buy_button).getVisibility());
        // Related books arrive after the screen is built; the first row shows the price as
        // "$10.99" and a 4.5 rating, and the third row's bar reads 0.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("The Long Valley", text(first, R.id.upsell_book_title));
        assertEquals("$10.99", text(first, R.id.upsell_book_price));
        assertEquals(4.5f, ((RatingBar) first.findViewById(R.id.upsell_ratingbar)).getRating(), 0.01);
        assertEquals(0f, ((RatingBar) list.getAdapter().getView(2, null, list).findViewById(R.id.upsell_ratingbar)).getRating(), 0.01);
        // The cover image loads after the row exists, so the test waits for the drawable.
        waitUntil(() -> ((android.widget.ImageView) first.findViewById(R.id.upsell_book_cover)).getDrawable() != null);

        // Clicking a related book opens its product page with ref=upsell, here product 400002 at
        // position 1.
        shadowOf(list).performItemClick(1);
        assertEquals("http://www.bookstore.example/product/400002?ref=upsell&event=EBAND", shadowOf(upsell).getNextStartedActivity().getDataString());

        // A related book sent without a cover address is still listed.
        ((UpsellAdapter) list.getAdapter()).updateBooks(new JSONArray().put(new JSONObject().put("title", "No Cover")));
        assertNotNull(list.getAdapter().getView(0, null, list));
    }

    @Test
    public void sampleUpsellOffersTheBookAndNoRelatedBooksOfferTheStore() throws Exception {
        // For this sample the buy button is visible, and clicking the header opens the sample's
        // own product page with ref=app.
        signIn();
        open("Quiet Harbours (Sample)", "200003");
        UpsellController sample = Robolectric.buildActivity(UpsellController.class).setup().get();
        assertEquals(View.VISIBLE, sample.findViewById(R.id.upsell_buy_button).getVisibility());
        sample.findViewById(R.id.upsell_header).performClick();
        assertEquals("http://www.bookstore.example/product/200003?ref=app&event=EBAND", shadowOf(sample).getNextStartedActivity().getDataString());

        // Only the id of the new current book is left in preferences, with the app's current book
        // cleared, before the next screen is built.
        download(library, "Morning Prayers", "200006");
        prefs.edit().putString("currentBookId", "200006").commit();
        app.setCurrentBook(null);
        UpsellController none = Robolectric.buildActivity(UpsellController.class).setup().get();
        // No related books leaves upsell_text empty, and the buy button then opens the store's
        // ebooks page.
        waitUntil(() -> text(none.getWindow().getDecorView(), R.id.upsell_text).isEmpty());
        none.findViewById(R.id.Buy_Button).performClick();
        assertEquals("http://www.bookstore.example/ebooks", shadowOf(none).getNextStartedActivity().getDataString());
    }

    @Test
    public void kindleFireChecksForAnUpdateOnTheFirstOpenAndEveryEleventh() throws Exception {
        // Build.MANUFACTURER and Build.MODEL are static final, so they are set by reflection to
        // make the app see this device.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Kindle Fire");
        // The first library open starts UpdateAppController with the apk address in downloadURL.
        LibraryController library = openLibrary().get();
        Intent update = shadowOf(library).getNextStartedActivity();
        assertEquals(UpdateAppController.class.getName(), update.getComponent().getClassName());
        String download = "http://www.bookstore.example/ereader/android/cbdreader-1.19.apk";
        assertEquals(download, update.getStringExtra("downloadURL"));

        // Opens 2 to 11 must start nothing: assertNull passes on null, and otherwise the message
        // names the open that started an activity.
        for (int open = 2; open <= 11; open++) {
            Robolectric.buildActivity(LibraryController.class).setup();
            assertNull(shadowOf(app).getNextStartedActivity() == null ? null : "opened on " + open);
        }
        // Open 12 checks again, eleven opens after the first.
        LibraryController twelfth = Robolectric.buildActivity(LibraryController.class).setup().get();
        assertEquals(UpdateAppController.class.getName(), shadowOf(twelfth).getNextStartedActivity().getComponent().getClassName());

        // The update screen is built from the intent the library sent; its WebView page links to
        // the apk, Update views that address, and No thanks finishes the screen.
        ActivityController<UpdateAppController> screen = Robolectric.buildActivity(UpdateAppController.class, update).setup();
        String page = shadowOf((WebView) screen.get().findViewById(R.id.install_instructions)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<a href=\"" + download + "\">"));
        clickText(screen.get().getWindow().getDecorView(), "Update");
        Intent get = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertEquals(download, get.getDataString());
        clickText(screen.get().getWindow().getDecorView(), "No thanks");
        assertTrue(screen.get().isFinishing());
    }
}
