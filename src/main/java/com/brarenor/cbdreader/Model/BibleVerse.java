/*
 * Empty ORMLite entity mapped to the bible_verse table, declaring no columns.
 */
package com.brarenor.cbdreader.Model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "bible_verse")
public class BibleVerse {

}
