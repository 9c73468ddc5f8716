/*
 * Relays annotation events from page script in a WebView to Java. Each method marked with
 * @JavascriptInterface can be called from page script. Each one passes its arguments unchanged to
 * the matching method of the AnnotationsJSListener given to the constructor. When that listener is
 * null, the call is ignored.
 */
package com.jallania.reader.bookutils.annotations.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class AnnotationsJSController {
	
	public static final String TAG="AnnotationsJSController";
	/**
	 * INTERFACE_NAME is the JavaScript object name this class exposes. Script code refers to the
	 * bridge by this string, so changing it breaks those calls.
	 */
	public static final String INTERFACE_NAME = "AnnotationsController";
    
    Context mContext;
    
    private AnnotationsJSListener listener;
    
    public AnnotationsJSController(Context c, AnnotationsJSListener listener) {
        mContext = c;
        this.listener = listener;
    }
    
    /**
     * The WebView invokes bridge methods on a background thread rather than the UI thread.
     * Listener code that touches views must therefore switch threads itself.
     */
    @JavascriptInterface
    public void addNote(final int category, final String cType, final String data, final boolean isPublic, final String key, final String publicUserName, final String text, final String userText, final String date) {
        if (listener != null)
        	listener.addNote(category, cType, data, isPublic, key, publicUserName, text, userText, date);
    }
    
    @JavascriptInterface
    public void addHighlight(final int category, final String cType, final String data, final String key, final String text, final String date) {
    	if (listener != null)
    		listener.addHighlight(category, cType, data, key, text, date);
    }
    
    @JavascriptInterface
    public void noteClick(String key, long id) {
    	if (listener != null)
    		listener.noteClick(key, id);
    }
    
    @JavascriptInterface
    public void removeAnnotationSync (String key, long id) {
    	if (listener != null) 
    		listener.removeAnnotationSync(key, id);
    }
    
    /**
     * The name is spelled syncHightlight to match AnnotationsJSListener, so both must be renamed
     * together.
     */
    @JavascriptInterface
    public void syncHightlight (final int category, final String cType, final String data, final String key, final String text, final String date, long id) {
    	if (listener != null)
    		listener.syncHightlight(category, cType, data, key, text, date, id);
    }
    
    @JavascriptInterface
    public void syncNote(final int category, final String cType, final String data, final boolean isPublic, final String key, final String publicUserName, final String text, final String userText, final String date, long id) {
    	if (listener != null)
    		listener.syncNote(category, cType, data, isPublic, key, publicUserName, text, userText, date, id);
    }
    
    @JavascriptInterface
    public void highlightClick(String key, long id) {
    	if (listener != null)
    		listener.highlightClick(key, id);
    }
    
}
