/*
 * Looks a URL up in a process-wide bitmap cache and, on a miss, shows the placeholder and queues a
 * download on a shared pool of three threads. A successful download is stored in the cache and
 * then posted to the main looper, since views may only be touched there. Downloads that fail or do
 * not decode leave the placeholder in place and are not cached, so a later call tries again.
 */
package com.jallania.reader.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.jallania.reader.util.logs.PubliLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from the network: the placeholder first, then the image, fetched off the UI
 * thread and kept for later calls.
 */
public class ImageLoader {
	/**
	 * Static, so every ImageLoader shares it; synchronized because worker threads write to it
	 * while the UI thread reads.
	 */
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler;

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void displayImage(final String url, int placeholderId, final ImageView imageView) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(placeholderId);
		if (url == null || url.equals("")) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap fetched = fetch(url);
				if (fetched != null) {
					cache.put(url, fetched);
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(fetched);
						}
					});
				}
			}
		});
	}

	private static Bitmap fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream is = connection.getInputStream();
			try {
				// decodeStream gives null for data it cannot decode, which the caller treats like
				// a failed download.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
			return null;
		}
	}
}
