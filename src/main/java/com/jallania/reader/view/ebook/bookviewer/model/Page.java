package com.jallania.reader.view.ebook.bookviewer.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page the renderer shows, from the "openPages" list of its pagination report.
 */
public class Page {

	private final String idref;
	private final int spineItemIndex;
	private final int spineItemPageIndex;
	private final int spineItemPageCount;

	Page(String idref, int spineItemIndex, int spineItemPageIndex, int spineItemPageCount) {
		this.idref = idref;
		this.spineItemIndex = spineItemIndex;
		this.spineItemPageIndex = spineItemPageIndex;
		this.spineItemPageCount = spineItemPageCount;
	}

	static Page fromJson(JSONObject object) throws JSONException {
		return new Page(object.getString("idref"), object.getInt("spineItemIndex"),
				object.getInt("spineItemPageIndex"), object.getInt("spineItemPageCount"));
	}

	/**
	 * @return the idref of the spine item the page belongs to
	 */
	public String getIdref() {
		return idref;
	}

	/**
	 * @return the position of the spine item in the spine, from 0
	 */
	public int getSpineItemIndex() {
		return spineItemIndex;
	}

	/**
	 * @return the page's number inside its spine item, from 0
	 */
	public int getSpineItemPageIndex() {
		return spineItemPageIndex;
	}

	/**
	 * @return how many pages the spine item has
	 */
	public int getSpineItemPageCount() {
		return spineItemPageCount;
	}
}
