/*
 * Stores a reader's place in a book (current spot, bookmark, highlight or annotation) as a row of
 * the ORMLite "position" table. load fills a new instance from a JSON object and derives bookId,
 * partId and elementNumber by taking apart the CSS class name that marks the spot in the page. The
 * matching Part can then be attached either from an in-memory list (assignPartFromParts) or by a
 * database query (part()); both cache it in the non-persisted part field. positionFromId reads a
 * stored row back by its generated id.
 */
package com.brarenor.cbdreader.Model;

import android.content.Context;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "position")
public class Position {

    public static final String BOOKID_FIELD = "bookId";
    public static final String TYPE_FIELD = "type";
    /**
     * Class names have the form prefix + bookId + "-" + partId + "-" + elementNumber, for example
     * "cbd--position-abc-p1-7".
     */
    public static final String cssClassNamePrefix = "cbd--position-";
    public static final String[] positionTypes = {"current", "bookmark", "highlight", "annotation"};
    /**
     * The order here must match the order of the dash-separated pieces in a class name, because
     * extractElementsFromClassName pairs them by index.
     */
    public static final String[] positionElementKeys = {"bookId", "partId", "elementNumber"};

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String snippet;
    @DatabaseField
    public String partTitle;
    @DatabaseField(columnName = "type")
    public String type;
    @DatabaseField
    public int noteId;
    @DatabaseField
    public Date created;
    @DatabaseField
    public Date lastModified;
    @DatabaseField
    public String cssClassName;

    @DatabaseField
    public int elementCharacterOffset;

    @DatabaseField(columnName="bookId")
    public String bookId;
    /**
     * Not a database column; taken from the application context when the object is built and used
     * only by part() to reach the database helper.
     */
    private Context context = CBDReader.getAppContext();

    @DatabaseField
    public String partId;
    @DatabaseField
    public int elementNumber;
    /**
     * book and part are in-memory links only, not columns; part is set by assignPartFromParts or
     * part().
     */
    public Book book;
    public Part part;

    public String[] getPositionTypes() {
        return positionTypes;
    }

    public String[] getPositionElementKeys() {
        return positionElementKeys;
    }

    /**
     * Strips the prefix, splits the rest on "-" and maps piece i to key i, so
     * "cbd--position-abc-p1-7" gives {bookId:"abc", partId:"p1", elementNumber:"7"}. All values
     * are stored as strings, and a piece that itself holds a dash shifts every later key.
     */
    public JSONObject extractElementsFromClassName(String className) {
        String[] elementKeys = getPositionElementKeys();
        className = className.replace(cssClassNamePrefix, "");
        String[] elements = className.split("-");

        JSONObject elementsJSON = new JSONObject();
        for (int x = 0; x < elements.length; x++) {
            String key = elementKeys[x];
            String value = elements[x];
            try {
                elementsJSON.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return elementsJSON;
    }

    /**
     * Builds the class name for element 1 of the part whose id is StringEncoder's encoding of "1",
     * in the same layout extractElementsFromClassName reads.
     */
    public String startingPositionCSSClassNameForBookId(String bookIdString) {
        String partId = StringEncoder.encode("1");
        String elementNumber = "1";

        String className = cssClassNamePrefix + bookIdString + "-" + partId + "-" + elementNumber;
        return className;
    }

    /**
     * Does nothing unless positionType is one of positionTypes. Otherwise it stamps created and
     * lastModified with the same instant and then copies the JSON fields; item_title and snippet
     * default to "" and note_id to 0 when absent.
     */
    public void load(JSONObject jsonObject, String positionType) {
        Boolean containsPositionType = false;
        for (String type : positionTypes) {
            if (type.equals(positionType)) {
                containsPositionType = true;
                break;
            }
        }

        try {
            if (containsPositionType) {
                this.created = new Date();
                this.lastModified = this.created;

                // getString throws when "class_name" is missing; the exception is caught below,
                // leaving only the two dates set.
                String cssClassName = jsonObject.getString("class_name");
                if (cssClassName.equals(null)) {
                    cssClassName = startingPositionCSSClassNameForBookId(this.book.bookId);
                }
                this.cssClassName = cssClassName;

                this.partTitle = jsonObject.has("item_title") ? jsonObject.getString("item_title") : "";
                this.snippet = jsonObject.has("snippet") ? jsonObject.getString("snippet") : "";
                this.type = positionType;
                this.noteId = jsonObject.has("note_id") ? jsonObject.getInt("note_id") : 0;

                // elementNumber is read with getInt, which parses the string piece such as "7".
                JSONObject elements = extractElementsFromClassName(this.cssClassName);
                if (elements != null) {
                    this.bookId = elements.getString("bookId");
                    this.partId = elements.getString("partId");
                    this.elementNumber = elements.getInt("elementNumber");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A noteId of 0, the default when the JSON has no note_id, means no note is attached.
     */
    public Boolean hasNote() {
        return this.noteId != 0;
    }

    /**
     * Scans the list in order and takes the first Part whose partId equals this one, treating two
     * nulls as equal. If nothing matches it returns null and leaves part and partId unchanged.
     */
    public Part assignPartFromParts(ArrayList<Part> parts) {
        Part aPart = null;
        Part foundPart = null;
        for (int x = 0; x < parts.size(); x++) {
            aPart = parts.get(x);
            if (this.partId == null ? aPart.partId == null : this.partId.equals(aPart.partId)) {
                foundPart = aPart;
                this.part = foundPart;
                this.partId = this.part.partId;
                break;
            }
        }

        return foundPart;
    }

    /**
     * Queries the part table for the first row matching both this bookId and partId, and stores
     * the result in part. A missing row or any exception gives null, which also overwrites a
     * previously cached part.
     */
    public Part part() {
        Part aPart = null;
        try {
            DatabaseHelper db = (DatabaseHelper) OpenHelperManager.getHelper(this.context);
            Dao<Part, Integer> partDao = db.getPartDao();
            QueryBuilder<Part, Integer> queryBuilder = partDao.queryBuilder();
            SelectArg bookIdArg = new SelectArg();
            SelectArg partIdArg = new SelectArg();

            Where<Part, Integer> where = queryBuilder.where();
            where.and(where.eq("bookId", bookIdArg), where.eq("partId", partIdArg));

            PreparedQuery<Part> preparedQuery = queryBuilder.prepare();

            // The SelectArg values are set after prepare(); they are read when the query runs, so
            // the prepared statement picks up these values.
            bookIdArg.setValue(this.bookId);
            partIdArg.setValue(this.partId);

            aPart = partDao.queryForFirst(preparedQuery);
        } catch (Exception e) {}

        this.part = aPart;

        return aPart;
    }

    /**
     * Returns null when no row has this id or when the DAO throws an SQLException.
     */
    public static Position positionFromId(Context context, int id) {
        Position position = null;
        try {
            DatabaseHelper db = (DatabaseHelper) OpenHelperManager.getHelper(context);
            Dao<Position, Integer> positionDao = db.getPositionDao();
            position = positionDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return position;

    }
}
