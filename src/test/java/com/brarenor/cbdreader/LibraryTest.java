/*
 * Exercises the library screen against the service: paging in books through the load-more footer,
 * pull-to-refresh syncs that drop a refunded book, and replaying requests queued offline before a
 * sync. It also covers the half-hour resync on resume, logging out a device the service no longer
 * knows, the drawer's sort and show filters, and the shop and demo buttons. pull synthesises touch
 * gestures, and waitUntil waits for background results.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarenor.cbdreader.Activities.FreeBookController;
import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.LoginController;
import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.PendingWebServiceRequest;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** GUIDE jobs 3 (sync), 6 (sort and show) and 9 (shop buttons). */
public class LibraryTest extends AppTestCase {

    /**
     * Sends a down, two moves and an up at x 100, each 50 ms apart in event time; a pull from 50
     * to 600 passes 325 halfway. Sending to the layout lets its own touch handling see a drag.
     */
    static void pull(View layout, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void firstOpenPagesTheLibraryAndPullDownSyncsAndDropsTheInactiveBook() throws Exception {
        LibraryController library = openLibrary().get();
        ListView list = library.getListView();
        // The first page holds 25 books plus the load-more footer, so the adapter counts 26 rows.
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(26, list.getAdapter().getCount());
        assertEquals("The Twelve Stones", titleAt(list, 0));
        assertEquals("A Borrowed Summer", titleAt(list, 1));
        assertTrue(app.getDatabaseHelper().getBookDao().queryForId("200001").coverImage.length > 0);

        // The load-more footer fetches the rest; with all 30 listed it goes away, and the order
        // refunded meanwhile (GET_INACTIVES) leaves the screen.
        list.getAdapter().getView(25, null, list).performClick();
        waitUntil(() -> list.getFooterViewsCount() == 0 && titles(list).size() == 29 && !titles(list).contains("A Borrowed Summer"));

        // A pull down at the top syncs (mode=update), which removes it from the library.
        pull(library.findViewById(R.id.swipyrefreshlayout), 50, 600);
        // Polls the database directly because the removal happens off the main thread; queryForId
        // throws a checked SQLException, so the lambda wraps it.
        waitUntil(() -> {
            try {
                return app.getDatabaseHelper().getBookDao().queryForId("200005") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitUntil(() -> titles(list).size() == 29 && list.getFooterViewsCount() == 0);
        assertEquals("Library", ((TextView) library.findViewById(R.id.library_title)).getText().toString());

        // The next sync leaves it gone: the refund is reported once.
        SwipyRefreshLayout refresh = (SwipyRefreshLayout) library.findViewById(R.id.swipyrefreshlayout);
        pull(refresh, 50, 600);
        // The pull sets refreshing at once, and the flag clears when the sync ends; book 200005 is
        // still absent after that.
        assertTrue(refresh.isRefreshing());
        waitUntil(() -> !refresh.isRefreshing());
        assertNull(book("200005"));
    }

    @Test
    public void syncMenuAndHalfHourRefreshReplayQueuedRequestsFirst() throws Exception {
        ActivityController<LibraryController> controller = openLibrary();
        LibraryController library = controller.get();
        String deviceToken = prefs.getString("deviceToken", null);

        // A position saved while offline is queued...
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the request is stored as pending instead of sent, which gives
        // one queued row.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CBDWebServiceRequest request = new CBDWebServiceRequest(CBDReaderWebRequestType.CREATE_POSITION, library);
        // The path arguments are book, item, element and device token, in the same order as the
        // positions created through call.
        request.requiredArguments = new String[]{"200001", "062", "3", deviceToken};
        request.parameters.put("position_type", "current");
        request.isPendingWebServiceRequestEnabled = true;
        request.book = app.getDatabaseHelper().getBookDao().queryForId("200001");
        request.execute();
        assertEquals(1, app.getDatabaseHelper().getPendingWebServiceRequestDao().countOf());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        PendingWebServiceRequest unanswered = new PendingWebServiceRequest();
        // A queued URL that has no route on the service, so its replay fails and it stays queued.
        unanswered.url = "http://" + serviceAddress + "/ws/gone";
        app.getDatabaseHelper().getPendingWebServiceRequestDao().create(unanswered);

        // ...and "Sync Library" in the drawer sends it before syncing; one the service does not
        // answer stays queued.
        long firstSync = prefs.getLong("lastupdate", 0);
        shadowOf((ListView) library.findViewById(R.id.library_menu_list)).clickFirstItemContainingText("Sync Library");
        waitUntil(() -> {
            try {
                return app.getDatabaseHelper().getPendingWebServiceRequestDao().countOf() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(unanswered.url, app.getDatabaseHelper().getPendingWebServiceRequestDao().queryForAll().get(0).url);
        // The service now reports the replayed position as the current one, with a class name
        // built from book, item and element.
        assertEquals("cbd--position-200001-062-3",
                call("user/position/get-current-position/200001/" + deviceToken, "").getJSONObject("item").getString("class_name"));

        // Half an hour after the last sync, coming back to the library syncs again.
        waitUntil(() -> prefs.getLong("lastupdate", 0) != firstSync);
        call("user/position/create/200003/061/2/" + deviceToken, "position_type=current&timestamp=1765990000");
        // Backdating lastupdate by 31 minutes puts the next resume past the half-hour mark; after
        // that sync, the book given a newer position above is expected in the first row.
        prefs.edit().putLong("lastupdate", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        controller.pause().resume();
        waitUntil(() -> "Quiet Harbours (Sample)".equals(titleAt(library.getListView(), 0)));
    }

    @Test
    public void blockedAccountSeesTheMessageAndIsLoggedOut() throws Exception {
        signIn();
        // A device token the service does not know makes the library's first request fail as
        // coming from a removed device.
        prefs.edit().putString("deviceToken", "dt-of-a-removed-device").commit();
        LibraryController library = Robolectric.buildActivity(LibraryController.class).setup().get();

        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.showedToast("This device is no longer registered to your account. Please log in again."));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginController.class.getName(), login.getComponent().getClassName());
        // A missing email key and no book rows show a full logout, not just a change of screen.
        assertFalse(prefs.contains("email"));
        assertEquals(0, app.getDatabaseHelper().getBookDao().countOf());
    }

    @Test
    public void drawerSortsAndShowsDownloadedBooks() throws Exception {
        LibraryController library = openLibrary().get();
        ListView list = library.getListView();
        ListView drawer = (ListView) library.findViewById(R.id.library_menu_list);

        shadowOf(drawer).clickFirstItemContainingText("Sort");
        // Item 1 gives an alphabetical title order, from A in the first row to W in the 25th; item
        // 0 is then checked through the author column.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("A Borrowed Summer", titleAt(list, 0));
        assertEquals("Winter Psalms", titles(list).get(24));

        shadowOf(drawer).clickFirstItemContainingText("Sort");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Anna Ruiz", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.book_author)).getText().toString());

        shadowOf(drawer).clickFirstItemContainingText("Show");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // With nothing downloaded, choosing downloaded-only just shows a toast and keeps all 25
        // rows.
        assertEquals("You don't have any downloaded books yet.", ShadowToast.getTextOfLatestToast());
        assertEquals(25, titles(list).size());

        Book downloaded = app.getDatabaseHelper().getBookDao().queryForId("200003");
        // Marking every part as loaded makes the book count as downloaded; choosing all and then
        // downloaded-only applies the filter again to the new data.
        downloaded.numberOfLoadedParts = downloaded.numberOfParts;
        app.getDatabaseHelper().getBookDao().update(downloaded);
        shadowOf(drawer).clickFirstItemContainingText("Show");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(drawer).clickFirstItemContainingText("Show");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, titles(list).size());
        assertEquals("Quiet Harbours (Sample)", titleAt(list, 0));

        shadowOf(drawer).clickFirstItemContainingText("Show");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(25, titles(list).size());
    }

    @Test
    public void shopButtonOpensTheStoreAndDemoButtonOpensDemoBooks() throws Exception {
        LibraryController library = openLibrary().get();
        // The Shop button is found by its text anywhere in the window and opens the store through
        // an ACTION_VIEW intent.
        clickText(library.getWindow().getDecorView(), "Shop");
        Intent shop = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.shop.example/ebooks?event=EBAND", shop.getDataString());

        // Both the empty view and the drawer have a Demo eBooks entry, and each one starts
        // FreeBookController.
        clickText(library.findViewById(android.R.id.empty), "Demo eBooks");
        assertEquals(FreeBookController.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        shadowOf((ListView) library.findViewById(R.id.library_menu_list)).clickFirstItemContainingText("Demo eBooks");
        assertEquals(FreeBookController.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }
}
