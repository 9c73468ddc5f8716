package com.jallania.reader;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL a WebView loads, so a test sees each call the app makes to the renderer. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	public static final List<String> urls = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		urls.add(url);
		super.loadUrl(url);
	}

	/** The last loaded URL that starts with the given prefix, or null. */
	public static String last(String prefix) {
		for (int i = urls.size() - 1; i >= 0; i--) {
			if (urls.get(i).startsWith(prefix))
				return urls.get(i);
		}
		return null;
	}
}
