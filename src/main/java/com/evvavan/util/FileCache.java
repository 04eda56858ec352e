/*
 * Maps a key to a file in an images folder under the app's cache directory, named by the key's
 * hash code.
 */
package com.evvavan.util;

import android.content.Context;

import java.io.File;

/**
 * Files in the app's cache folder, one per key (an image url or a receipt id).
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		// The folder is made once, when the cache is built.
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String key) {
		// The hash keeps a url usable as a file name.
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}
}
