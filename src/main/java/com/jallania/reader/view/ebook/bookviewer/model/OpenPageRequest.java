package com.jallania.reader.view.ebook.bookviewer.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the renderer opens the book: a spine item (idref), optionally a page of it or an element
 * CFI inside it. Its JSON form goes to the renderer and travels in the intent extra
 * "openPageRequestData"; fromJSON reads back what toJSON writes.
 */
public class OpenPageRequest {

	private static final String JSON_IDREF = "idref";
	private static final String JSON_SPINE_ITEM_PAGE_INDEX = "spineItemPageIndex";
	private static final String JSON_ELEMENT_CFI = "elementCfi";

	private final String idref;
	private final Integer spineItemPageIndex;
	private final String elementCfi;

	private OpenPageRequest(String idref, Integer spineItemPageIndex, String elementCfi) {
		this.idref = idref;
		this.spineItemPageIndex = spineItemPageIndex;
		this.elementCfi = elementCfi;
	}

	public static OpenPageRequest fromIdref(String idref) {
		return new OpenPageRequest(idref, null, null);
	}

	public static OpenPageRequest fromIdrefAndIndex(String idref, int spineItemPageIndex) {
		return new OpenPageRequest(idref, spineItemPageIndex, null);
	}

	/**
	 * @param elementCfi the CFI inside the spine item (the part after "!")
	 */
	public static OpenPageRequest fromIdrefAndCfi(String idref, String elementCfi) {
		return new OpenPageRequest(idref, null, elementCfi);
	}

	public static OpenPageRequest fromJSON(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		Integer spineItemPageIndex = null;
		if (object.has(JSON_SPINE_ITEM_PAGE_INDEX)) {
			spineItemPageIndex = object.getInt(JSON_SPINE_ITEM_PAGE_INDEX);
		}
		return new OpenPageRequest(object.optString(JSON_IDREF, null), spineItemPageIndex,
				object.optString(JSON_ELEMENT_CFI, null));
	}

	/**
	 * Members that are not set are left out.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put(JSON_IDREF, idref);
		object.put(JSON_SPINE_ITEM_PAGE_INDEX, spineItemPageIndex);
		object.put(JSON_ELEMENT_CFI, elementCfi);
		return object;
	}

	@Override
	public String toString() {
		try {
			return toJSON().toString();
		} catch (JSONException e) {
			return "OpenPageRequest " + idref;
		}
	}
}
