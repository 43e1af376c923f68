/*
 * Three navigation depths. getEnum returns the constant whose exact, case-sensitive name matches,
 * or null if none does.
 */
package com.brarenor.cbdreader.Helper;

public enum BibleNavViewLevel {
	BOOKS,
	CHAPTERS,
	VERSES;
	
	public static BibleNavViewLevel getEnum(String nameToFind){
		BibleNavViewLevel result = null;
		
		for(BibleNavViewLevel enumVal: values()){
			if(enumVal.name().equals(nameToFind)){
				result = enumVal;
				break;
			}
		}
		
		return result;
	}
}
