/*
 * Lists the web service calls the app makes, each tied to the domain segment placed in its URL
 * path.
 */
package com.brarenor.cbdreader.Helper;

public enum CBDReaderWebRequestType {

	LOGIN("ereader"),
	GET_LIBRARY("ereader"),
	GET_UPDATE("ereader"),
	GET_EBOOK_METADATA("ereader"),
	GET_XHTML_ITEM("ereader"),
	GET_CSS_ITEM("ereader"),
	CREATE_POSITION("ereader"),
	REMOVE_POSITION("ereader"),
	SEARCH("ereader"),
	/**
	 * Only this constant and GET_RELATED_BOOKS use the "ecommerce" domain; all others use
	 * "ereader".
	 */
	GET_IMAGE_CONTENT("ecommerce"),
	GET_RELATED_BOOKS("ecommerce"),
	GET_TOC_ELEMENTS("ereader"),
	GET_BOOKMARKS("ereader"),
	GET_CURRENT_POSITION("ereader"),
	GET_REPEATED_IMAGES("ereader"),
	CREATE_NOTE("ereader"),
	SET_NOTE("ereader"),
	REMOVE_NOTE("ereader"),
	GET_LATEST_VERSION("ereader"),
	GET_DEMO_EBOOKS("ereader"),
	ADD_DEMO_EBOOK("ereader"),
	GET_INACTIVES("ereader");
	
	/**
	 * Copied into CBDWebServiceRequest's domain by its constructor.
	 */
	private String domain;
	
	CBDReaderWebRequestType(String d){
		this.domain = d;
	}
	
	public String getDomain(){
		return this.domain;
	}
	
}
