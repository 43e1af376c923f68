/*
 * Calls Library.mergeBooks directly with JSON arrays of entries shaped like the service's, then
 * reads the book, part, position and note tables back. Each test first merges a FULL load to seed
 * books. It may store a downloaded part so that removals can be seen to cascade. It then merges a
 * further page, a whole library or an UPDATE, and checks what survived. The progressive flag marks
 * a merge as one page of a larger load; when it is false, the array counts as the whole list.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.Library;
import com.brarenor.cbdreader.Model.Note;
import com.brarenor.cbdreader.Model.Part;
import com.brarenor.cbdreader.Model.Position;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of Library.mergeBooks that library syncs rest on. */
public class MergeBooksTest extends AppTestCase {

    /**
     * The two request types follow different rules in these tests: a whole FULL load prunes
     * unlisted books, and only the UPDATE acts on an Inactive status.
     */
    private static final CBDReaderWebRequestType FULL = CBDReaderWebRequestType.GET_LIBRARY;
    private static final CBDReaderWebRequestType UPDATE = CBDReaderWebRequestType.GET_UPDATE;

    /**
     * Builds one entry with every field fixed except id, version, type, pricing type and status.
     * The cover points at the test server, so a non-empty img_src ends up as downloaded image
     * bytes.
     */
    private JSONObject entry(String id, String version, String type, String pricingType, String status) throws Exception {
        return new JSONObject().put("ebook_id", id).put("title", "Book " + id).put("img_src", "http://" + serviceAddress + "/covers/cover1.png")
                .put("sku", "SKU" + id).put("sort_title", "book " + id).put("author", "An Author").put("sort_author", "Author, An")
                .put("description", "").put("version", version).put("item_count", 2).put("type", type).put("pricing_type", pricingType)
                .put("cbd_price", "1.99").put("last_accessed_epoch", 1765000000).put("order_id", "W" + id)
                .put("detail_page_url", JSONObject.NULL).put("accessibility_message", "This eBook is accessible.")
                .put("status", status).put("bookmarks", JSONObject.NULL).put("class_name", JSONObject.NULL);
    }

    /**
     * Each call uses a new Library, so only the database carries state from one merge to the next.
     */
    private void merge(CBDReaderWebRequestType type, boolean progressive, JSONObject... entries) throws Exception {
        new Library(app).mergeBooks(new JSONArray(java.util.Arrays.asList(entries)), type, progressive);
    }

    /** Stores a downloaded part of the book, as a download does. */
    private void storePart(String bookId) throws Exception {
        // Adds a part row and sets numberOfLoadedParts to 1, the two things the removal and
        // replacement rules are expected to clear.
        Part part = new Part();
        part.bookId = bookId;
        part.partId = "061";
        part.sortOrder = 1;
        app.getDatabaseHelper().getPartDao().create(part);
        Book book = book(bookId);
        book.numberOfLoadedParts = 1;
        app.getDatabaseHelper().getBookDao().update(book);
    }

    /**
     * Looks the parts up through a detached Book that holds only the id, so it still works after
     * the book row itself is deleted.
     */
    private static java.util.List<Part> partsOf(String bookId) {
        Book book = new Book();
        book.bookId = bookId;
        return book.parts();
    }

    @Test
    public void newBooksAreAddedAndAFullLoadDropsTheOnesNoLongerListed() throws Exception {
        // Book 2 has an empty img_src, which leaves coverImage as an empty array rather than null.
        merge(FULL, true, entry("1", "1", "full", "paid", "Active"), entry("2", "1", "full", "paid", "Active").put("img_src", ""));
        assertEquals(2, app.getDatabaseHelper().getBookDao().countOf());
        assertTrue(book("1").coverImage.length > 0);
        assertEquals(0, book("2").coverImage.length);

        // A further page leaves unlisted books alone; a whole (unpaged) library drops them.
        merge(FULL, true, entry("3", "1", "full", "paid", "Active"));
        assertNotNull(book("1"));
        // A stored part on book 2 lets the next merge show that dropping a book also deletes its
        // parts.
        storePart("2");
        // A non-progressive FULL merge that lists only book 1 removes books 2 and 3, including
        // book 3, which arrived on an earlier page.
        merge(FULL, false, entry("1", "1", "full", "paid", "Active"));
        assertNull(book("2"));
        assertNull(book("3"));
        assertTrue(partsOf("2").isEmpty());
        assertEquals(1, app.getDatabaseHelper().getBookDao().countOf());
    }

    @Test
    public void aNewerVersionOrABoughtSampleReplacesTheBookAndDropsItsParts() throws Exception {
        // Book 2 starts as a sample, with both type and pricing_type set to sample.
        merge(FULL, true, entry("1", "1", "full", "paid", "Active"), entry("2", "1", "sample", "sample", "Active"),
                entry("3", "1", "full", "paid", "Active"));
        storePart("1");
        storePart("2");
        storePart("3");

        // The update raises book 1 to version 2, turns book 2 from sample to full and repeats book
        // 3 unchanged. Each book has one stored part beforehand.
        merge(UPDATE, false, entry("1", "2", "full", "paid", "Active"), entry("2", "1", "full", "paid", "Active"),
                entry("3", "1", "full", "paid", "Active"));
        assertEquals("2", book("1").version);
        assertEquals(0, book("1").numberOfLoadedParts);
        assertTrue(book("1").parts().isEmpty());
        assertEquals("full", book("2").purchaseType);
        assertTrue(book("2").parts().isEmpty());
        // Book 3 is listed with the same version and type, so it keeps its part and its
        // loaded-part count; an unchanged entry does not force a reload.
        assertEquals(1, book("3").parts().size());
        assertEquals(1, book("3").numberOfLoadedParts);
    }

    @Test
    public void inactiveStatusRemovesABookOnlyOnAnUpdate() throws Exception {
        merge(FULL, true, entry("1", "1", "full", "paid", "Active"));
        storePart("1");
        // Inactive on a progressive FULL page leaves the book and its part in place.
        merge(FULL, true, entry("1", "1", "full", "paid", "Inactive"));
        assertNotNull(book("1"));
        // On a non-progressive UPDATE the same status deletes the book, and its parts go with it.
        merge(UPDATE, false, entry("1", "1", "full", "paid", "Inactive"));
        assertNull(book("1"));
        assertTrue(partsOf("1").isEmpty());
    }

    @Test
    public void anUpdateReplacesADownloadedBooksBookmarksNotesAndPosition() throws Exception {
        merge(FULL, true, entry("1", "1", "full", "paid", "Active"));
        Book book = book("1");
        // numberOfParts of 1, together with the stored part, makes this a downloaded book.
        book.numberOfParts = 1;
        app.getDatabaseHelper().getBookDao().update(book);
        storePart("1");
        Position old = new Position();
        // The old bookmark's class name ends in part 061 and element 2, and the bookmark refers to
        // note 7.
        old.load(new JSONObject().put("class_name", "cbd--position-1-061-2").put("note_id", 7), "bookmark");
        app.getDatabaseHelper().getPositionDao().create(old);
        Note oldNote = new Note();
        oldNote.load(old.id, 7, "old note");
        app.getDatabaseHelper().getNoteDao().create(oldNote);

        // The update carries one bookmark at element 5 with note 9, plus a current position at
        // element 4, both taken from the trailing number of each class name.
        JSONObject update = entry("1", "1", "full", "paid", "Active")
                .put("bookmarks", new JSONArray().put(new JSONObject().put("class_name", "cbd--position-1-061-5")
                        .put("item_title", "Part 1").put("snippet", "Five").put("note_id", 9).put("note", "new note")))
                .put("class_name", "cbd--position-1-061-4");
        merge(UPDATE, false, update);

        book = book("1");
        assertEquals(1, book.bookmarks().size());
        assertEquals(5, book.bookmarks().get(0).elementNumber);
        assertEquals(4, book.currentPosition().elementNumber);
        Note note = new Note();
        note.loadNoteWithNoteId(9, app, null);
        assertEquals("new note", note.text);
        // Only the new note is left, so note 7 was deleted together with the bookmark it belonged
        // to.
        assertEquals(1, app.getDatabaseHelper().getNoteDao().countOf());
    }
}
