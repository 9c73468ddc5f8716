package com.jallania.reader.util.epub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLUtil {

	/** An opening head tag, with or without attributes (not <header>). */
	private static final Pattern HEAD_START = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

	/**
	 * The html with the given tags inserted right after its opening head tag; the html
	 * unchanged when it has no head.
	 */
	public static String htmlByInjectingIntoHead(String html, String tagsToInject) {
		Matcher m = HEAD_START.matcher(html);
		if (!m.find()) {
			return html;
		}
		return html.substring(0, m.end()) + tagsToInject + html.substring(m.end());
	}
}
