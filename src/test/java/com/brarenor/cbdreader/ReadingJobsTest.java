/*
 * Checks the reader's exchanges with the service: position saving, bookmarks, notes, text settings
 * and analytics logging. The tests query the service directly with call and the stored device
 * token. waitForService polls those queries until the reader's background requests have landed.
 * Text settings are changed on TextController, stored in default shared preferences and picked up
 * by a reader that was paused underneath. Offline behaviour is simulated by clearing the shadow
 * ConnectivityManager's network and later restoring the saved NetworkInfo.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarenor.cbdreader.Activities.BookmarksController;
import com.brarenor.cbdreader.Activities.NoteController;
import com.brarenor.cbdreader.Activities.ReadingController;
import com.brarenor.cbdreader.Activities.TextController;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Model.Note;
import com.brarenor.cbdreader.Model.Position;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** GUIDE jobs 12 (position sync), 13 (bookmarks), 14 (notes), 17 (text settings) and 21 (analytics). */
public class ReadingJobsTest extends ReaderTestCase {

    private String serviceCurrentPosition() throws Exception {
        // optString with a null default returns null when the service holds no current position,
        // which the first test relies on.
        JSONObject item = call("user/position/get-current-position/200001/" + prefs.getString("deviceToken", null), "").getJSONObject("item");
        return item.optString("class_name", null);
    }

    private JSONArray serviceBookmarks() throws Exception {
        return call("user/position/get-bookmarks/200001/" + prefs.getString("deviceToken", null), "").getJSONArray("items");
    }

    /**
     * Wraps a Callable so that service queries that throw checked exceptions can be polled. Any
     * exception ends the wait as an AssertionError instead of being retried.
     */
    private void waitForService(java.util.concurrent.Callable<Boolean> condition) {
        waitUntil(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private int bookmarkIcon() {
        // Reads the drawable resource the bookmark button was built from, which tells bookmark and
        // unbookmark apart.
        return shadowOf(((ImageView) reader.findViewById(R.id.bookmarkThisPage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagingAfterAMinuteAndLeavingSaveThePositionQueuedWhileOffline() throws Exception {
        open("The Twelve Stones", "200001");
        paginate(3, PART_ONE_PAGES);
        // This first page turn, within a minute of opening, saves nothing to the service.
        tapAt(width() - 10);
        assertEquals(null, serviceCurrentPosition());

        // Idling the main looper for 61 seconds passes the minute, so the next page turn sends the
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        tapAt(width() - 10);
        // Page 3 holds only element 11, so that is the position saved.
        waitForService(() -> "cbd--position-200001-061-11".equals(serviceCurrentPosition()));
        assertEquals(11, book("200001").currentPosition().elementNumber);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the tap back to page 2 and the pause leave one queued request,
        // and the service still holds element 11.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapAt(10);
        controller.pause();
        waitForService(() -> app.getDatabaseHelper().getPendingWebServiceRequestDao().countOf() == 1);
        assertEquals("cbd--position-200001-061-11", serviceCurrentPosition());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, Sync Library sends the queued request, and the service gets element 6, the
        // first element on page 2.
        shadowOf((ListView) library.findViewById(R.id.library_menu_list)).clickFirstItemContainingText("Sync Library");
        waitForService(() -> "cbd--position-200001-061-6".equals(serviceCurrentPosition()));
    }

    @Test
    public void bookmarkButtonTogglesAndTheBookmarksScreenOpensAndDeletesThem() throws Exception {
        open("The Twelve Stones", "200001");
        paginate(3, PART_ONE_PAGES);
        tapAt(width() - 10);
        // The page shown is asked for its first element's text, and answers before the tap.
        assertEquals("javascript:cbdReader.getTextForNthElement(6);", page().getLastLoadedUrl());
        // The text is answered before the bookmark tap, so the bookmark carries it as its snippet.
        handler().setTextForNthElement("The keeper listened without a word.");

        reader.findViewById(R.id.bookmarkThisPage).performClick();
        // The icon flips as soon as the page is bookmarked, without waiting for the service.
        assertEquals(R.drawable.unbookmark, bookmarkIcon());
        waitForService(() -> serviceBookmarks().length() == 1);
        assertEquals("cbd--position-200001-061-6", serviceBookmarks().getJSONObject(0).getString("class_name"));
        assertEquals("The keeper listened without a word.", serviceBookmarks().getJSONObject(0).getString("snippet"));
        reader.findViewById(R.id.bookmarkThisPage).performClick();
        assertEquals(R.drawable.bookmark, bookmarkIcon());
        waitForService(() -> serviceBookmarks().length() == 0);
        reader.findViewById(R.id.bookmarkThisPage).performClick();
        waitForService(() -> serviceBookmarks().length() == 1);
        // A note on it, as NoteController saves one.
        Position bookmark = book("200001").bookmarks().get(0);
        // The note is created on the service first, to get the note_id that the local note and the
        // bookmark must share.
        int noteId = call("user/note/create/200001/061/6/" + prefs.getString("deviceToken", null), "note=Moss").getInt("note_id");
        Note note = new Note();
        note.load(bookmark.id, noteId, "Moss on the milestone");
        book("200001").createNote(note);
        bookmark.noteId = noteId;
        book("200001").updateBookmark(bookmark);

        BookmarksController bookmarks = Robolectric.buildActivity(BookmarksController.class).setup().get();
        ListView list = bookmarks.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Moss on the milestone", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.snippet)).getText().toString());
        // Moving to page 1 first lets the bookmark jump be seen taking the reader back to page 2.
        tapAt(10);
        shadowOf(list).performItemClick(0);
        Intent back = shadowOf(bookmarks).getNextStartedActivity();
        // The from extra marks the intent as coming from the bookmarks list. Once the reader
        // receives it, it opens the note screen for the bookmark's note.
        assertEquals(ProcessIntentRequestType.BOOKMARK, back.getSerializableExtra("from"));
        controller.newIntent(back).pause().resume();
        Intent noteScreen = shadowOf(reader).getNextStartedActivity();
        assertEquals(NoteController.class.getName(), noteScreen.getComponent().getClassName());
        assertEquals(noteId, noteScreen.getIntExtra("noteId", 0));
        paginate(3, PART_ONE_PAGES);
        assertShownPage(2);

        // Deleting the note keeps the bookmark, and its row falls back to showing the snippet.
        bookmarks.onContextItemSelected(contextItem(R.id.delete_note, 0));
        assertEquals("The keeper listened without a word.",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.snippet)).getText().toString());
        waitForService(() -> serviceBookmarks().getJSONObject(0).getInt("note_id") == 0);
        bookmarks.onContextItemSelected(contextItem(R.id.delete_bookmark, 0));
        assertEquals(0, list.getAdapter().getCount());
        waitForService(() -> serviceBookmarks().length() == 0);
    }

    @Test
    public void noteButtonCreatesEditsCancelsAndDeletesTheNote() throws Exception {
        open("The Twelve Stones", "200001");
        paginate(3, PART_ONE_PAGES);
        reader.findViewById(R.id.note_button).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(NoteController.class.getName(), intent.getComponent().getClassName());
        // The note screen is built from the reader's recorded intent, which also carries
        // bookmarkPositionId.
        NoteController notes = Robolectric.buildActivity(NoteController.class, intent).setup().get();
        EditText text = (EditText) notes.findViewById(R.id.new_note_editText);
        TextView counter = (TextView) notes.findViewById(R.id.char_counter);

        text.setText("Apples for a song");
        // The counter shows the characters left: 17 typed leaves 483, so the limit is 500.
        assertEquals("483", counter.getText().toString());
        notes.findViewById(R.id.save_note_button).performClick();
        waitForService(() -> serviceBookmarks().length() == 1 && serviceBookmarks().getJSONObject(0).optString("note").equals("Apples for a song"));
        int noteId = serviceBookmarks().getJSONObject(0).getInt("note_id");
        // The local position row gets the new note id once the save is also stored on the device.
        waitUntil(() -> Position.positionFromId(app, intent.getIntExtra("bookmarkPositionId", -1)).noteId == noteId);
        Note stored = new Note();
        stored.loadNoteWithNoteId(noteId, app, null);
        assertEquals("Apples for a song", stored.text);

        // A note in another script, with "&" and "=", is kept whole.
        notes.findViewById(R.id.edit_note_button).performClick();
        // Non-Latin letters plus "&" and "=" check that the note survives the request encoding.
        text.setText("ψαλμός & ωδή = άσμα");
        notes.findViewById(R.id.save_note_button).performClick();
        waitForService(() -> serviceBookmarks().getJSONObject(0).optString("note").equals("ψαλμός & ωδή = άσμα"));

        notes.findViewById(R.id.edit_note_button).performClick();
        text.setText("a slip");
        notes.findViewById(R.id.cancel_note_button).performClick();
        assertEquals("ψαλμός & ωδή = άσμα", text.getText().toString());
        assertFalse(text.isEnabled());

        notes.findViewById(R.id.edit_note_button).performClick();
        // Saving empty text deletes the note, so both the service bookmark's note_id and the local
        // noteId become 0.
        text.setText("");
        notes.findViewById(R.id.save_note_button).performClick();
        waitForService(() -> serviceBookmarks().getJSONObject(0).getInt("note_id") == 0);
        waitUntil(() -> Position.positionFromId(app, intent.getIntExtra("bookmarkPositionId", -1)).noteId == 0);

        // Back from the note screen returns to the reader, tagged as coming from a note.
        notes.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(notes).getNextStartedActivity();
        assertEquals(ReadingController.class.getName(), back.getComponent().getClassName());
        assertEquals(ProcessIntentRequestType.NOTE, back.getSerializableExtra("from"));
    }

    @Test
    public void openingAPartRecordsAPageViewWithTheDeviceType() throws Exception {
        open("The Twelve Stones", "200001");
        paginate(3, PART_ONE_PAGES);
        boolean recorded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            // Only the tail of the logged message is matched, and deviceType reads Phone on the
            // default screen.
            recorded |= item.msg.endsWith("pageview /cbdreader/android/reading/SKU200001/full/paid [deviceType=Phone]");
        }
        assertTrue(recorded);
    }

    @Test
    public void textSettingsChangeTheSampleAreSavedAndReachTheReader() throws Exception {
        open("The Twelve Stones", "200001");
        paginate(3, PART_ONE_PAGES);
        // The reader is paused, as it would be under the text screen, so that its later resume
        // applies the changes.
        controller.pause();

        ActivityController<TextController> textController = Robolectric.buildActivity(TextController.class).setup();
        TextController text = textController.get();
        ShadowWebView sample = shadowOf((WebView) text.findViewById(R.id.sampletextview));
        assertTrue(sample.getLastLoadDataWithBaseURL().data.contains("text-align: justify; font-family: sans;"));
        // Item 1 of the font list is Serif.
        shadowOf((ListView) text.findViewById(R.id.fontlist)).performItemClick(1);
        assertEquals("javascript: document.getElementById('sampletext').style.fontFamily='Serif';", sample.getLastLoadedUrl());
        // Step 3 of the font bar gives 140%.
        text.onProgressChanged((SeekBar) text.findViewById(R.id.fontbar), 3, true);
        assertEquals("javascript: document.getElementById('sampletext').style.fontSize='140%';", sample.getLastLoadedUrl());
        text.findViewById(R.id.nightmode).performClick();
        assertEquals("javascript: document.getElementById('sampletext').style.color='#ffffff';", sample.getLastLoadedUrl());
        text.findViewById(R.id.justification).performClick();
        assertEquals("javascript: document.getElementById('sampletext').style.textAlign='left';", sample.getLastLoadedUrl());

        // Leaving the screen saves the settings, and the reader below applies them to its page.
        textController.pause();
        SharedPreferences textPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(140, textPrefs.getInt("storedfontsize", 100));
        assertEquals("Serif", textPrefs.getString("fonttype", null));
        assertTrue(textPrefs.getBoolean("isnightmode", false));
        assertTrue(textPrefs.getBoolean("isleftjustified", false));
        // Opened again, the sample takes the stored size once its page has loaded.
        WebView again = (WebView) Robolectric.buildActivity(TextController.class).setup().get().findViewById(R.id.sampletextview);
        // Only after onPageFinished does a newly opened sample apply the stored size. This string
        // has no space after "javascript:", unlike the live changes, and is matched exactly.
        shadowOf(again).getWebViewClient().onPageFinished(again, "about:blank");
        assertEquals("javascript:document.getElementById('sampletext').style.fontSize='140%';", shadowOf(again).getLastLoadedUrl());
        // The paused reader is still sent a fresh setContentProperty, and its first three numbers
        // are fixed here.
        waitUntil(() -> page().getLastLoadedUrl().startsWith("javascript:setContentProperty(415,290,15,"));

        controller.resume();
        // On resume the reader sends left alignment to its own part element.
        assertEquals("javascript: document.getElementById('cbd--part').style.textAlign='left';", page().getLastLoadedUrl());
        // Night mode turns the part title white.
        assertEquals(Color.WHITE, ((TextView) reader.findViewById(R.id.partTitleTextView)).getCurrentTextColor());
        tapAt(width() - 10);
        paginate(2, "1,1,1,1,2,2,2");
        // The next part's HTML is built with the night-mode black background.
        assertTrue(loadedHtml.contains("background: #000000;"));
    }
}
