/*
 * ORMLite row for a web request to be sent later, recording its book, URL, type and the time it
 * was queued.
 */
package com.brarenor.cbdreader.Model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "pending_web_service_request")
public class PendingWebServiceRequest {
	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	public String bookId;
	@DatabaseField
	public String url;
	@DatabaseField
	Date timestamp;
	@DatabaseField
	public String type;
}
