package com.brarenor.cbdreader.Helper;

import android.os.Environment;
import android.os.StatFs;

public class DiskSpaceHelper {
	
	public static int threshold = 5;
	
	/**
	 * This method returns a double value, indicating the remaining space on 
	 * the external storage device (most likely an SD card)
	 * @return remaining space
	 */
	public static double getSDCardSpace(){
		// Free space in MiB: available blocks times block size, divided by 1048576. For example,
		// 2048 blocks of 4096 bytes give 8.0.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both values become doubles before multiplying, so the product cannot overflow int.
		double sdAvailSize = (double)stat.getAvailableBlocks()
		                   * (double)stat.getBlockSize() 
				/* 1024*1024 */ / 1048576.0;
		
		return sdAvailSize;
	}
	
	/**
	 * This method returns a double value, indicating the remaining space on
	 * on the internal storage device
	 * @return remaining space
	 */
	public static double getInternalStorageSpace(){
		// Same calculation, for the data partition.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		double sdAvailSize = (double)stat.getAvailableBlocks()
		                   * (double)stat.getBlockSize() 
				/* 1024*1024 */ / 1048576.0;

		return sdAvailSize;
	}
	
}
