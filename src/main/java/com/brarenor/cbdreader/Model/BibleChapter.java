/*
 * ORMLite entity for the bible_chapter table. Each row is linked to its Book by bookId and to its
 * parent BibleBook by bibleBookId. load copies fields from JSON and inserts the row. Verses are
 * read from JSON but not stored, and getBibleVerses returns an empty list. deleteBibleChapters
 * removes every chapter of a Book.
 */
package com.brarenor.cbdreader.Model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "bible_chapter")
public class BibleChapter {
    /**
     * A string primary key supplied by the entity rather than generated by the database.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String bookId;

    @DatabaseField
    public String abbreviation;

    @DatabaseField
    public String url;

    @DatabaseField
    public String label;

    @DatabaseField
    public int verseCount;

    @DatabaseField
    public int sortOrder;

    @DatabaseField
    public int isLinkEnabled;

    @DatabaseField
    public Date created;

    @DatabaseField
    public Date lastModified;

    /**
     * The parent BibleBook's generated id, matched by BibleBook.getBibleChapters.
     */
    @DatabaseField
    public int bibleBookId;

    public BibleChapter() {
    }

   /**
    * bibleBook must already be inserted, or bibleBookId is saved as 0 and the chapter is never
    * found by its book.
    */
   public void load(JSONObject jo, Book book, BibleBook bibleBook, Dao<BibleChapter, Integer> bibleChapterDao) {
        try {
            created = new Date();
            lastModified = created;

            url = jo.getString("url");
            label = jo.getString("label");
            sortOrder = jo.getInt("sort_order");
            isLinkEnabled = jo.getInt("is_link_enabled");
            verseCount = jo.getInt("verse_count");
            bookId = book.bookId;
            bibleBookId = bibleBook.id;
            bibleChapterDao.create(this);
            // With a positive verseCount, a missing "verses" array throws after the row was
            // created, and the exception is caught below.
            if (verseCount > 0) {
                for (int i = 0; i < jo.getJSONArray("verses").length(); i++) {
                   // Verses are not stored yet
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a new empty list.
     */
    public ArrayList<BibleVerse> getBibleVerses(){
       ArrayList<BibleVerse> bibleVerses = new ArrayList<BibleVerse>();

       return bibleVerses;
    }

    /**
     * Matches on bookId, so chapters of every BibleBook belonging to that Book are deleted.
     */
    public static void deleteBibleChapters(Context c, String bookId) {
        try {
            DatabaseHelper databaseHelper = (DatabaseHelper) OpenHelperManager.getHelper(c);
            Dao<BibleChapter, Integer> bibleChapterDao = databaseHelper.getBibleChapterDao();
            SelectArg selectArg = new SelectArg();
            DeleteBuilder<BibleChapter, Integer> query = bibleChapterDao.deleteBuilder();
            query.where().eq("bookId", selectArg);
            selectArg.setValue(bookId);
            PreparedDelete<BibleChapter> preparedQuery = query.prepare();
            bibleChapterDao.delete(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
