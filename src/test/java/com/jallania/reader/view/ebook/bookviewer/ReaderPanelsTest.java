/*
 * Robolectric tests of the reader's two side panels: the search drawer, which reads a SQLite index
 * packed in the book, and the flexicontent panel, which the page fills through
 * FlexiContentJSController. The search test builds the index in the cache directory and adds its
 * bytes to the sample book as OEBPS/index.sqlite before opening it; a second test opens a book
 * without that file. The flexicontent test plays the page's part by calling the controller
 * directly, then checks the order of panel children through their tags and the calls each button
 * sends.
 */
package com.jallania.reader.view.ebook.bookviewer;

import static com.jallania.reader.view.ebook.bookviewer.ReaderOpenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.jallania.reader.R;
import com.jallania.reader.RecordingWebView;
import com.jallania.reader.TestEpub;
import com.jallania.reader.bookutils.flexicontent.webinterface.FlexiContentJSController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ReaderPanelsTest {
	private static final String CALL = "javascript:ReadiumSDK.reader.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void searchListsResultsFromTheBookIndexAndOpensOne() throws Exception {
		File file = new File(app.getCacheDir(), "index.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Column names the reader reads results from: title and text are listed, and url is opened
		// when a result is tapped.
		db.execSQL("CREATE TABLE toc (Id INTEGER, text TEXT, url TEXT, title TEXT)");
		// Only the first row contains "bright", so the capitalised query must list Chapter One and
		// not Chapter Two.
		db.execSQL("INSERT INTO toc VALUES (1, 'It was a bright cold day in April.', 'chapter1.xhtml', 'Chapter One'), (2, 'The clocks were striking thirteen.', 'chapter2.xhtml', 'Chapter Two')");
		// Closed before its bytes are read, so the copied file holds both rows.
		db.close();
		TestEpub book = new TestEpub();
		book.extra.put("OEBPS/index.sqlite", Files.readAllBytes(file.toPath()));
		ActivityController<WebViewActivity> controller = open(book);
		WebViewActivity reader = controller.get();
		try {
			View list = reader.findViewById(R.id.right_drawer_list);
			((EditText) reader.findViewById(R.id.searchText)).setText("Bright");
			reader.findViewById(R.id.searchBtn).performClick();
			// Results arrive after background work, so the looper is run until the first title
			// shows.
			TestEpub.idleUntil(() -> find(list, "Chapter One") != null);
			assertNull(find(list, "Chapter Two"));
			((View) find(list, "It was a bright cold day in April.").getParent()).performClick();
			// A search result opens its url with an empty second argument, unlike a table of
			// contents entry, which passes the navigation document.
			assertEquals(CALL + "openContentUrl(\"chapter1.xhtml\", \"\")", RecordingWebView.last(CALL));

			// the page opens: its matches are found, with buttons to step through them
			paginate(reader, "ch1", 0, 0, 1);
			// After the opened page reports its pagination, the search menu holds three children,
			// the stepping buttons the comment above describes.
			assertEquals(3, ((ViewGroup) reader.findViewById(R.id.searchMenu)).getChildCount());
			assertNotNull(reader.findViewById(R.id.searchBtn)); // the search field stays in the drawer
		} finally {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void searchInABookWithoutIndexSaysSo() throws Exception {
		ActivityController<WebViewActivity> controller = open(new TestEpub());
		WebViewActivity reader = controller.get();
		try {
			((EditText) reader.findViewById(R.id.searchText)).setText("bright");
			reader.findViewById(R.id.searchBtn).performClick();
			// Without an index file the drawer lists the no_index_file message in place of
			// results.
			TestEpub.idleUntil(() -> find(reader.findViewById(R.id.right_drawer_list), reader.getString(R.string.no_index_file)) != null);
			assertTrue(reader.findViewById(R.id.searchBtn).isEnabled()); // ready for another search
		} finally {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Module XML with the given id, a label "M" plus the id, and one action; for example,
	 * button(2, "idref", "ch2") makes a button labelled M2 that opens spine item ch2.
	 */
	private static String button(int id, String type, String value) {
		return "<button id=\"" + id + "\"><design><text>M" + id + "</text></design><action type=\"" + type + "\"><value>" + value + "</value></action></button>";
	}

	/**
	 * Child tags joined by spaces; a child without a tag shows as "null", such as the panel's
	 * message view.
	 */
	private static String tags(ViewGroup panel) {
		String tags = "";
		for (int i = 0; i < panel.getChildCount(); i++)
			tags += panel.getChildAt(i).getTag() + " ";
		return tags.trim();
	}

	@Test
	public void flexicontentModulesAreAddedInIdOrderRemovedAndRun() throws Exception {
		TestEpub book = new TestEpub();
		// A navigation document marked with data-change-nav="flexicontent", holding a nested table
		// of contents and a landmarks list, so that a nav action has a second list to switch to.
		book.extra.put("OEBPS/nav.xhtml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
				+ "<head><title>Contents</title></head><body data-change-nav=\"flexicontent\"><nav epub:type=\"toc\"><h1>Contents</h1><ol><li><a href=\"chapter1.xhtml\">Chapter One</a></li>"
				+ "<li><span>Part Two</span><ol><li><a href=\"chapter2.xhtml\">Chapter Two</a></li></ol></li></ol></nav>"
				+ "<nav epub:type=\"landmarks\"><h1>Guide</h1><ol><li><a href=\"chapter2.xhtml\">Start reading</a></li></ol></nav></body></html>").getBytes(StandardCharsets.UTF_8));
		ActivityController<WebViewActivity> controller = open(book);
		WebViewActivity reader = controller.get();
		try {
			ViewGroup panel = reader.findViewById(R.id.flexiContentView);
			FlexiContentJSController page = (FlexiContentJSController) page(reader, "FlexiContentController");
			// Added as 2 and then 1, the modules are still placed by id, and the message view
			// stays last.
			page.addModule(button(2, "idref", "ch2"));
			page.addModule(button(1, "url", "http://127.0.0.1:9/extra.html"));
			assertEquals("1 2 null", tags(panel)); // before the "no extra content" message
			// Child 1 is module 2, whose idref action opens ch2 at page index 0.
			panel.getChildAt(1).performClick();
			assertEquals(CALL + "openSpineItemPage(\"ch2\", 0)", RecordingWebView.last(CALL));
			// Module 1's url action opens a dialog whose web view loads that url.
			panel.getChildAt(0).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("http://127.0.0.1:9/extra.html", shadowOf((WebView) dialog.findViewById(R.id.wb_webview)).getLastLoadedUrl());
			// Removal is by module id, not by position.
			page.removeModule(1);
			assertEquals("2 null", tags(panel));

			// A whole menu document replaces the panel's modules; they are again ordered by id,
			// and the message view is gone.
			page.updateMenu("<flexicontent version=\"1\"><head><external>none</external></head><modules>" + button(4, "nav", "epub:type;landmarks")
					+ button(3, "code", "go('x')") + "</modules></flexicontent>");
			// The update lands after background work, so the looper is run until the tags read "3
			// 4".
			TestEpub.idleUntil(() -> tags(panel).equals("3 4"));
			panel.getChildAt(0).performClick();
			// A code action hands its value to the page's receiver as a single-quoted string, with
			// the value's own quotes escaped.
			assertEquals("javascript:publiscript.flexiContentCodeReceiver('go(\\'x\\')')", RecordingWebView.last("javascript:publiscript"));
			View toc = reader.findViewById(R.id.toc_list);
			// The nav action with value "epub:type;landmarks" swaps the list shown: the landmark
			// entry appears and the table of contents entries are hidden.
			assertEquals(View.GONE, ((View) find(toc, "Start reading").getParent()).getVisibility());
			panel.getChildAt(1).performClick();
			assertEquals(View.VISIBLE, ((View) find(toc, "Start reading").getParent()).getVisibility());
			assertEquals(View.GONE, ((View) find(toc, "Chapter One").getParent()).getVisibility());
			// The controller's launchAction runs an action directly, with no button in the panel.
			page.launchAction("idref", "ch1");
			assertEquals(CALL + "openSpineItemPage(\"ch1\", 0)", RecordingWebView.last(CALL));
		} finally {
			controller.pause().stop().destroy();
		}
	}
}
