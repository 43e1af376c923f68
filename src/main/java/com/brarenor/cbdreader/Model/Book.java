/*
 * Maps one e-book to the ORMLite "book" table and serves as the entry point to the rows linked to
 * it by bookId. load fills a new record from a server JSON object, downloading and shrinking the
 * cover, while update refreshes the same record in place and equals(JSONObject) tells whether such
 * a refresh would change the compared fields. The query methods fetch parts, table-of-contents
 * entries, Bible books and positions through DAOs from the shared DatabaseHelper, binding
 * this.bookId into SelectArg placeholders. Positions are told apart by their type column,
 * "bookmark" or "current". getCurrentBook finds the open book from the application object or,
 * failing that, from an id saved in preferences.
 */
package com.brarenor.cbdreader.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "book")
public class Book {

    /**
     * Captured once when the object is built. Every instance method that touches the database gets
     * its DatabaseHelper through this context.
     */
    private Context context = CBDReader.getAppContext();
    public Position currentPosition;
    public ArrayList<Position> positions;
    public Location newLocation;
    public Library library;
    public Boolean isBeingDownloaded = false;

    @DatabaseField
    public String version;
    /**
     * Primary key. Parts, TOC entries, positions and Bible books are matched to this book by this
     * value, and equals(Object) compares only this field.
     */
    @DatabaseField(id = true)
    public String bookId;
    @DatabaseField
    public Date created;
    @DatabaseField
    public Date  lastModified;
    @DatabaseField
    public String title;
    @DatabaseField
    public String author;
    @DatabaseField
    public String sortedAuthor;
    @DatabaseField
    public String sortedTitle;
    @DatabaseField
    public Date    lastAccessed;
    @DatabaseField
    public String sku;
    @DatabaseField
    public String purchaseType;
    @DatabaseField
    public String pricingType;
    @DatabaseField
    public String bookDescription;
    @DatabaseField
    public String detailPageURL;
    @DatabaseField
    public int numberOfParts;
    @DatabaseField
    public int numberOfLoadedParts;
    @DatabaseField(dataType= DataType.BYTE_ARRAY)
    public byte [] coverImage;
    @DatabaseField
    public String price;
    @DatabaseField
    public String protectionScheme;
    @DatabaseField
    public String css;
    @DatabaseField
    public String webOrderId;
    @DatabaseField
    public String localStatus;
    @DatabaseField
    public String accessibilityMessage;
    
    public Book () {}

    /**
     * Fills a fresh record from a server JSON object. A JSONException is caught and printed, so
     * every field after the failing key keeps its old value. For example, a missing "sku" leaves
     * sku and all later fields unset, while bookId, title, the cover and the dates are already
     * filled.
     */
    public void load(JSONObject bookData) {
        try {
            this.bookId = bookData.getString("ebook_id") ;
            this.title = bookData.getString("title");
            // The cover is downloaded before load continues, so load takes at least as long as the
            // HTTP fetch. A failed fetch leaves an empty array, not null.
            this.coverImage = getImageBytesFromURL(bookData.getString("img_src"));
            this.created = new Date();
            this.lastModified = this.created;
            this.sku = bookData.getString("sku");
            this.sortedTitle = bookData.getString("sort_title");
            this.author = bookData.getString("author");
            this.sortedAuthor = bookData.getString("sort_author");
            this.bookDescription = bookData.getString("description");
            this.version = bookData.getString("version");
            this.numberOfParts = bookData.getInt("item_count");
            // The server JSON does not supply this count, so a newly loaded book always starts
            // with zero loaded parts.
            this.numberOfLoadedParts = 0;
            this.purchaseType = bookData.getString("type");
            this.pricingType = bookData.getString("pricing_type");
            this.price = bookData.getString("cbd_price");
            this.protectionScheme = null;
            // last_accessed_epoch is in seconds, but Date takes milliseconds, hence the factor of
            // 1000: 1500000000 becomes 1500000000000.
            this.lastAccessed = new Date(bookData.getLong("last_accessed_epoch") * 1000);
            this.localStatus = "Active";
            this.webOrderId = bookData.getString("order_id");
            // Set only when the key holds a non-null value. The suffix is appended to whatever URL
            // the server sent. When the value is null the field keeps its previous value, which is
            // null on a new Book.
            if (!bookData.isNull("detail_page_url")) {
              this.detailPageURL = bookData.getString("detail_page_url") + "&event=EBAND";
            }
            // The message is stored when the version is "0" or the text differs from the standard
            // accessible wording. Version "2" with "This eBook is accessible." leaves the field
            // untouched, while version "0" stores even that text. A missing accessibility_message
            // throws and ends the method here.
            if (this.version.equals("0") || (!bookData.getString("accessibility_message").equals("This eBook is accessible."))) {
                this.accessibilityMessage = bookData.getString("accessibility_message");
            }
        } catch (JSONException e) {e.printStackTrace();}
    }
    
    /**
     * Refreshes the server-side fields of an existing record. bookId, created, version, the part
     * counts, webOrderId and localStatus are left as they were. The method reads this.version, so
     * version must already be set, for example by load or from the database. A null version raises
     * a NullPointerException, which the JSONException handler does not catch.
     */
    public void update(JSONObject bookData) {
        try {
            this.title = bookData.getString("title");
            this.coverImage = getImageBytesFromURL(bookData.getString("img_src"));
            this.lastModified = new Date();
            this.sku = bookData.getString("sku");
            this.sortedTitle = bookData.getString("sort_title");
            this.author = bookData.getString("author");
            this.sortedAuthor = bookData.getString("sort_author");
            this.bookDescription = bookData.getString("description");
            this.purchaseType = bookData.getString("type");
            this.pricingType = bookData.getString("pricing_type");
            this.price = bookData.getString("cbd_price");
            if (!bookData.isNull("detail_page_url")) {
              this.detailPageURL = bookData.getString("detail_page_url") + "&event=EBAND";
            }
            this.lastAccessed = new Date(bookData.getLong("last_accessed_epoch") * 1000);
            // accessibilityMessage is never cleared here: if a nonzero version now reports the
            // accessible text, the old message stays.
            if (this.version.equals("0") || (!bookData.getString("accessibility_message").equals("This eBook is accessible."))) {
                this.accessibilityMessage = bookData.getString("accessibility_message");
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }
    
    /**
     * Returns every Part row with this bookId in the order the database returns them, and gives
     * each one a back reference to this book. On SQLException the result is whatever was collected
     * before the error, usually an empty list.
     */
    public ArrayList<Part> parts() {
        ArrayList<Part> parts = new ArrayList<>();
        try {
            Dao<Part, Integer> partDao = ((DatabaseHelper) OpenHelperManager.getHelper(context)).getPartDao();
            QueryBuilder<Part, Integer> query = partDao.queryBuilder();
            SelectArg where = new SelectArg();
            query.where().eq("bookId", where);
            PreparedQuery<Part> prepared = query.prepare();
            where.setValue(this.bookId);
            List<Part> partList = partDao.query(prepared);
            for (Part part : partList) {
                part.book = this;
                parts.add(part);
            }
        } catch (SQLException e) { e.printStackTrace(); }
        return parts;
    }
    
    /**
     * Finds the part with the given sortOrder in this book. If several rows match, the last one
     * returned wins. With no match, or on SQLException, the result is null, and the error is not
     * printed.
     */
    public Part part (int sortOrder) {
        Part partFound = null;
        try {
            Dao<Part, Integer> partDao = ((DatabaseHelper) OpenHelperManager.getHelper(context)).getPartDao();
            QueryBuilder<Part, Integer> query = partDao.queryBuilder();
            SelectArg where1 = new SelectArg();
            SelectArg where2 = new SelectArg();
            Where<Part, Integer> where = query.where();
            where.and(where.eq("bookId", where1),
                      where.eq("sortOrder", where2));
            PreparedQuery<Part> prepared = query.prepare();
            where1.setValue(this.bookId);
            where2.setValue(sortOrder);
            List<Part> partList = partDao.query(prepared);
            for (Part part : partList) {
                part.book = this;
                partFound = part;
            }

        } catch (SQLException e) { }
        return partFound;
    }
    
    /**
     * Same lookup as parts(), but sorted by ascending sortOrder so that callers get the table of
     * contents in reading order.
     */
    public ArrayList<TocElement> tocElements() {
        ArrayList<TocElement> tocElements = new ArrayList<>();
        try {
            Dao<TocElement, Integer> tocElementDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getTocElementDao();
            QueryBuilder<TocElement, Integer> query = tocElementDao.queryBuilder();
            SelectArg where = new SelectArg();
            where.setValue(this.bookId);
            query.where().eq("bookId", where);
            query.orderBy("sortOrder", true);
            PreparedQuery<TocElement> prepared = query.prepare();
            List<TocElement> tocElementList = tocElementDao.query(prepared);
            for (TocElement tocElement : tocElementList) {
                tocElement.book = this;
                tocElements.add(tocElement);
            }
        } catch (SQLException e) { e.printStackTrace(); }
        return tocElements;
    }
    
    /**
     * Returns positions of every type, bookmarks and current alike. Unlike parts(), it does not
     * set the book back reference on the rows.
     */
    public ArrayList<Position> positions() {
        ArrayList<Position> positions = new ArrayList<>();
        try {
            Dao<Position, Integer> positionDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
            QueryBuilder<Position, Integer> query = positionDao.queryBuilder();
            SelectArg where = new SelectArg();
            query.where().eq("bookId", where);
            PreparedQuery<Position> prepared = query.prepare();
            where.setValue(this.bookId);
            List<Position> positionList = positionDao.query(prepared);
            positions = (ArrayList<Position>) positionList;
        } catch (SQLException e) { e.printStackTrace(); }
        return positions;
    }
    
    void pendingWebServiceRequests() {

    }
    
    /**
     * Imports a book's bookmarks, their notes and the current reading position from server JSON
     * into the database, using the DAOs the caller passes in. Exceptions propagate, so rows
     * already created before a failure stay in the database.
     */
    public void addPositionsInBookData ( JSONObject bookData,
                                          Dao<Position, Integer> positionDao,
                                          Dao<Note, Integer> noteDao)
            throws SQLException, JSONException {
        ArrayList<Position> bookmarks = new ArrayList<>();
        String positionType = "bookmark";
        if(!bookData.isNull("bookmarks")) {
            JSONArray positionsData = bookData.getJSONArray("bookmarks");
            for (int i = 0; i < positionsData.length(); i++) {
                Position bookmark = new Position();
                bookmark.load((JSONObject)positionsData.get(i), positionType);
                bookmark.book = this;
                positionDao.create(bookmark);
                bookmarks.add(bookmark);
                // A note is written only when the bookmark carries a nonzero noteId and the JSON
                // has a "note" key. It runs after positionDao.create, so the note is loaded with
                // bookmark.id as it stands once the row is written.
                if(bookmark.noteId != 0 &&  ((JSONObject) positionsData.get(i)).has("note")) {
                    String text = ((JSONObject)positionsData.get(i)).getString("note");
                    Note newNote = new Note();
                    newNote.load(bookmark.id, bookmark.noteId, text);
                    noteDao.create(newNote);
                }
            }
            // The in-memory list is replaced only when the JSON contains bookmarks. Otherwise any
            // earlier list stays.
            this.positions = bookmarks;
        }
        // class_name is required. If it is missing, getString throws after the bookmarks have
        // already been stored.
        String cssClassName = bookData.getString("class_name");
        // Both a null reference and the literal text "null" mean there is no current position, so
        // no "current" row is created.
        if(!(cssClassName==null) && !(cssClassName.equals("null"))) {
            positionType = "current";
            JSONObject positionData = new JSONObject();
            positionData.accumulate("class_name", cssClassName);
            Position currentPosition = new Position();
            currentPosition.load(positionData, positionType);
            // Unlike updateCurrentPosition, this does not delete older "current" rows first, and
            // the position gets no book back reference.
            positionDao.create(currentPosition);
            this.currentPosition = currentPosition;
        }
    }
    
    /**
     * Returns the cached field when it is set. Otherwise it queries the "current" row for this
     * book, and if several exist, the last one returned wins. The queried result is not stored
     * back into the field, so each call without a cache repeats the query.
     */
    public Position currentPosition() {
        Position currentPosition = null;
        if(this.currentPosition != null) {
            currentPosition = this.currentPosition;
        } else {
            try {
                Dao<Position, Integer> positionDao = (
                        (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
                QueryBuilder<Position, Integer> query = positionDao.queryBuilder();
                SelectArg where1 = new SelectArg();
                SelectArg where2 = new SelectArg();
                Where<Position, Integer> where = query.where();
                where.and(where.eq("bookId", where1),
                          where.eq("type", where2));
                PreparedQuery<Position> prepared = query.prepare();
                where1.setValue(this.bookId);
                where2.setValue("current");
                List<Position> positionList = positionDao.query(prepared);
                for (Position position : positionList) {
                    position.book = this;
                    currentPosition = position;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return currentPosition;
    }

    /**
     * Deleting before creating keeps at most one "current" row for this book as far as this method
     * is concerned. If create fails after the delete, the book has no current row in the database,
     * and the cached field keeps its old value.
     */
    public void updateCurrentPosition(Position newPosition) {
        try {
            Dao<Position, Integer> positionDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
            SelectArg where1 = new SelectArg();
            DeleteBuilder<Position, Integer> query = positionDao.deleteBuilder();
            Where<Position, Integer> where = query.where();
            where.and(where.eq("bookId", where1),
                      where.eq("type", "current"));
            where1.setValue(this.bookId);
            PreparedDelete<Position> preparedQuery = query.prepare();
            positionDao.delete(preparedQuery);
            positionDao.create(newPosition);
            this.currentPosition = newPosition;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This and the five wrappers below pass the object straight to the matching DAO. Failures are
     * printed, not reported to the caller, and none of them checks that the object belongs to this
     * book.
     */
    public void createBookmark(Position bookmark) {
        try {
            Dao<Position, Integer> positionDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
            positionDao.create(bookmark);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateBookmark(Position bookmark) {
        try {
            Dao<Position, Integer> positionDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
            positionDao.update(bookmark);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteBookmark(Position bookmark) {
        try {
            Dao<Position, Integer> positionDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
            positionDao.delete(bookmark);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createNote(Note note) {
        try {
            Dao<Note, Integer> noteDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getNoteDao();
            noteDao.create(note);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateNote(Note note) {
        try {
            Dao<Note, Integer> noteDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getNoteDao();
            noteDao.update(note);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteNote(Note note) {
        try {
            Dao<Note, Integer> noteDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getNoteDao();
            noteDao.delete(note);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chained where.and() joins the two conditions. Only the bookId is a bound argument, while the
     * type value is written into the query directly.
     */
    public ArrayList<Position> bookmarks() {
        ArrayList<Position> bookmarks = new ArrayList<>();
        try {
            Dao<Position, Integer> positionDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
            QueryBuilder<Position, Integer> query = positionDao.queryBuilder();
            SelectArg bookId = new SelectArg();
            Where<Position, Integer> where = query.where();
            where.eq("bookId", bookId);
            where.and();
            where.eq("type", "bookmark");
            PreparedQuery<Position> prepared = query.prepare();
            bookId.setValue(this.bookId);
            List<Position> positionList = positionDao.query(prepared);
            bookmarks = (ArrayList<Position>) positionList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookmarks;
    }
    
    /**
     * Returns this book's bookmarks in one part. partId is stored encoded, so ord is first turned
     * into decimal text and passed through StringEncoder.encode; ord 3 is matched as encode("3").
     */
    public ArrayList<Position> bookmarksForPart(int ord) {
        ArrayList<Position> bookmarks = new ArrayList<>();
        try {
            Dao<Position, Integer> positionDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
            QueryBuilder<Position, Integer> query = positionDao.queryBuilder();
            SelectArg bookId = new SelectArg();
            SelectArg partId = new SelectArg();
            Where<Position, Integer> where = query.where();
            where.eq("bookId", bookId);
            where.and();
            where.eq("type", "bookmark");
            where.and();
            where.eq("partId", partId);
            PreparedQuery<Position> prepared = query.prepare();
            bookId.setValue(this.bookId);
            partId.setValue(StringEncoder.encode(Integer.toString(ord)));
            List<Position> positionList = positionDao.query(prepared);
            bookmarks = (ArrayList<Position>) positionList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookmarks;
    }

    /**
     * Deletes, one by one, every position row that positions() returns, bookmarks and current
     * alike. The in-memory positions and currentPosition fields are left as they were.
     */
    public void removePositions() {
        try {
            Dao<Position, Integer> positionDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
            for (Position position : positions()) {
                positionDao.delete(position);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the cover scaled to 60x90 and encoded as PNG. The aspect ratio is not kept. On a
     * malformed URL, an I/O error or a body that is not an image the result is an empty array.
     */
    public byte[] getImageBytesFromURL(String url) {
        URL imageURL = null;
        InputStream input;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            imageURL = new URL(url);
        } catch (MalformedURLException error) { error.printStackTrace(); return out.toByteArray(); }
        try {
            HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            // decodeStream returns null when the body is not a decodable image. In that case the
            // null check below skips compression and the result is empty.
            Bitmap cover = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            if (cover != null) {
                // The last argument, false, turns off bitmap filtering during scaling.
                cover = Bitmap.createScaledBitmap(cover, 60, 90, false);
                // PNG is lossless, so Android ignores the quality value of 100.
                cover.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) { e.printStackTrace(); }
        return out.toByteArray();
    }
    
    /**
     * Resolves the open book in two steps: first the instance held by the application object, then
     * the id stored under "currentBookId" in the "CBDReader" preferences. A book found in the
     * database is cached back into the application, so later calls return it without a query. With
     * no saved id, no matching row, or an SQLException, the result is null.
     */
    public static Book getCurrentBook(Context c) {
        Book currentBook = null;
        CBDReader cbdReader = ((CBDReader) c.getApplicationContext());
        currentBook = cbdReader.getCurrentBook();
        if(currentBook == null) {
            SharedPreferences settings = c.getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
            String bookId = settings.getString("currentBookId", null);
            if(bookId != null) {
                try {
                    Dao<Book, String> bookDao =
                            ((DatabaseHelper) OpenHelperManager.getHelper(c)).getBookDao();
                    QueryBuilder<Book, String> query = bookDao.queryBuilder();
                    SelectArg where = new SelectArg();
                    query.where().eq("bookId", where);
                    PreparedQuery<Book> prepared = query.prepare();
                    where.setValue(bookId);
                    List<Book> queryResult = bookDao.query(prepared);
                    if(!queryResult.isEmpty()) {
                        currentBook = queryResult.get(0);
                        cbdReader.setCurrentBook(currentBook);
                    }
                } catch (SQLException e) { }
            }
        }
        return currentBook;
    }

    /**
     * Compares the server-supplied fields that update would overwrite. A JSONException stops the
     * comparison and returns the result so far. For example, if "author" is missing, only title,
     * sku and sort title have been compared. A null field on this book raises a
     * NullPointerException instead.
     */
    public boolean equals (JSONObject book) {
        Boolean same = true;
        try {
            same = this.title.equals(book.getString("title"));
            same &= this.sku.equals(book.getString("sku"));
            same &= this.sortedTitle.equals(book.getString("sort_title"));
            same &= this.author.equals(book.getString("author"));
            same &= this.sortedAuthor.equals(book.getString("sort_author"));
            same &= this.purchaseType.equals(book.getString("type"));
            same &= this.pricingType.equals(book.getString("pricing_type"));
            same &= this.price.equals(book.getString("cbd_price"));
            // Uses the same seconds-to-milliseconds conversion as load, so a value stored by load
            // compares equal.
            same &= this.lastAccessed.equals(new Date(book.getLong("last_accessed_epoch") * 1000));
        } catch (JSONException e) { }
        return same;
    }

    public ArrayList<BibleBook> getBibleBooks() {
        ArrayList<BibleBook> bibleBooks = new ArrayList<>();
        try {
            Dao<BibleBook, Integer> bibleBookDao = (
                    (DatabaseHelper) OpenHelperManager.getHelper(context)).getBibleBookDao();
            QueryBuilder<BibleBook, Integer> query = bibleBookDao.queryBuilder();
            SelectArg where = new SelectArg();
            query.where().eq("bookId", where);
            query.orderBy("sortOrder", true);
            PreparedQuery<BibleBook> prepared = query.prepare();
            where.setValue(this.bookId);
            List<BibleBook> bibleBookList = bibleBookDao.query(prepared);
            bibleBooks = (ArrayList<BibleBook>) bibleBookList;
        } catch (SQLException e) { e.printStackTrace(); }
        return bibleBooks;
    }

    /**
     * Two books are equal when both are Book instances with the same bookId. The argument's bookId
     * must be non-null, or the comparison throws.
     */
    @Override
    public boolean equals(Object book) {
        boolean result = false;
        if(book instanceof Book) {
            Book auxBook = (Book) book;
            result = auxBook.bookId.equals(this.bookId);
        }
        return result;
    }

}
