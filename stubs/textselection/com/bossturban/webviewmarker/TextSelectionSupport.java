// Stand-in for the text-selection library the reader uses on its WebView (not served by any
// package registry). Only the members the app calls are here, plus the JavaScript interface
// ("TextSelection") through which the page script reports the reader's text selection.
package com.bossturban.webviewmarker;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Text selection on a WebView. The page script calls the "TextSelection" interface:
 * {@code startSelectionMode(left, top, right, bottom, lineHeight, text)} when a selection is made
 * or changed (bounds in page pixels from the top of the document), {@code endSelectionMode()}
 * when it is gone. The listener hears of these on the UI thread. The WebView's touches go to the
 * gesture detector given to setGDetector.
 */
public class TextSelectionSupport implements View.OnTouchListener {

	public interface SelectionListener {
		void startSelection();

		/** @param changeSelection true when the selected text itself changed */
		void selectionChanged(String text, boolean changeSelection);

		void endSelection();

		/** The WebView scrolled while text was selected. */
		void viewHaveScroll();
	}

	private final Activity activity;
	private final WebView webView;
	private GestureDetector gDetector;
	private SelectionListener listener;
	private boolean inSelectionMode = false;
	private String selectedText;
	/** In the WebView's content pixels (page pixels times the scale). */
	private final Rect selectionBounds = new Rect();
	/** In page pixels. */
	private int lineHeight;
	private float scale;

	private TextSelectionSupport(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
		this.scale = activity.getResources().getDisplayMetrics().density;
	}

	public static TextSelectionSupport support(Activity activity, WebView webView) {
		final TextSelectionSupport support = new TextSelectionSupport(activity, webView);
		webView.addJavascriptInterface(support, "TextSelection");
		webView.setOnTouchListener(support);
		if (Build.VERSION.SDK_INT >= 23) {
			webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					if (support.inSelectionMode && support.listener != null) {
						support.listener.viewHaveScroll();
					}
				}
			});
		}
		return support;
	}

	public void setGDetector(GestureDetector gDetector) {
		this.gDetector = gDetector;
	}

	public void setSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}

	/** The touch goes to the gesture detector and then on to the WebView. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (gDetector != null) {
			gDetector.onTouchEvent(event);
		}
		return false;
	}

	public Rect getSelectionBounds() {
		return new Rect(selectionBounds);
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public float getScale() {
		return scale;
	}

	public void onScaleChanged(float oldScale, float newScale) {
		float factor = newScale / scale;
		selectionBounds.set(Math.round(selectionBounds.left * factor), Math.round(selectionBounds.top * factor),
				Math.round(selectionBounds.right * factor), Math.round(selectionBounds.bottom * factor));
		scale = newScale;
	}

	/** Page report: text is selected (or the selection changed). */
	@JavascriptInterface
	public void startSelectionMode(final int left, final int top, final int right, final int bottom,
			final int lineHeight, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean starting = !inSelectionMode;
				boolean changed = text != null && !text.equals(selectedText);
				inSelectionMode = true;
				selectedText = text;
				selectionBounds.set(Math.round(left * scale), Math.round(top * scale),
						Math.round(right * scale), Math.round(bottom * scale));
				TextSelectionSupport.this.lineHeight = lineHeight;
				if (listener != null) {
					if (starting) {
						listener.startSelection();
					}
					listener.selectionChanged(text, changed);
				}
			}
		});
	}

	/** Ends selection mode, from the app or as a page report that the selection is gone. */
	@JavascriptInterface
	public void endSelectionMode() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!inSelectionMode) {
					return;
				}
				inSelectionMode = false;
				selectedText = null;
				selectionBounds.setEmpty();
				if (listener != null) {
					listener.endSelection();
				}
			}
		});
	}
}
