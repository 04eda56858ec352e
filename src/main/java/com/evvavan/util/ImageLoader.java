/*
 * Loads bitmaps on three worker threads, checking a memory map, then the file cache, then
 * downloading into the cache file, and posts each result back to the main thread. Memory entries
 * are keyed by url and size, the file by url alone, so one download serves every size. A weak map
 * remembers the last url asked for each view, so a result that arrives after the view was given
 * another url is dropped.
 */
package com.evvavan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by url from memory, then the file cache, then the network, and shows them in image
 * views without blocking the UI thread.
 */
public class ImageLoader {
	private static final int SCALED_SIZE = 100;
	/**
	 * The key is url + "#" + size, so a scaled copy and a full-size copy of one url are kept
	 * apart.
	 */
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let a view be collected while it is still listed here.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private FileCache fileCache;

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	/**
	 * Blocks on disk and network and decodes at full size, so call it off the main thread.
	 */
	public Bitmap GetBitmap(String url) {
		return GetBitmap(url, 0);
	}

	public void DisplayImageScaled(String url, ImageView imageView) {
		DisplayImage(url, imageView, SCALED_SIZE);
	}

	public void DisplayImageOriginalSize(String url, ImageView imageView) {
		DisplayImage(url, imageView, 0);
	}

	private void DisplayImage(final String url, final ImageView imageView, final int size) {
		// Recorded before the cache check, so a load still running for the view's previous url is
		// ignored when it finishes.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url + "#" + size);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = GetBitmap(url, size);
				handler.post(new Runnable() {
					public void run() {
						// The view may have been recycled for another url meanwhile.
						if (bmp != null && url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap GetBitmap(String url, int size) {
		if (url == null)
			return null;
		Bitmap bitmap = memoryCache.get(url + "#" + size);
		if (bitmap != null)
			return bitmap;
		File f = fileCache.getFile(url);
		// decodeFile returns null while the file doesn't exist yet, which is what triggers the
		// download.
		bitmap = EvvavanUtils.decodeFile(f, size);
		if (bitmap == null) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				byte[] buffer = new byte[8192];
				for (int n; (n = is.read(buffer)) != -1;)
					os.write(buffer, 0, n);
				os.close();
				is.close();
				bitmap = EvvavanUtils.decodeFile(f, size);
			} catch (Exception ex) {
				LogManager.Error("ImageLoader " + url, ex);
				// A partly written file is deleted so that the next request downloads again
				// instead of decoding a broken file.
				f.delete();
				return null;
			}
		}
		// Failures aren't cached, so a later call tries again.
		if (bitmap != null)
			memoryCache.put(url + "#" + size, bitmap);
		return bitmap;
	}
}
