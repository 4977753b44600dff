package com.cylazo.update;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the storages a download can go to.
 */
public class StorageState {

	/** @return the bytes available on the external storage. */
	public static long getExternalStorageFreeSize() {
		return getFreeSize(Environment.getExternalStorageDirectory());
	}

	/** @return the bytes available on the data partition. */
	public static long getInternalStorageFreeSize() {
		return getFreeSize(Environment.getDataDirectory());
	}

	/**
	 * Multiplied as longs so a large partition does not overflow int.
	 */
	private static long getFreeSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
}
