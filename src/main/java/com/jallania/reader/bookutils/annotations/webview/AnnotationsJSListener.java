/*
 * Declares the callbacks that AnnotationsJSController forwards from page script, one per bridge
 * method with identical parameters. The sync variants also carry a numeric id alongside the key,
 * and the two click callbacks take only a key and an id.
 */
package com.jallania.reader.bookutils.annotations.webview;

public interface AnnotationsJSListener {
	
	public void addNote(final int category, final String cType, final String data, final boolean isPublic, final String key, final String publicUserName, final String text, final String userText, final String date);
	
	public void addHighlight(final int category, final String cType, final String data, final String key, final String text, final String date);
	
	public void noteClick(String key, long id);
	
	public void removeAnnotationSync (String key, long id);
	
	public void syncHightlight (final int category, final String cType, final String data, final String key, final String text, final String date, long id);
	
	public void syncNote(final int category, final String cType, final String data, final boolean isPublic, final String key, final String publicUserName, final String text, final String userText, final String date, long id);
	
	public void highlightClick (String key, long id);

}
