/*
 * Base for the Robolectric tests. Before each test it starts a Python service script on a free
 * port, points the app's web requests at it through system properties, and exposes the application
 * and its "CBDReader" preferences. Helpers then sign in directly at the service, open the library,
 * tap rows, read stored books and poll the main looper until background work settles. startService
 * must run before any helper, because signIn, call and openLibrary all use serviceAddress.
 * stopService kills the process and clears the ORMLite helper.
 */
package com.brarenor.cbdreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Model.Book;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Runs each test against a fresh web service stand-in (stubs/ebook_service.py) on a free port,
 * with CBDWebServiceRequest pointed at it, and a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "reader@example.com";
    protected static final String PASSWORD = "Twelve-Stones";

    protected CBDReader app;
    protected SharedPreferences prefs;
    private Process service;
    protected String serviceAddress;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the script pick any free port; its stderr is appended to a log file so
        // failures can be read after the run.
        service = new ProcessBuilder("python3", "stubs/ebook_service.py", "0")
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/service.log"))).start();
        String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        serviceAddress = line.substring(line.indexOf("127.0.0.1"));
        // Set before any activity is built, so every request the app makes goes over plain HTTP to
        // this process.
        System.setProperty("cbd.scheme", "http");
        System.setProperty("cbd.host", serviceAddress);
        app = (CBDReader) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
    }

    @After
    public void stopService() {
        service.destroy();
        // Clearing the shared helper makes the next test open its database anew instead of reusing
        // this one.
        OpenHelperManager.setHelper(null);
    }

    /** Logs in at the service and stores what LoginController stores, as after a login. */
    protected JSONObject signIn() throws Exception {
        // The login goes straight to the service, so no login screen runs; the returned tokens are
        // stored under the keys the app reads.
        JSONObject login = call("user/login", "email=" + EMAIL + "&password=" + PASSWORD);
        prefs.edit().putString("email", EMAIL).putString("sessionToken", login.getString("session_token"))
                .putString("deviceToken", login.getString("device_token"))
                .putLong("timeAtLogin", loginTime()).commit();
        return login;
    }

    public static String titleAt(ListView list, int position) {
        // Builds a new row with no recycled view, so the title reflects the adapter's current data
        // even for rows that are off screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.book_title)).getText().toString();
    }

    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Stops before the footer rows, so a load-more footer is never read as a title.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            titles.add(titleAt(list, i));
        }
        return titles;
    }

    /** Signs in and opens the library, waiting for its first page. */
    protected ActivityController<LibraryController> openLibrary() throws Exception {
        signIn();
        ActivityController<LibraryController> controller = Robolectric.buildActivity(LibraryController.class).setup();
        ListView list = controller.get().getListView();
        // Waits for at least 25 adapter rows and a stored lastupdate, the signs that the first
        // library sync has finished.
        waitUntil(() -> list.getAdapter().getCount() >= 25 && prefs.contains("lastupdate"));
        return controller;
    }

    /** The stored book, or null. */
    protected Book book(String bookId) {
        try {
            return app.getDatabaseHelper().getBookDao().queryForId(bookId);
        } catch (SQLException e) {
            // SQL errors become assertion failures, so callers, which are often lambdas, need no
            // checked-exception handling.
            throw new AssertionError(e);
        }
    }

    /** Scrolls a row into view, as a user does before tapping it, and taps it. */
    public static void tap(ListView list, int position) {
        // Selecting the row scrolls it into view asynchronously, so the loop idles until the
        // position falls between the first and last visible rows.
        list.setSelection(position);
        waitUntil(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        shadowOf(list).performItemClick(position);
        // The frame after a tap lays the list out again at once, as on a device, before any
        // answer to the tap comes back.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Taps a book in the library and waits until all its parts and its CSS are stored. */
    protected void download(LibraryController library, String title, String bookId) {
        tap(library.getListView(), titles(library.getListView()).indexOf(title));
        // The book is queried again on every check, so the condition sees what the download thread
        // writes; it is done once all parts are loaded and the CSS is non-empty.
        waitUntil(() -> book(bookId).numberOfLoadedParts == book(bookId).numberOfParts && book(bookId).css != null
                && !book(bookId).css.isEmpty());
    }

    /** A context menu item chosen on the row at position. */
    public static MenuItem contextItem(int id, int position) {
        // Only the position and the id are filled, both with the row position; the target view is
        // null.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Clicks the first shown view under root whose text is exactly text. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
    }

    public static View findText(View root, String text) {
        // Searches depth-first with children in order, so the first match in tree order wins; a
        // view is tested itself before any of its children.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Now on the app's clock, as LoginController stores it. */
    protected static long loginTime() {
        Time now = new Time();
        now.setToNow();
        // toMillis(true) ignores the stored daylight-saving flag and works the offset out itself.
        return now.toMillis(true);
    }

    /** A call to the service as the app makes it, for setting up or checking its state. */
    protected JSONObject call(String path, String body) throws Exception {
        // Every path lives under /ws/public/ereader/ on the service; enabling output makes
        // HttpURLConnection send a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + serviceAddress + "/ws/public/ereader/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Only the first line of the answer is parsed, so the service must reply with JSON on
            // a single line.
            return new JSONObject(reader.readLine());
        }
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20 seconds of wall-clock time, not of the looper's own clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Idling for a moment also lets the frames that lay views out run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives the app's background threads time to progress between
                // looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the finished work posted, so the caller sees a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
