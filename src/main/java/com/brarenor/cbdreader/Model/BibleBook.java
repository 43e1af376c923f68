/*
 * ORMLite entity for the bible_book table, holding one section of a Book, which it links to by
 * bookId. load copies fields from JSON and inserts the row first, so the generated id exists
 * before each BibleChapter is created with it. getBibleChapters reads those chapters back by that
 * id in sortOrder order. deleteBibleBooks removes every row for a bookId.
 */
package com.brarenor.cbdreader.Model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "bible_book")
public class BibleBook {
    /**
     * Assigned by the database during create in load; chapters store it as bibleBookId and
     * getBibleChapters matches on it.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * The owning Book's bookId, shared with chapters and used as the delete key.
     */
    @DatabaseField
    public String bookId;
    @DatabaseField
    public String url;
    @DatabaseField
    public String abbreviation;
    @DatabaseField
    public String label;
    @DatabaseField
    public int sortOrder;
    @DatabaseField
    public int isLinkEnabled;
    @DatabaseField
    public int chapterCount;
    /**
     * load sets created and lastModified to the same instant.
     */
    @DatabaseField
    public Date created;
    @DatabaseField
    public Date lastModified;

    public BibleBook() {
    }

    /**
     * A JSON or SQL error is printed and ends loading. If it happens after create, the book row
     * and any chapters already made stay stored.
     */
    public void load(JSONObject jo, Book book, Dao<BibleBook, Integer> bibleBookDao, Dao<BibleChapter, Integer> bibleChapterDao) {
        try {
            created = new Date();
            lastModified = created;

            url = jo.getString("url");
            label = jo.getString("label");
            sortOrder = jo.getInt("sort_order");
            isLinkEnabled = jo.getInt("is_link_enabled");
            chapterCount = jo.getInt("chapter_count");
            abbreviation = jo.getString("abbreviation");
            bookId = book.bookId;
            // Save it so we have the ID for the Chapter to use later
            bibleBookDao.create(this);
            // The loop count comes from the array length, not chapterCount; e.g. chapter_count 3
            // with a two-element array creates 2 chapters. A count of 0 skips reading "chapters"
            // at all.
            if (chapterCount > 0) {
                for (int i = 0; i < jo.getJSONArray("chapters").length(); i++) {
                    BibleChapter bibleChapter = new BibleChapter();
                    bibleChapter.load(jo.getJSONArray("chapters").getJSONObject(i), book, this, bibleChapterDao);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the row to have been created so id is set; any SQLException yields an empty list.
     */
    public ArrayList<BibleChapter> getBibleChapters(Context context) {
        ArrayList<BibleChapter> bibleChapters = new ArrayList<BibleChapter>();

        try {
            DatabaseHelper databaseHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
            Dao<BibleChapter, Integer> bibleChapterDao = databaseHelper.getBibleChapterDao();
            QueryBuilder<BibleChapter, Integer> query = bibleChapterDao.queryBuilder();
            // The value is set after prepare, because the placeholder is read only when the query
            // runs.
            SelectArg selectArg = new SelectArg();
            query.where().eq("bibleBookId", selectArg);
            query.orderBy("sortOrder", true);
            PreparedQuery<BibleChapter> preparedQuery = query.prepare();
            selectArg.setValue(this.id);
            List<BibleChapter> chapterList = bibleChapterDao.query(preparedQuery);
            bibleChapters = (ArrayList<BibleChapter>) chapterList;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return bibleChapters;
    }

    /**
     * Chapter rows of the same Book are removed separately by BibleChapter.deleteBibleChapters.
     */
    public static void deleteBibleBooks(Context c, String bookId) {
        try {
            DatabaseHelper databaseHelper = (DatabaseHelper) OpenHelperManager.getHelper(c);
            Dao<BibleBook, Integer> bibleBookDao = databaseHelper.getBibleBookDao();
            SelectArg selectArg = new SelectArg();
            DeleteBuilder<BibleBook, Integer> query = bibleBookDao.deleteBuilder();
            query.where().eq("bookId", selectArg);
            // Setting the value before prepare also works, since the argument is read when the
            // delete runs.
            selectArg.setValue(bookId);
            PreparedDelete<BibleBook> preparedQuery = query.prepare();
            bibleBookDao.delete(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
