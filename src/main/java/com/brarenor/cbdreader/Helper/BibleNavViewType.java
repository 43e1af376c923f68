/*
 * List and grid display modes, each carrying a fixed number (LIST 0, GRID 1). getEnum maps an
 * exact name to its constant, or null.
 */
package com.brarenor.cbdreader.Helper;

public enum BibleNavViewType {
	
	GRID(1),
	LIST(0);
	
	private int xmlPosition;
	
	private BibleNavViewType(int xmlPos){
		this.xmlPosition = xmlPos;
	}

	public int getXmlPosition() {
		return this.xmlPosition;
	}

	public static BibleNavViewType getEnum(String nameToFind){
		BibleNavViewType result = null;
		for(BibleNavViewType enumVal: values()){
			if(enumVal.name().equals(nameToFind)){
				result = enumVal;
				break;
			}
		}
		
		return result;
	}
}
