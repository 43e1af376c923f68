/*
 * Represents one entry of a book's table of contents, stored in the ORMLite "toc_element" table.
 * load copies an entry's fields from JSON, marks it "Active", writes it through the given DAO and
 * then walks the entry's nested "elements" array depth first. deleteTOCElements removes every row
 * that belongs to a book id in one prepared delete.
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

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "toc_element")
public class TocElement {

    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    String bookId;
    @DatabaseField
    Date created;
    @DatabaseField
    Date lastModified;
    @DatabaseField
    public int depth;
    @DatabaseField
    int sortOrder;
    @DatabaseField
    public String label;
    @DatabaseField
    public String url;
    @DatabaseField
    String status;
    @DatabaseField
    public int isLinkEnabled;

    /**
     * children, parent and book are not columns and are not filled by anything shown here.
     */
    ArrayList<TocElement> children;
    TocElement parent;


    Book book;

    void children() {

    }

    /**
     * All five keys (depth, sort_order, label, url, is_link_enabled) are required; if any is
     * missing the JSONException is caught before create, so no row is written and nested entries
     * are skipped.
     */
    public void load(JSONObject data, Book book, Dao<TocElement, Integer> tocElementDao) {

        try {
            this.bookId = book.bookId;
            this.created = new Date();
            this.lastModified = this.created;
            this.depth = data.getInt("depth");
            this.sortOrder = data.getInt("sort_order");
            this.label = data.getString("label");
            this.url = data.getString("url");
            this.status = "Active";
            this.isLinkEnabled = data.getInt("is_link_enabled");

            // The row is created before the nested entries are visited, so each nesting level is
            // written in pre-order.
            tocElementDao.create(this);

            if (data.has("elements")) {
                JSONArray elements = data.getJSONArray("elements");
                for (int x = 0; x < elements.length(); x++) {
                    JSONObject element = elements.getJSONObject(x);
                    // Nested entries go back through load on this same instance and DAO, in array
                    // order.
                    this.load(element, book, tocElementDao);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteTOCElements(Context c, String bookId) {
        try {
            DatabaseHelper db = (DatabaseHelper) OpenHelperManager.getHelper(c);
            Dao<TocElement, Integer> tocElementDao = db.getTocElementDao();
            SelectArg bookIdArg = new SelectArg();
            DeleteBuilder<TocElement, Integer> deleteBuilder = tocElementDao.deleteBuilder();

            // The bookId value is bound through a SelectArg after the where clause is built; it is
            // read when the delete executes.
            deleteBuilder.where().eq("bookId", bookIdArg);
            bookIdArg.setValue(bookId);
            PreparedDelete<TocElement> preparedDelete = deleteBuilder.prepare();
            tocElementDao.delete(preparedDelete);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }




}
