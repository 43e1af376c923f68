/*
 * ORMLite row for a note attached to a position. It is filled either from fresh text through load,
 * or from the database by noteId through loadNoteWithNoteId.
 */
package com.brarenor.cbdreader.Model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "note")
public class Note {
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public Date created;
	@DatabaseField
	public Date lastModified;
	@DatabaseField
	public int noteId;
	@DatabaseField
	public String text;
	@DatabaseField
	public String status;
	@DatabaseField
	public int positionId;

	private Dao<Note, Integer> noteDao;

	String datePattern = "yyyy-MM-dd HH:mm:ss";

	public void load(int posId, String text) {
		created = new Date();
		// created and lastModified start as the same Date object.
		lastModified = created;
		this.text = text;
		status = "Active";
		positionId = posId;
	}

	public void load(int posId, int noteId, String text) {
		this.noteId = noteId;
		load(posId, text);
	}

	/**
	 * The DAO is resolved once and cached: the argument is used if given, otherwise the helper's
	 * DAO. If several rows share the noteId, only the first is copied. If there is no match, every
	 * field of this note is left unchanged.
	 */
	public void loadNoteWithNoteId(int noteId, Context context, Dao<Note, Integer> dao) throws SQLException, ParseException {
		if(noteDao == null) {
			if(dao != null) {
				noteDao = dao;
			}
			else {
				noteDao = ((DatabaseHelper) OpenHelperManager.getHelper(context)).getNoteDao();
			}
		}

		noteDao.queryBuilder();
		Where<Note, Integer> where = noteDao.queryBuilder().where();
		PreparedQuery<Note> prepareQuery = where.eq("noteId", noteId).prepare();
		List<Note> noteList = noteDao.query(prepareQuery);

		if(noteList.size() > 0) {
			Note n = noteList.get(0);
			this.id = n.id;
			this.created = n.created;
			this.lastModified = n.lastModified;
			this.noteId = n.noteId;
			this.text = n.text;
			this.status = n.status;
			this.positionId = n.positionId;
		}
	}

}
