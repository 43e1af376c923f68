/*
 * Manages the SQLite database file ereader.db (schema version 4) through ORMLite. The constructor
 * places the file on external storage when it is mounted. onCreate builds the tables and onUpgrade
 * patches older schemas. Each entity's DAO is created on first request and cached in a field until
 * close. truncate and the static dbFilePath add bulk clearing and the file-location logic,
 * including a one-time move of a database file left in the storage root.
 */
package com.brarenor.cbdreader.Model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    
    private static final String DATABASE_NAME = "ereader.db";
    private static final int DATABASE_VERSION = 4;
    /**
     * Cached DAOs stay null until their getter first runs; after that every caller shares the same
     * instance.
     */
    private Dao<Book, String> bookDao = null;
    private Dao<TocElement, Integer> tocElementDao = null;
    private Dao<Part, Integer> partDao = null;
    private Dao<Position, Integer> positionDao = null;
    private Dao<Location, Integer> locationDao = null;
	private Dao<BibleBook, Integer> bibleBookDao = null;
	private Dao<BibleChapter, Integer> bibleChapterDao = null;
	private Dao<BibleVerse, Integer> bibleVerseDao = null;
	private Dao<Note, Integer> noteDao = null;
	private Dao<PendingWebServiceRequest, Integer> pendingWebServiceRequestDao = null;

    
    public DatabaseHelper(Context context) {
		// dbFilePath runs before the helper exists, so the directory and any legacy-file move are
		// handled first. If storage is not mounted the prefix is empty and the bare name is
		// passed, which Android resolves to the app's private database directory.
		super(context, dbFilePath(context) + DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Only runs when the database file is new. Every createTable call sits in one try, so an
     * exception stops the tables after it from being created.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
          TableUtils.createTable(connectionSource, Book.class);
          TableUtils.createTable(connectionSource, TocElement.class);
          TableUtils.createTable(connectionSource, Part.class);
          TableUtils.createTable(connectionSource, Position.class);
          TableUtils.createTable(connectionSource, PendingWebServiceRequest.class);
          TableUtils.createTable(connectionSource, BibleBook.class);
          TableUtils.createTable(connectionSource, BibleChapter.class);
          TableUtils.createTable(connectionSource, Note.class);
        } catch(SQLException e) {}
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVersion,
                          int newVersion) {
    	
    	// Any database older than version 4 gets the webOrderId column; for example, an upgrade
    	// from 3 to 4 runs the ALTER once. A database that already has the column would make the
    	// ALTER fail, and that SQLException is swallowed.
    	if(oldVersion <= 3) {
    		try {
    			getBookDao().executeRaw("ALTER TABLE `book` ADD COLUMN webOrderId TEXT;");
    		}
    		catch(SQLException e) {}
    	}
    }
    
    /**
     * Every getter follows the same pattern: build the DAO from the helper's connection source on
     * first call, then return the cached one. Each throws SQLException if the DAO cannot be built.
     */
    public Dao<Book, String> getBookDao() throws SQLException {
        if (bookDao == null) {
            bookDao = DaoManager.createDao(getConnectionSource(), Book.class);
        }
        return bookDao;
    }
    
    public Dao<TocElement, Integer> getTocElementDao() throws SQLException {
        if (tocElementDao == null) {
            tocElementDao = DaoManager.createDao(getConnectionSource(), TocElement.class);
        }
        return tocElementDao;
    }
    
    public Dao<Part, Integer> getPartDao() throws SQLException {
        if (partDao == null) {
            partDao = DaoManager.createDao(getConnectionSource(), Part.class);
        }
        return partDao;
    }
    
    public Dao<Position, Integer> getPositionDao() throws SQLException {
        if (positionDao == null) {
            positionDao = DaoManager.createDao(getConnectionSource(), Position.class);
        }
        return positionDao;
    }
    
    public Dao<Location, Integer> getLocationDao() throws SQLException {
        if (locationDao == null) {
            locationDao = DaoManager.createDao(getConnectionSource(), Location.class);
        }
        return locationDao;
    }
    
    public Dao<PendingWebServiceRequest, Integer> getPendingWebServiceRequestDao() throws SQLException {
        if (pendingWebServiceRequestDao == null) {
            pendingWebServiceRequestDao = DaoManager.createDao(getConnectionSource(), PendingWebServiceRequest.class);
        }
        return pendingWebServiceRequestDao;
    }
    
    public Dao<BibleBook, Integer> getBibleBookDao() throws SQLException {
        if (bibleBookDao == null) {
        	bibleBookDao = DaoManager.createDao(getConnectionSource(), BibleBook.class);
        }
        return bibleBookDao;
    }
    
    public Dao<BibleChapter, Integer> getBibleChapterDao() throws SQLException {
        if (bibleChapterDao == null) {
        	bibleChapterDao = DaoManager.createDao(getConnectionSource(), BibleChapter.class);
        }
        return bibleChapterDao;
    }
    
    public Dao<BibleVerse, Integer> getBibleVerseDao() throws SQLException {
        if (bibleVerseDao == null) {
        	bibleVerseDao = DaoManager.createDao(getConnectionSource(), BibleVerse.class);
        }
        return bibleVerseDao;
    }
    
    public Dao<Note, Integer> getNoteDao() throws SQLException {
        if (noteDao == null) {
        	noteDao = DaoManager.createDao(getConnectionSource(), Note.class);
        }
        return noteDao;
    }
    
    /**
     * Empties the part, book, toc_element, bible_book and bible_chapter tables. Positions, notes
     * and pending requests are left in place. All deletes share one try, so a failure skips the
     * ones after it.
     */
    public void truncate() {
    	try {
	      getPartDao().updateRaw("DELETE FROM part");
	      getBookDao().updateRaw("DELETE FROM book");
	      getTocElementDao().updateRaw("DELETE FROM toc_element");
	      getBibleBookDao().updateRaw("DELETE FROM bible_book");
	      getBibleChapterDao().updateRaw("DELETE FROM bible_chapter");
    	}
    	catch (SQLException e) {}
    }
    	
    /**
     * Returns a directory ending in a separator, so the constructor can append the file name
     * directly, or an empty string when external storage is not mounted.
     */
    public static String dbFilePath(Context c) {
    	
    	String path = "";
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		
    		path = Environment.getExternalStorageDirectory() + File.separator + "CBDReader" + File.separator + "data" + File.separator;
    		
    		// Create the directory if it doesn't exist.
    		File file = new File(path);
    		// The legacy check only runs when the data directory is first created. Once it exists,
    		// a file in the storage root is never looked at again.
    		if(!file.exists()) {
    			file.mkdirs();
    	    
    	    	// Check for an ereader.db in the root of the SD card. Move it to the data dir if it exists, else delete it.
    			File old = new File(Environment.getExternalStorageDirectory() + File.separator + DATABASE_NAME);
    	    	if(old.exists()) {
    	    		boolean success = old.renameTo(new File(path, old.getName()));
    	    		// If the move fails, the root copy is deleted rather than kept, so the data
    	    		// directory starts without it.
    	    		if(!success) {
    	    			old.delete();
    	    		}
    	    	}
    		}
    	}
    	
    	return path;
    }
    
    public String dbName() {
    	return DATABASE_NAME;
    }
    
    /**
     * Only bookDao is cleared, so the next getBookDao call builds a new DAO. The other cached DAOs
     * keep their instances.
     */
    @Override
    public void close() {
        super.close();
        bookDao = null;
    }


}
