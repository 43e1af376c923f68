/*
 * Holds a place inside a book: a part number plus either an element id parsed from a
 * "partId#elementId" URL or an element class with its trailing number.
 */
package com.brarenor.cbdreader.Model;

public class Location {

	int partId;
	String elementId;
	String elementClass;
	int elementNumber;

	Location() {}
	
	public void initWithUrl(String url) {
		// url has the form partId#elementId, the element id being optional
		String[] parts = url.split("#");

		// For example, "12#p3" gives partId 12 and elementId "p3", while "12" leaves elementId
		// null. A non-numeric first segment throws NumberFormatException.
		this.partId = Integer.parseInt(parts[0]);
		if(parts.length > 1) {
			this.elementId = parts[1];
		}
	}

	public void initWithElementClass(String elementClass, int partId, int elementId) {
		this.partId = partId;
		this.elementClass = elementClass;

		// The element number is the text after the last '-' in the element class
		String regex = "(?i)^.*-([^-]+)$";
		// For example, "verse-7" gives 7. A class with no '-' is left unchanged by replaceAll and
		// must itself be numeric, or parseInt throws.
		elementNumber = Integer.parseInt(elementClass.replaceAll(regex, "$1"));
	}

	public Location initLocationWithLocation(Location loc) {
		// Rebuilds the URL form so the copy is parsed the same way as a fresh one.
		String url = loc.partId + (loc.elementId != null ? "#" + loc.elementId : "");
		Location location = new Location();
		location.initWithUrl(url);
		location.elementClass = loc.elementClass;
		location.elementNumber = loc.elementNumber;
		return location;
	}

}
