package com.jallania.reader.bookutils.flexicontent.webinterface;

import android.webkit.JavascriptInterface;

/**
 * The controller should be linked to the webView with the following command :<br />
 * <code>yourWebView.addJavascriptInterface(new FlexiContentJSController(this), FlexiContentJSController.INTERFACE_NAME);</code>
 *
 * @see android.webkit.WebView
 */
public class FlexiContentJSController
{
	/**
	 * Page JavaScript reaches this object under this name, for example
	 * FlexiContentController.addModule(xml).
	 */
	public static final String INTERFACE_NAME = "FlexiContentController";
	public static final String TAG = "FlexiContentJSController";

	/**
	 * May be null, in which case every bridge call is silently ignored.
	 */
	private FlexiContentJSListener listener;

	/**
	 * Construct a new controller to link between a FlexiContent and a WebView using the javascript interface.
	 *
	 * @param listener
	 * 		The listener to notify when an action is received.
	 */
	public FlexiContentJSController(final FlexiContentJSListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Only methods carrying this annotation are callable from the page. WebView runs them on a
	 * background thread, so listeners must post to the UI thread before touching views.
	 */
	@JavascriptInterface
	public void updateMenu(final String xml)
	{
		if (listener != null)
		{
			listener.updateMenu(xml);
		}
	}

	@JavascriptInterface
	public void addModule(final String xml)
	{
		if (listener != null)
		{
			listener.addModule(xml);
		}
	}

	@JavascriptInterface
	public void removeModule(final int id)
	{
		if (listener != null)
		{
			listener.removeModule(id);
		}
	}

	@JavascriptInterface
	public void launchAction(final String action, final String data)
	{
		if (listener != null)
		{
			listener.launchAction(action, data);
		}
	}
}
