/*
 * ORMLite row for one section of a book's content, identified by partId and owned by the book
 * given in bookId. load fills it from a JSON object whose first "items" entry holds the part
 * number, encryption flag and content. positions finds stored positions for this part and links
 * them back to it. deleteParts removes every part of a book. The helper is obtained through the
 * context captured when the object is built.
 */
package com.brarenor.cbdreader.Model;

import android.content.Context;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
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

@DatabaseTable(tableName = "part")
public class Part {
    
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String partId;
    @DatabaseField
    public String bookId;
    @DatabaseField
    public String title;
    @DatabaseField
    public int sortOrder;
    @DatabaseField
    public String content;
    @DatabaseField
    public String cipherKey;
	@DatabaseField
	public int encrypted;
    @DatabaseField
    public Date created;
    @DatabaseField 
    public Date lastModified;
    
    /**
     * Taken from the application when the object is constructed, so positions always has a context
     * for reaching the database helper.
     */
    private Context context = CBDReader.getAppContext();
    
    Book book;
    
    public void load(JSONObject partData) {

		try {
			this.partId = ((JSONObject) partData.getJSONArray("items").get(0)).getString("item_number");
			this.bookId = partData.getString("ebook_id");
			this.title = partData.getString("title");
			this.created = new Date();
			this.lastModified = this.created;
			
			// sortOrder is derived by decoding partId and parsing the result as an integer. A
			// result that is not an integer throws NumberFormatException, which this catch does
			// not handle.
			sortOrder = Integer.parseInt(StringEncoder.decode(partId));
			if(((JSONObject) partData.getJSONArray("items").get(0)).has("encrypted")) {
				if(((JSONObject) partData.getJSONArray("items").get(0)).getString("encrypted").equals("yes")) {
					encrypted = 1;
				}
				else {
					encrypted = 0;
				}
			}
			else {
				// A part is treated as encrypted unless the item explicitly says "encrypted" is
				// "yes" or holds some other value; a missing flag counts as encrypted.
				encrypted = 1;
			}
			if(encrypted == 1) {
				// Encrypted content carries its cipher key at characters 50-65; the payload starts at 66.
				this.content = ((JSONObject) partData.getJSONArray("items").get(0)).getString("content").substring(66);
				// The key is the 16 characters from index 50 up to 66. Content shorter than 66
				// characters throws StringIndexOutOfBoundsException.
				this.cipherKey = ((JSONObject) partData.getJSONArray("items").get(0)).getString("content").substring(50, 66);
			}
			else {
				this.content = ((JSONObject) partData.getJSONArray("items").get(0)).getString("content");
				this.cipherKey = "";
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<Position> positions() {
		ArrayList<Position> positions = new ArrayList<Position>();
		
		try {
		  Dao<Position, Integer> positionDao = ((DatabaseHelper) OpenHelperManager.getHelper(context)).getPositionDao();
		  QueryBuilder<Position, Integer> query = positionDao.queryBuilder();
		  SelectArg selectArg = new SelectArg();  
		  // The SelectArg is bound after the query is prepared, so the prepared statement picks up
		  // this part's id when it runs.
		  query.where().eq("partId", selectArg);
		  PreparedQuery<Position> preparedQuery = query.prepare();
		  
		  // bind this part's id to the query argument
		  selectArg.setValue(this.partId);
		  List<Position> positionList = positionDao.query(preparedQuery);
		  
		  for (Position position : positionList) {
			  // Attaches the shared book and this part to each position so callers need no extra
			  // lookups. book may still be null if it was never set.
			  position.book = book;
			  position.part = this;
			  positions.add(position);
		  }
		}
		catch(SQLException e) {
			e.printStackTrace();
		}   
		
		// Returns an empty list when no positions match or the query fails.
		return positions;
	}
	
	public static void deleteParts(Context c, String bookId) {
		try {
		  Dao<Part, Integer> partDao = ((DatabaseHelper) OpenHelperManager.getHelper(c)).getPartDao();
		  SelectArg selectArg = new SelectArg();
		  DeleteBuilder<Part, Integer> query = partDao.deleteBuilder();
		  query.where().eq("bookId", selectArg);
		  selectArg.setValue(bookId);
		  // Deletes every part whose bookId matches. If the DAO or the delete fails, the exception
		  // is printed and no rows are removed.
		  partDao.delete(query.prepare());
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
	}

}
