/*
 * Shows the current book's bookmarks as a list and lets the user open one in the reading screen or
 * delete a bookmark or its note. Each delete changes local state first (the book model, the shared
 * bookmarks list and the adapter) on the UI thread. It then sends the matching removal request to
 * the web service on a new background thread. The bookmarks list is the single source that item
 * clicks, context menus and deletes index into, so list positions must match adapter rows.
 */
package com.brarenor.cbdreader.Activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.BookmarksListAdapter;
import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.DatabaseHelper;
import com.brarenor.cbdreader.Model.Note;
import com.brarenor.cbdreader.Model.Position;
import com.brarenor.cbdreader.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;

public class BookmarksController extends ListActivity {

	BookmarksListAdapter bAdapter;
	ArrayList<Position> bookmarks;
	CBDReader application;
	String bookId;
	public static final int NO_BOOKMARK = 1;
	public static final int BOOKMARK_PICKED = 2;
	public static final int UPDATE_LIST = 1;
	Book currentBook;
	Dao<Note, Integer> noteDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (CBDReader) this.getApplication();
		currentBook = Book.getCurrentBook(this);
		bookId = currentBook.bookId;
		setContentView(R.layout.bookmarks_view);

		// The list taken from the book is shared with the adapter and with every handler below,
		// which read and remove entries by index.
		bookmarks = currentBook.bookmarks();

		try{
			// If getting the DAO throws, noteDao stays null and that null is passed to the adapter
			// and to note loading.
			noteDao = ((DatabaseHelper) OpenHelperManager.getHelper(this)).getNoteDao();
		}
		catch(SQLException e){
		}
		
		bAdapter = new BookmarksListAdapter(this, bookmarks, noteDao);
		registerForContextMenu(getListView());
		setListAdapter(bAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The click position indexes bookmarks directly, so removals must keep that list
				// and the adapter in step.
				Position bookmark = bookmarks.get(position);
				launchReadingView(bookmark, BOOKMARK_PICKED);

			}

		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Position bookmark = bookmarks.get(info.position);
		// Only entries whose type is "bookmark" get menu items; for other entries nothing is
		// inflated.
		if(bookmark.type.equals("bookmark")){
			int menuResource = R.menu.bookmarks_delete_menu;

			// A bookmark with a note gets the note menu in place of the bookmark-delete menu.
			if(bookmark.hasNote()){
				menuResource = R.menu.note_delete_menu;
			}
			menu.setHeaderTitle("Manage Bookmark");
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(menuResource, menu);
		}

	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean didSelectContextItem = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()){
		case R.id.delete_bookmark:
			// The row id is cast to int and the delete methods use it as an index into bookmarks.
			deleteBookmark((int) info.id);
			break;
		case R.id.delete_note:
			deleteNoteAndUpdateList((int) info.id);
			break;
		default:
			didSelectContextItem = super.onContextItemSelected(item);
		}

		return didSelectContextItem;
	}

	private void launchReadingView(Position p, int flag){

		Intent readingView = new Intent(this, ReadingController.class);
		readingView.putExtra("from", ProcessIntentRequestType.BOOKMARK);
		readingView.putExtra("action", flag);
		// positionId is sent only for a real pick; with NO_BOOKMARK or a null position the reading
		// screen gets just the from and action extras.
		if(flag != NO_BOOKMARK && null != p){
			readingView.putExtra("positionId", p.id);
		}
		// SINGLE_TOP with REORDER_TO_FRONT brings an already running reading screen forward rather
		// than stacking a new one, and finish closes this list so Back does not return to it.
		startActivity(readingView.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		this.finish();
	}

	public void deleteBookmark(int position){
		final Position bookmark = bookmarks.get(position);
		// The note is removed while the bookmark is still in the list, because deleteNote looks
		// the bookmark up by the same position.
		if(bookmark.hasNote()){
			// bookmark has a note that needs to be removed first.
			deleteNote(position);
		}
		currentBook.deleteBookmark(bookmark);
		bookmarks.remove(position);
		bAdapter.updateBookmarkList(bookmarks);
		bAdapter.notifyDataSetChanged();
		// The bookmark is captured as a final local because its list entry is removed above before
		// the request runs.
		Thread webServiceThread = new Thread(new Runnable() { 
			public void run() { 
				executeDeleteBookmarkRequest(bookmark);
			} 
		}); 

		webServiceThread.start();
	}

	public void deleteNoteAndUpdateList(int position){
		deleteNote(position);
		bAdapter.updateBookmarkList(bookmarks);
		bAdapter.notifyDataSetChanged();
	}

	public void deleteNote(int position){

		final Position bookmark = bookmarks.get(position);
		// If loading throws, the note is used as far as it was loaded, and the local delete and
		// the remote request still go ahead.
		final Note note = new Note();
		try {
			note.loadNoteWithNoteId(bookmark.noteId, this, noteDao);
		} catch (SQLException e1) {
		} catch (ParseException e1) {
		}
		currentBook.deleteNote(note);
		Thread webServiceThread = new Thread(new Runnable() { 
			public void run() { 
				executeDeleteNoteRequest(note);
			} 
		}); 

		webServiceThread.start(); 

		// After the note is deleted, the bookmark's noteId is set to 0 and saved, which clears its
		// link to the note.
		bookmark.noteId = 0;
		currentBook.updateBookmark(bookmark);
	}

	public void executeDeleteBookmarkRequest(Position bookmark){

		SharedPreferences preferences = getSharedPreferences("CBDReader", MODE_PRIVATE);
		// Runs on the worker thread started by deleteBookmark; "none" is sent when no device token
		// is stored.
		String deviceToken = preferences.getString("deviceToken","none");
		CBDWebServiceRequest deleteBookmark = new CBDWebServiceRequest(CBDReaderWebRequestType.REMOVE_POSITION, this);

		// The server gets the position as book id, part id and element number, plus the device
		// token, in that order.
		deleteBookmark.requiredArguments = new String[]{bookmark.bookId,bookmark.partId,String.valueOf(bookmark.elementNumber), deviceToken};
		deleteBookmark.parameters.put("position_type", "bookmark");
		deleteBookmark.isPendingWebServiceRequestEnabled = true;
		deleteBookmark.book = currentBook;
		deleteBookmark.execute();

	}

	public void executeDeleteNoteRequest(Note note){

		SharedPreferences preferences = getSharedPreferences("CBDReader", MODE_PRIVATE);
		String deviceToken = preferences.getString("deviceToken","none");
		CBDWebServiceRequest deleteNote = new CBDWebServiceRequest(CBDReaderWebRequestType.REMOVE_NOTE, this);

		// The note id is converted to text by string concatenation and sent with the book id and
		// the device token.
		deleteNote.requiredArguments = new String[]{note.noteId+"", currentBook.bookId, deviceToken};
		deleteNote.book = this.currentBook;
		deleteNote.isPendingWebServiceRequestEnabled = true;
		deleteNote.execute();
	}
}
