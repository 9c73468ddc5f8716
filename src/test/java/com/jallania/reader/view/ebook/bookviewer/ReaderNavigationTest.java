/*
 * Robolectric tests that drive the reader activity over a sample book and check which
 * ReadiumSDK.reader calls reach the page for page buttons, swipes, history, table of contents, the
 * settings dialog and the media overlay menu. RecordingWebView keeps the loaded URLs in a static
 * list, so each assertion reads the newest recorded call, and the list is cleared before steps
 * that must send nothing. Each test ends the activity in a finally block and then opens the same
 * book again, to check what was kept between sessions: the reading position, the settings and
 * whether the hints were already shown.
 */
package com.jallania.reader.view.ebook.bookviewer;

import static com.jallania.reader.view.ebook.bookviewer.ReaderOpenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jallania.reader.R;
import com.jallania.reader.RecordingWebView;
import com.jallania.reader.TestEpub;
import com.jallania.showcaselibrary.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ReaderNavigationTest {
	/**
	 * Prefix of every renderer call asserted here; last() uses it to skip other scripts the reader
	 * loads.
	 */
	private static final String CALL = "javascript:ReadiumSDK.reader.";

	/**
	 * Newest recorded URL starting with CALL; null when none was recorded since the last clear.
	 */
	private static String last() {
		return RecordingWebView.last(CALL);
	}

	/**
	 * Tells the web view's client that the reader page finished loading, which makes the activity
	 * send its opening call to the renderer; the reopen checks read that call.
	 */
	private static void startPage(WebViewActivity reader) {
		WebView webView = reader.findViewById(R.id.webview);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, READER);
	}

	/** A fling of the finger over the view from x to x + dx, y to y + dy, in ms milliseconds. */
	private static void swipe(View view, float x, float dx, float dy, int ms) {
		// All three events share the down time t and are stamped t, t + ms/2 and t + ms, so ms
		// sets the speed; y starts at 300. For example, swipe(view, 400, -300, 0, 40) moves from x
		// 400 to x 100 in 40 ms, a fast right-to-left fling.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, x + dx / 2, 300 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x + dx, 300 + dy, 0));
	}

	@Test
	public void pagesButtonsSwipesHistoryTocAndSavedPosition() throws Exception {
		ActivityController<WebViewActivity> controller = open(new TestEpub());
		WebViewActivity reader = controller.get();
		try {
			startPage(reader);
			// Reports page index 1 of 4 in chapter ch1; in document scrolling this shows as 50%,
			// because page 2 of 4 is half the chapter.
			paginate(reader, "ch1", 0, 1, 4);
			String info = ((TextView) reader.findViewById(R.id.page_info)).getText().toString();
			assertTrue(info, info.startsWith("50% - ")); // a reflowable book scrolls by chapter at first
			// The position is stored per book under book_actual_page_12 and must already name ch1
			// after that first report.
			SharedPreferences prefs = reader.getSharedPreferences("JallaniaReader", 0);
			assertTrue(prefs.getString("book_actual_page_12", ""), prefs.getString("book_actual_page_12", "").contains("\"ch1\""));

			// Cleared so that a left click that sends nothing leaves last() null instead of
			// returning an older call.
			RecordingWebView.urls.clear();
			reader.findViewById(R.id.left_page).performClick();
			assertNull(last()); // nothing before the first chapter
			// While scrolling by document, the right button loads the next chapter from its first
			// page instead of turning a page.
			reader.findViewById(R.id.right_page).performClick();
			assertEquals(CALL + "openSpineItemPage(\"ch2\", 0)", last());
			// Neither of the next two swipes may navigate: 300 px in 400 ms is too slow, and 300
			// px down with 20 px aside is not horizontal.
			RecordingWebView.urls.clear();
			swipe(reader.findViewById(R.id.webview), 400, -300, 0, 400); // too slow
			swipe(reader.findViewById(R.id.webview), 200, -20, 300, 40); // down, not aside
			assertNull(last());
			swipe(reader.findViewById(R.id.webview), 400, -300, 0, 40); // right to left: on
			assertEquals(CALL + "openSpineItemPage(\"ch2\", 0)", last());
			paginate(reader, "ch2", 1, 0, 3);
			// A fast left-to-right fling goes the other way, to the previous chapter's start.
			swipe(reader.findViewById(R.id.webview), 100, 300, 0, 40);
			assertEquals(CALL + "openSpineItemPage(\"ch1\", 0)", last());

			// History goes back to ch1 at page index 1, the spot from the first report, not to the
			// chapter start where the swipe landed.
			reader.findViewById(R.id.historyBack).performClick();
			assertEquals(CALL + "openSpineItemPage(\"ch1\", 1)", last());
			paginate(reader, "ch1", 0, 1, 4); // the page history asked for
			reader.findViewById(R.id.historyForward).performClick();
			assertEquals(CALL + "openSpineItemPage(\"ch2\", 0)", last());

			// A table of contents entry opens its href, with the navigation document's href as the
			// second argument.
			find(reader.findViewById(R.id.toc_list), "Chapter Two").performClick();
			assertEquals(CALL + "openContentUrl(\"chapter2.xhtml\", \"nav.xhtml\")", last());
			paginate(reader, "ch2", 1, 0, 3);
		} finally {
			// Runs even when an assertion fails, so the activity always ends before the book is
			// opened again.
			controller.pause().stop().destroy();
		}
		// opened again, the book starts where it was left
		controller = open(new TestEpub());
		try {
			startPage(controller.get());
			// The reopened book's opening call asks for ch2, the last chapter paginated before
			// closing.
			assertTrue(last(), last().contains("\"openPageRequest\":{\"idref\":\"ch2\""));
		} finally {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void settingsDialogStoresAndSendsItsSettings() throws Exception {
		ActivityController<WebViewActivity> controller = open(new TestEpub());
		WebViewActivity reader = controller.get();
		try {
			reader.findViewById(R.id.showSetting).performClick();
			// Runs the pending fragment transaction so the dialog can be found by its "dialog"
			// tag.
			idle();
			View dialog = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
			// This reflowable book starts in document scrolling.
			assertEquals(R.id.scrollDocument, ((RadioGroup) dialog.findViewById(R.id.scrollSettings)).getCheckedRadioButtonId());
			((RadioGroup) dialog.findViewById(R.id.spreadSettings)).check(R.id.spreadSingle);
			((RadioGroup) dialog.findViewById(R.id.scrollSettings)).check(R.id.scrollAuto);
			((EditText) dialog.findViewById(R.id.fontSize)).setText("120");
			dialog.findViewById(R.id.ok).performClick();
			// The settings are stored per book as "spread;scroll", the same format that
			// ViewerSettings parses.
			assertEquals("single;auto", reader.getSharedPreferences("JallaniaReader", 0).getString("type_view_12", null));
			// One updateSettings call carries all four values; columnGap stays at 20 because the
			// dialog did not change it.
			assertEquals(CALL + "updateSettings({\"syntheticSpread\":\"single\",\"scroll\":\"auto\",\"fontSize\":120,\"columnGap\":20})", last());

			paginate(reader, "ch1", 0, 1, 4); // paged now
			// With scroll set to auto the book is paged, so the same report now reads as a page
			// count.
			assertTrue(((TextView) reader.findViewById(R.id.page_info)).getText().toString().startsWith("Page 2 of 4"));
			reader.findViewById(R.id.right_page).performClick();
			// In paged mode the right button turns a page instead of loading the next chapter.
			assertEquals(CALL + "openPageRight()", last());
		} finally {
			controller.pause().stop().destroy();
		}
		controller = open(new TestEpub());
		try {
			startPage(controller.get());
			// The reopened book's opening call carries the stored spread and scroll modes.
			assertTrue(last(), last().contains("\"settings\":{\"syntheticSpread\":\"single\",\"scroll\":\"auto\""));
		} finally {
			controller.pause().stop().destroy();
		}
	}

	/** The reader's menu as the action bar has it (made again after each invalidateOptionsMenu). */
	private static Menu menu(WebViewActivity reader) {
		// A new RoboMenu each time, because item visibility is only decided while
		// onCreateOptionsMenu runs.
		Menu menu = new RoboMenu(reader);
		reader.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void mediaOverlayItemsReachTheRendererAndHintsShowOnce() throws Exception {
		ActivityController<WebViewActivity> controller = open(new TestEpub());
		WebViewActivity reader = controller.get();
		try {
			Menu menu = menu(reader);
			// No play item until the page reports that the book has a media overlay.
			assertFalse(menu.findItem(R.id.mo_play).isVisible());
			// The test calls the object reached under the name LauncherUI the way the page's
			// script would.
			WebViewActivity.EpubInterface launcher = (WebViewActivity.EpubInterface) page(reader, "LauncherUI");
			launcher.onIsMediaOverlayAvailable("true");
			// Runs pending main-looper work so that the next menu build reflects the report.
			idle();
			menu = menu(reader);
			assertTrue(menu.findItem(R.id.mo_next).isVisible() && menu.findItem(R.id.mo_play).isVisible() && !menu.findItem(R.id.mo_pause).isVisible());
			shadowOf(reader).clickMenuItem(R.id.mo_play);
			assertEquals(CALL + "toggleMediaOverlay()", last());
			// A playing status swaps the play item for pause; next and previous send their own
			// calls.
			launcher.onMediaOverlayStatusChanged("{\"isPlaying\":true}");
			idle();
			menu = menu(reader);
			assertTrue(menu.findItem(R.id.mo_pause).isVisible() && !menu.findItem(R.id.mo_play).isVisible());
			shadowOf(reader).clickMenuItem(R.id.mo_next);
			assertEquals(CALL + "nextMediaOverlay()", last());
			shadowOf(reader).clickMenuItem(R.id.mo_previous);
			assertEquals(CALL + "previousMediaOverlay()", last());

			FrameLayout content = reader.findViewById(android.R.id.content);
			// Hints are ShowcaseViews added as the content frame's last child; the first one's
			// button replaces it with the second.
			ShowcaseView hint = (ShowcaseView) content.getChildAt(content.getChildCount() - 1);
			assertEquals("Table of contents", ((TextView) hint.findViewById(R.id.showcase_title_text)).getText().toString());
			hint.findViewById(R.id.showcase_button).performClick();
			idle();
			hint = (ShowcaseView) content.getChildAt(content.getChildCount() - 1);
			assertEquals("Notes and search", ((TextView) hint.findViewById(R.id.showcase_title_text)).getText().toString());
			hint.findViewById(R.id.showcase_button).performClick();
			idle();
		} finally {
			controller.pause().stop().destroy();
		}
		controller = open(new TestEpub());
		try {
			FrameLayout content = controller.get().findViewById(android.R.id.content);
			// After both hints were dismissed, the content frame holds only the reader's own view
			// on the next open.
			assertEquals(1, content.getChildCount()); // no hint the second time
		} finally {
			controller.pause().stop().destroy();
		}
	}
}
