package com.jallania.reader.view.ebook.bookviewer.model;

import com.jallania.reader.util.logs.PubliLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.Package;

/**
 * The reader's calls to the renderer page. Each call becomes one "javascript:" URL calling
 * ReadiumSDK.reader, which the JSLoader hands to the web view.
 */
public class ReadiumJSApi {

	private static final String TAG = "ReadiumJSApi";

	/**
	 * Runs a "javascript:" URL in the renderer page.
	 */
	public interface JSLoader {
		void loadJS(String js);
	}

	private final JSLoader mJSLoader;

	public ReadiumJSApi(JSLoader jsLoader) {
		mJSLoader = jsLoader;
	}

	private void callReader(String call) {
		mJSLoader.loadJS("javascript:ReadiumSDK.reader." + call);
	}

	/**
	 * Opens the book: {"package": the package, "settings": the settings, "openPageRequest": where
	 * to open (left out when null)}.
	 */
	public void openBook(Package pckg, ViewerSettings viewerSettings, OpenPageRequest openPageRequestData) {
		try {
			JSONObject openBookData = new JSONObject();
			openBookData.put("package", pckg.toJSON());
			openBookData.put("settings", viewerSettings.toJSON());
			if (openPageRequestData != null) {
				openBookData.put("openPageRequest", openPageRequestData.toJSON());
			}
			callReader("openBook(" + openBookData.toString() + ")");
		} catch (JSONException e) {
			PubliLog.e(TAG, "" + e.getMessage(), e);
		}
	}

	public void updateSettings(ViewerSettings viewerSettings) {
		try {
			callReader("updateSettings(" + viewerSettings.toJSON().toString() + ")");
		} catch (JSONException e) {
			PubliLog.e(TAG, "" + e.getMessage(), e);
		}
	}

	public void openPageLeft() {
		callReader("openPageLeft()");
	}

	public void openPageRight() {
		callReader("openPageRight()");
	}

	public void openSpineItemPage(String idRef, int page) {
		callReader("openSpineItemPage(" + JSONObject.quote(idRef) + ", " + page + ")");
	}

	/**
	 * @param elementCfi the CFI inside the spine item (the part after "!")
	 */
	public void openSpineItemElementCfi(String idRef, String elementCfi) {
		callReader("openSpineItemElementCfi(" + JSONObject.quote(idRef) + ", " + JSONObject.quote(elementCfi) + ")");
	}

	/**
	 * @param hrefCandidate a link, relative to baseUrl
	 * @param baseUrl the path of the document the link comes from ("" for the package)
	 */
	public void openContentUrl(String hrefCandidate, String baseUrl) {
		callReader("openContentUrl(" + JSONObject.quote(hrefCandidate) + ", " + JSONObject.quote(baseUrl) + ")");
	}

	public void toggleMediaOverlay() {
		callReader("toggleMediaOverlay()");
	}

	public void nextMediaOverlay() {
		callReader("nextMediaOverlay()");
	}

	public void previousMediaOverlay() {
		callReader("previousMediaOverlay()");
	}
}
