/*
 * Shows saved positions as list rows, using a note layout when a position has a note and a
 * bookmark layout otherwise. Each getView inflates a new row, fills its ViewHolder and sets the
 * snippet text. That text is the note's text loaded through the Note DAO, or the position's own
 * snippet, and falls back to "..." when either is empty.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarenor.cbdreader.Model.Note;
import com.brarenor.cbdreader.Model.Position;
import com.brarenor.cbdreader.R;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class BookmarksListAdapter extends BaseAdapter {

	private List<Position> mBookmarkData = new ArrayList<Position>();
	private LayoutInflater mInflater;
	private Dao<Note, Integer> noteDao;
	private Context mContext;

	/**
	 * Keeps the given list by reference; a null list makes getCount throw.
	 */
	public BookmarksListAdapter(Context context, ArrayList<Position> bookmarks, Dao<Note, Integer> noteDao) {
		mInflater = LayoutInflater.from(context);
		this.mBookmarkData = bookmarks;
		this.mContext = context;
		this.noteDao = noteDao;
	}

	@Override
	public int getCount() {
		return mBookmarkData.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookmarkData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Position bookmarkObject = mBookmarkData.get(position);
		String bookmark_snippet;
		boolean isNote = bookmarkObject.hasNote();

		if (isNote) {
			convertView = mInflater.inflate(R.layout.note_item,
					null);
			bookmark_snippet = "...";
		} else {
			convertView = mInflater.inflate(R.layout.bookmarks_item,
					null);
			bookmark_snippet = "...";
		}

		holder = new ViewHolder();

		holder.bookmark_snippet = ((TextView) convertView
				.findViewById(R.id.snippet));

		holder.actionIcon = ((ImageView) convertView
				.findViewById(R.id.action_icon));
		
		holder.typeIcon = ((ImageView) convertView
				.findViewById(R.id.bookmark_type_icon));

		convertView.setTag(holder);
		
		if (isNote) {
			Note note = new Note();
			try {
				// A failed load is ignored, and the row shows "..." unless note.text was filled
				// before the failure.
				note.loadNoteWithNoteId(bookmarkObject.noteId, mContext, noteDao);
			} catch (SQLException e) {

			} catch (ParseException e) {

			}
            if (note.text != null && !note.text.equals("")){
            	bookmark_snippet = note.text;
            }
		} else {
			// snippet must not be null; an empty snippet keeps the "..." placeholder.
			if (!bookmarkObject.snippet.equals("")) {
				bookmark_snippet = bookmarkObject.snippet;
			}
		}

		holder.bookmark_snippet.setText(bookmark_snippet);

		return convertView;
	}

	static class ViewHolder {
		TextView bookmark_snippet;
		ImageView actionIcon;
		ImageView typeIcon;
	}

	/**
	 * Swaps in the new list without copying it; nothing here redraws the view.
	 */
	public void updateBookmarkList(ArrayList<Position> bookmarkList) {
		mBookmarkData = bookmarkList;
	}

}
