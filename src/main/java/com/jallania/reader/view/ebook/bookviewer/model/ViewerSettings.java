package com.jallania.reader.view.ebook.bookviewer.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader's layout settings: synthetic spread, scroll mode, font size (percent) and column gap
 * (pixels). Spread and scroll are kept together as the string "spread;scroll" (for example
 * "auto;auto" or "auto;document") under "reader_type_view" and "type_view_" + book id.
 */
public class ViewerSettings {

	/**
	 * Whether the renderer shows one page or two side by side.
	 */
	public enum SyntheticSpreadMode {
		AUTO("auto"),
		SINGLE("single"),
		DOUBLE("double");

		private final String rendererValue;

		SyntheticSpreadMode(String rendererValue) {
			this.rendererValue = rendererValue;
		}
	}

	/**
	 * AUTO pages through the book; DOCUMENT scrolls one spine item; CONTINUOUS scrolls the whole
	 * book.
	 */
	public enum ScrollMode {
		AUTO("auto"),
		DOCUMENT("scroll-doc"),
		CONTINUOUS("scroll-continuous");

		private final String rendererValue;

		ScrollMode(String rendererValue) {
			this.rendererValue = rendererValue;
		}
	}

	private static final String SEPARATOR = ";";

	private final SyntheticSpreadMode syntheticSpreadMode;
	private final ScrollMode scrollMode;
	private final int fontSize;
	private final int columnGap;

	public ViewerSettings(SyntheticSpreadMode syntheticSpreadMode, ScrollMode scrollMode, int fontSize, int columnGap) {
		this.syntheticSpreadMode = syntheticSpreadMode;
		this.scrollMode = scrollMode;
		this.fontSize = fontSize;
		this.columnGap = columnGap;
	}

	/**
	 * @param typeView "spread;scroll", e.g. "single;auto"
	 * @return the spread part; AUTO when it names no mode
	 */
	public static SyntheticSpreadMode getSyntheticSpreadModeFromString(String typeView) {
		String[] parts = split(typeView);
		for (SyntheticSpreadMode mode : SyntheticSpreadMode.values()) {
			if (parts.length > 0 && mode.name().equalsIgnoreCase(parts[0].trim())) {
				return mode;
			}
		}
		return SyntheticSpreadMode.AUTO;
	}

	/**
	 * @param typeView "spread;scroll", e.g. "auto;document"
	 * @return the scroll part; AUTO when it names no mode
	 */
	public static ScrollMode getScrollModeFromString(String typeView) {
		String[] parts = split(typeView);
		for (ScrollMode mode : ScrollMode.values()) {
			if (parts.length > 1 && mode.name().equalsIgnoreCase(parts[1].trim())) {
				return mode;
			}
		}
		return ScrollMode.AUTO;
	}

	/**
	 * @return the "spread;scroll" string the two get... methods read back
	 */
	public static String getStringFromPageSettings(SyntheticSpreadMode syntheticSpreadMode, ScrollMode scrollMode) {
		return syntheticSpreadMode.name().toLowerCase(Locale.ENGLISH) + SEPARATOR
				+ scrollMode.name().toLowerCase(Locale.ENGLISH);
	}

	private static String[] split(String typeView) {
		return typeView == null ? new String[0] : typeView.split(SEPARATOR);
	}

	public SyntheticSpreadMode getSyntheticSpreadMode() {
		return syntheticSpreadMode;
	}

	public ScrollMode getScrollMode() {
		return scrollMode;
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getColumnGap() {
		return columnGap;
	}

	/**
	 * @return true when one spine item is shown as a scrolled document (not paged)
	 */
	public boolean isScrollViewDoc() {
		return scrollMode == ScrollMode.DOCUMENT;
	}

	/**
	 * @return the settings object the renderer takes
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("syntheticSpread", syntheticSpreadMode.rendererValue);
		object.put("scroll", scrollMode.rendererValue);
		object.put("fontSize", fontSize);
		object.put("columnGap", columnGap);
		return object;
	}
}
