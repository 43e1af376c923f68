/*
 * Loads the native block_tea library and exposes its decrypt function.
 */
package com.brarenor.cbdreader.Helper;

public class BlockTEA {
	static{
		System.loadLibrary("block_tea");
	}
	
	public native String decrypt(String encryptedString, String key);
}
