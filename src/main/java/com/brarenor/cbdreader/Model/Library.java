/*
 * Keeps the reader's local list of books in step with book data that arrives as a JSON array from
 * the web service. fetchBooks reloads the list from the book table in a chosen order. mergeBooks
 * works through the incoming array and, for each entry, creates, replaces, deletes or updates the
 * matching local row, along with its parts, TOC elements, positions and notes. The in-memory books
 * list is shared state: it is refreshed at the start of mergeBooks and is what
 * doesBookExistLocally and removeBooksNotPresentInBookData search.
 */
package com.brarenor.cbdreader.Model;

import android.content.Context;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Library {
    private CBDReader application;
	
	private Context context;
	private Dao<Book, String> bookDao;
	
	public ArrayList<Book> books;
	
	public Library(Context c) {
		context = c;
		books = new ArrayList<Book>();
		
		application = (CBDReader) this.context.getApplicationContext();
		try {
			// If getting the DAO fails, bookDao stays null and any later query throws a
			// NullPointerException.
			bookDao = application.dbh.getBookDao();
		}
		catch(SQLException e) {}
	}
	
	// Populate the ArrayList of books with all books currently stored locally.
	public ArrayList<Book> fetchBooks(String sort) throws SQLException {
		
		QueryBuilder<Book, String> query = bookDao.queryBuilder();
		// lastAccessed sorts newest first, title and author sort A to Z, and any other column name
		// sorts descending. sort must not be null.
		if(sort.equals("lastAccessed")) {
			query.orderBy(sort, false);
		}
		else if(sort.equals("title") || sort.equals("author")) {
			query.orderBy(sort, true);
		}
		else {
			query.orderBy(sort, false);
		}
		
		PreparedQuery<Book> preparedQuery = query.prepare();
		List<Book> bookList = bookDao.query(preparedQuery);
		
		this.books = (ArrayList<Book>) bookList;
		
		return this.books;
	}
	
	public void mergeBooks(JSONArray bookData, CBDReaderWebRequestType type, boolean isProgressiveLoad) throws SQLException, JSONException {
		
		// Reloads the list from the database so the existence checks below see the current rows,
		// not a stale fetch.
		books = (ArrayList<Book>) bookDao.queryForAll();
		Boolean isUpdate = type == CBDReaderWebRequestType.GET_UPDATE;
		
		Dao<Position, Integer> positionDao = application.dbh.getPositionDao();
		Dao<Note, Integer> noteDao = application.dbh.getNoteDao();
		
		// On a full (non-progressive) getLibrary call, drop books missing from the data and clear all positions/notes.
		if(type == CBDReaderWebRequestType.GET_LIBRARY && !isProgressiveLoad) {
			books = this.removeBooksNotPresentInBookData(bookData);
			positionDao.updateRaw("DELETE FROM position");
			noteDao.updateRaw("DELETE FROM note");
		}
		
		Book newBook;
		for(int i = 0; i < bookData.length(); i++) {
			
			// An incoming book is matched to a local one by ebook_id. A book created earlier in
			// this loop is not in the list, so a repeated id in the array is created twice.
			Book existingBook = this.doesBookExistLocally(((JSONObject) bookData.get(i)).getString("ebook_id"));
			
			newBook = new Book();
			
			if(existingBook == null) {
				newBook.load((JSONObject) bookData.get(i));
				bookDao.create(newBook);
			}
			else {
				
				// A local sample whose incoming pricing type is "paid" is replaced by a freshly created book.
				if(existingBook.purchaseType.equals("sample") && ((JSONObject) bookData.get(i)).getString("pricing_type").equals("paid")) {

					bookDao.delete(existingBook);
					
					newBook.load((JSONObject) bookData.get(i));
					bookDao.create(newBook);
					
					Part.deleteParts(context, newBook.bookId);
					TocElement.deleteTOCElements(context, newBook.bookId);
				}
				else if(Integer.parseInt(existingBook.version) < Integer.parseInt(((JSONObject) bookData.get(i)).getString("version"))) {
					
					bookDao.delete(existingBook);
					newBook.load((JSONObject) bookData.get(i));
					bookDao.create(newBook);
					
					Part.deleteParts(context, newBook.bookId);
					TocElement.deleteTOCElements(context, newBook.bookId);
				}
				else if(((JSONObject) bookData.get(i)).getString("status").equals("Inactive") && isUpdate) {
					bookDao.delete(existingBook);
					
					Part.deleteParts(context, existingBook.bookId);
					TocElement.deleteTOCElements(context, existingBook.bookId);
					BibleBook.deleteBibleBooks(context, existingBook.bookId);
					BibleChapter.deleteBibleChapters(context, existingBook.bookId);
				}
				else {
					
					// On an update, remove all existing positions and notes from the db for this book.
					if(isUpdate) {
						ArrayList<Position> positions = existingBook.positions();
						for (Position position : positions) {
							// Each note is loaded by its noteId so it can be deleted. If the load
							// fails, the Note still has id 0 when delete is called.
							if(position.hasNote()) {
								Note note = new Note();
								try {
									note.loadNoteWithNoteId(position.noteId, this.context, noteDao);
								}
								catch(SQLException e) {}
								catch(ParseException e) {}
								noteDao.delete(note);
							}
						}

						// Remove all positions belonging to this book
						positionDao.updateRaw("DELETE FROM position WHERE bookId=?", ((JSONObject) bookData.get(i)).getString("ebook_id"));
					}
                    
                    // Only update the stored book if the incoming data differs from it.
                    if(!existingBook.equals((JSONObject) bookData.get(i))) {
                        existingBook.update((JSONObject) bookData.get(i));
                        
                        bookDao.update(existingBook);
                    }
					
					// Positions from the incoming data are only stored when every part has been
					// downloaded and the book has at least one part.
					if(existingBook.numberOfLoadedParts == existingBook.numberOfParts 
							&& existingBook.numberOfLoadedParts != 0) {
						newBook.addPositionsInBookData((JSONObject) bookData.get(i), positionDao, noteDao);
					}
				}
			}
		}
		
	}
	
	// Remove books that are present locally, but not in the incoming book data.
	public ArrayList<Book> removeBooksNotPresentInBookData(JSONArray bookData) throws SQLException, JSONException {
        
		// Runs a nested scan of every local book against every incoming entry. It returns only the
		// books that remain, and the caller uses this list as the new books list.
		ArrayList<Book> newBooks = new ArrayList<Book>();
        
		Boolean isPresentInBookData;

		for (Book book : books) {
			isPresentInBookData = false;
			for(int i = 0; i < bookData.length(); i++) {
				if(book.bookId.equals(((JSONObject) bookData.get(i)).getString("ebook_id"))) {
					isPresentInBookData = true;
					break;
				}
			}
			
			// If the book isn't in the incoming book data...
			if(!isPresentInBookData) {
                book.removePositions();
				bookDao.delete(book);
				Part.deleteParts(context, book.bookId);
				TocElement.deleteTOCElements(context, book.bookId);
				BibleBook.deleteBibleBooks(context, book.bookId);
				BibleChapter.deleteBibleChapters(context, book.bookId);
			}
			else {
                newBooks.add(book);
            }
		}
        
        return newBooks;
	}
	
	/**
	 * Returns the first book in the in-memory list whose bookId matches, or null if none does. It
	 * never queries the database.
	 */
	public Book doesBookExistLocally(String bookId) {
		Book existingBook = null;
		
		for (Book book : books) {
			if(book.bookId.equals(bookId)) {
				existingBook = book;
				break;
			}
		}
		return existingBook;
	}
	
}
