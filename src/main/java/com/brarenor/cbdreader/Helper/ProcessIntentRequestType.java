/*
 * Enumerates request kinds such as library, search or part steps, plus NONE.
 */
package com.brarenor.cbdreader.Helper;

public enum ProcessIntentRequestType {

	LIBRARY,
	TOC,
	BIBLENAV,
	BOOKMARK,
	NOTE,
	SEARCH, 
	LINK,
	PREVIOUS_PART,
	NEXT_PART,
	NONE

}
