/*
 * Tests downloading and managing books from the library. Tapping a row fetches parts, table of
 * contents, bookmarks, notes and images, and a second tap opens the reader. A stale session is
 * renewed silently, while a refused one asks for the password and then either resumes or drops the
 * download. The row's context menu stops a download or archives a downloaded book. Server state is
 * seeded with call before the library opens, so the sync brings it down.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.ReadingController;
import com.brarenor.cbdreader.Helper.AlertPrompt;
import com.brarenor.cbdreader.Helper.EbookImages;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.Note;
import com.brarenor.cbdreader.Model.Part;
import com.brarenor.cbdreader.Model.Position;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** GUIDE jobs 4 (download a book) and 5 (manage a book). */
public class DownloadTest extends AppTestCase {

    /** With a stale session and an unknown token, a tap waits at the password prompt. */
    private Intent tapWithRefusedSession(LibraryController library, String title) {
        // A token the service rejects, plus a login time 21 minutes old, makes the tap try to
        // renew the session; that fails, so the app falls back to the password prompt.
        prefs.edit().putString("sessionToken", "st-superseded").putLong("timeAtLogin", loginTime() - 21 * 60 * 1000).commit();
        tap(library.getListView(), titles(library.getListView()).indexOf(title));
        waitUntil(() -> shadowOf(library).peekNextStartedActivityForResult() != null);
        // Taking the started intent here clears it, so the next wait sees only a new prompt.
        Intent prompt = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(AlertPrompt.class.getName(), prompt.getComponent().getClassName());
        assertEquals("Enter CBD Password:", prompt.getStringExtra("value"));
        return prompt;
    }

    @Test
    public void tappingABookDownloadsItsPartsAndExtrasAndThenOpensIt() throws Exception {
        signIn();
        String deviceToken = prefs.getString("deviceToken", null);
        // The bookmark and the note share item 062 and element 3, which is how the download ties
        // the note to the bookmark; element 4 becomes the current position checked later.
        call("user/position/create/200001/062/3/" + deviceToken, "position_type=bookmark&item_title=Part Two&snippet=At the sixth stone");
        call("user/note/create/200001/062/3/" + deviceToken, "note=Apples for a song");
        call("user/position/create/200001/062/4/" + deviceToken, "position_type=current");
        LibraryController library = openLibrary().get();
        ListView list = library.getListView();
        String token = prefs.getString("sessionToken", null);

        download(library, "The Twelve Stones", "200001");
        // A fresh session is not renewed, so the stored token stays the same.
        assertEquals(token, prefs.getString("sessionToken", null));
        Book book = book("200001");
        ArrayList<Part> parts = book.parts();
        assertEquals(3, parts.size());
        assertEquals("Part Two: The Road", book.part(2).title);
        // The table of contents is stored after the parts, so the test polls for its eight
        // entries.
        waitUntil(() -> book.tocElements().size() == 8);
        assertEquals("At the Gate", book.tocElements().get(1).label);
        ArrayList<Position> bookmarks = book.bookmarks();
        assertEquals(1, bookmarks.size());
        Note note = new Note();
        note.loadNoteWithNoteId(bookmarks.get(0).noteId, app, null);
        assertEquals("Apples for a song", note.text);
        assertEquals(4, book.currentPosition().elementNumber);
        assertTrue(new File(EbookImages.getImagesDirectoryForBook("200001") + "ornament.png.encrypted").exists());
        // A downloaded book moves to the top row; the next tap waits until it is no longer flagged
        // as downloading.
        waitUntil(() -> "The Twelve Stones".equals(titleAt(list, 0)) && !book("200001").isBeingDownloaded);

        // A tap on a downloaded book opens the reader, stores it as the current book and decrypts
        // its images into the temp directory.
        tap(list, 0);
        Intent reading = shadowOf(library).getNextStartedActivity();
        assertEquals(ReadingController.class.getName(), reading.getComponent().getClassName());
        assertEquals(ProcessIntentRequestType.LIBRARY, reading.getSerializableExtra("from"));
        assertEquals("200001", prefs.getString("currentBookId", null));
        assertTrue(new File(EbookImages.getTempDirectoryForEncryptedImages() + "ornament.png").exists());
    }

    @Test
    public void staleSessionLogsInAgainAndARefusedOneAsksForThePassword() throws Exception {
        LibraryController library = openLibrary().get();
        String token = prefs.getString("sessionToken", null);
        // Only the login time is aged; the token is still valid, so the app logs in again by
        // itself and stores a new token.
        prefs.edit().putLong("timeAtLogin", loginTime() - 21 * 60 * 1000).commit();
        download(library, "Quiet Harbours (Sample)", "200003");
        assertNotEquals(token, prefs.getString("sessionToken", null));

        Intent prompt = tapWithRefusedSession(library, "Morning Prayers");
        // buttonType 1 with the password resumes the download, and the single-part book then has
        // its part and CSS stored.
        shadowOf(library).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra("value", PASSWORD).putExtra("buttonType", 1));
        waitUntil(() -> book("200006").numberOfLoadedParts == 1 && book("200006").css != null);

        prompt = tapWithRefusedSession(library, "The Shepherd's Year");
        // buttonType 2 with no value cancels, so nothing loads and the book is no longer flagged
        // as downloading.
        shadowOf(library).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra("value", "").putExtra("buttonType", 2));
        assertFalse(book("200007").isBeingDownloaded);
        assertEquals(0, book("200007").numberOfLoadedParts);

        tap(library.getListView(), titles(library.getListView()).indexOf("Winter Psalms"));
        // A preorder answers the tap with a toast instead of a password prompt.
        assertEquals("This eBook is a preorder and will be available on March 1, 2027.", ShadowToast.getTextOfLatestToast());

        // A part that can't be stored fails the download and is not counted as loaded.
        tapWithRefusedSession(library, "The Shepherd's Year");
        // Calling the handler directly needs no service reply, so the toast and the unchanged
        // count are the only outcome to check.
        library.processGetHTMLWebServiceRequest(new JSONObject("{\"ebook_id\":\"200007\",\"title\":\"One\",\"items\":[{\"item_number\":\"061\",\"content\":\"cut short\"}]}"));
        assertEquals("There was a problem during your download. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, book("200007").numberOfLoadedParts);
    }

    @Test
    public void contextMenuStopsADownloadThatResumesLaterAndArchivesADownloadedBook() throws Exception {
        LibraryController library = openLibrary().get();
        ListView list = library.getListView();
        tapWithRefusedSession(library, "Morning Prayers");
        int position = titles(list).indexOf("Morning Prayers");
        // The method returns true for a handled item; the row's icon going back to the download
        // icon shows the download stopped and can be started again.
        assertTrue(library.onContextItemSelected(contextItem(R.id.stop_download, position)));
        assertEquals(R.drawable.icon_download, shadowOf(((android.widget.ImageView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.action_icon)).getDrawable()).getCreatedFromResId());

        // signIn restores a valid session, because tapWithRefusedSession left a rejected token
        // stored.
        signIn();
        download(library, "Morning Prayers", "200006");
        position = titles(list).indexOf("Morning Prayers");
        assertTrue(library.onContextItemSelected(contextItem(R.id.archive_book, position)));
        assertEquals(0, book("200006").numberOfLoadedParts);
        // Archiving resets the loaded-part count to 0 and the CSS to an empty string at once; the
        // part and TOC rows are removed later, so they are polled.
        assertEquals("", book("200006").css);
        waitUntil(() -> book("200006").parts().isEmpty() && book("200006").tocElements().isEmpty());
    }
}
