/*
 * Holds a key and passes each string with it to the native decrypt; setKey replaces the key for
 * later calls.
 */
package com.brarenor.cbdreader.Helper;

public class BlockTEADecryptor {
	private String secretKey;
	
	public BlockTEADecryptor(String keyString){
		this.secretKey = keyString;
	}
	
	public String decrypt(String encryptedString) {
		BlockTEA bt = new BlockTEA();
		
		return bt.decrypt(encryptedString, this.secretKey);
	}
	
	public void setKey(String keyString){
		this.secretKey = keyString;
	}
}
