package com.jallania.reader.view.ebook.bookviewer.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The renderer's pagination report, which it hands to LauncherUI.onPaginationChanged, e.g.
 * {"pageProgressionDirection":"ltr","spineItemCount":3,"openPages":[{"idref":"ch1",
 * "spineItemIndex":0,"spineItemPageIndex":1,"spineItemPageCount":4}]}.
 * Without "pageProgressionDirection" the book reads left to right ("ltr").
 */
public class PaginationInfo {

	private final String pageProgressionDirection;
	private final int spineItemCount;
	private final List<Page> openPages;

	private PaginationInfo(String pageProgressionDirection, int spineItemCount, List<Page> openPages) {
		this.pageProgressionDirection = pageProgressionDirection;
		this.spineItemCount = spineItemCount;
		this.openPages = openPages;
	}

	public static PaginationInfo fromJson(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		List<Page> openPages = new ArrayList<Page>();
		JSONArray pages = object.optJSONArray("openPages");
		for (int i = 0; pages != null && i < pages.length(); i++) {
			openPages.add(Page.fromJson(pages.getJSONObject(i)));
		}
		return new PaginationInfo(object.optString("pageProgressionDirection", "ltr"),
				object.getInt("spineItemCount"), openPages);
	}

	/**
	 * @return "ltr" or "rtl"
	 */
	public String getPageProgressionDirection() {
		return pageProgressionDirection;
	}

	public int getSpineItemCount() {
		return spineItemCount;
	}

	/**
	 * @return the pages shown (two in a spread), never null
	 */
	public List<Page> getOpenPages() {
		return openPages;
	}
}
