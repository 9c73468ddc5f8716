package com.bossturban.webviewmarker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextSelectionSupportTest {

	@Test
	public void pageReportsBecomeListenerCallsAndTouchesReachTheDetector() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebView webView = new WebView(activity);
		final List<String> calls = new ArrayList<String>();
		TextSelectionSupport support = TextSelectionSupport.support(activity, webView);
		support.setGDetector(new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				calls.add("down");
				return true;
			}
		}));
		support.setSelectionListener(new TextSelectionSupport.SelectionListener() {
			public void startSelection() { calls.add("start"); }
			public void selectionChanged(String text, boolean changeSelection) { calls.add(text + " " + changeSelection); }
			public void endSelection() { calls.add("end"); }
			public void viewHaveScroll() { calls.add("scroll"); }
		});

		TextSelectionSupport page = (TextSelectionSupport) shadowOf(webView).getJavascriptInterface("TextSelection");
		page.startSelectionMode(10, 20, 110, 40, 18, "bright");
		float scale = support.getScale();
		assertEquals(new Rect(Math.round(10 * scale), Math.round(20 * scale), Math.round(110 * scale), Math.round(40 * scale)), support.getSelectionBounds());
		assertEquals(18, support.getLineHeight());
		page.endSelectionMode();
		long now = SystemClock.uptimeMillis();
		webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(List.of("start", "bright true", "end", "down"), calls);
	}
}
