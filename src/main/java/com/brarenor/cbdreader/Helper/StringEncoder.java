/*
 * Converts a string to and from runs of octal character codes.
 */
package com.brarenor.cbdreader.Helper;

import java.util.ArrayList;

public class StringEncoder {

	public static String encode(String string){

		char[] string_chars = string.toCharArray();
		Integer i;
		String encodedString = "";

		for (int x = 0; x < string_chars.length; x++){
			i = (int) string_chars[x];
			// Each char becomes "0" plus its octal code, so 'a' (97) gives "0141".
			encodedString += "0" + Integer.toOctalString(i);
		}

		return encodedString;

	}

	public static String decode(String encodedString){

		String decodedString = "";

		// Reads fixed three-digit octal groups, so "141" gives 'a'. A trailing one- or two-digit
		// group makes substring throw, which splitString swallows, so that group is dropped.
		ArrayList<String> strings = splitString(encodedString, 3);

		for (int x = 0; x < strings.size(); x++){
			decodedString += (char) Integer.parseInt(strings.get(x), 8);
		}

		return decodedString;

	}


	private static ArrayList<String> splitString(String string, int splitLength) {
		ArrayList<String> ret = new ArrayList<String>((string.length() + 1) / splitLength);
		try { 
			for (int start = 0; start < string.length(); start += splitLength) {
				ret.add(string.substring(start, start + splitLength));
			}
		} catch (Exception ignored) {}

		return ret;
	}




}
