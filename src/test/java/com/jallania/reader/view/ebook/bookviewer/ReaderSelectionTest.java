package com.jallania.reader.view.ebook.bookviewer;

import static com.jallania.reader.view.ebook.bookviewer.ReaderOpenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.jallania.reader.R;
import com.jallania.reader.RecordingWebView;
import com.jallania.reader.TestEpub;
import com.jallania.reader.bookutils.annotations.Annotation;
import com.jallania.reader.bookutils.annotations.BookAnnotationsManager;
import com.jallania.reader.bookutils.annotations.webview.AnnotationsJSController;
import com.jallania.standin.DictionaryHandler;
import com.jallania.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ReaderSelectionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The page reports a selection; the reader's popup menu shows over it. */
	private View select(WebViewActivity reader, String text) {
		((TextSelectionSupport) page(reader, "TextSelection")).startSelectionMode(10, 300, 100, 320, 20, text);
		// The selection's coordinates and text come in through the TextSelection object; the popup
		// appears only after the main looper runs.
		idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static List<Annotation> saved() {
		// A new manager for book 12 reads the store each time, so the checks see what was saved
		// rather than what the activity holds.
		return new BookAnnotationsManager(RuntimeEnvironment.getApplication(), 12).getAnnotations();
	}

	@Test
	public void highlightsAndNotesAreAddedSavedListedEditedAndDeleted() throws Exception {
		ActivityController<WebViewActivity> controller = open(new TestEpub());
		WebViewActivity reader = controller.get();
		try {
			paginate(reader, "ch1", 0, 0, 1);
			AnnotationsJSController renderer = (AnnotationsJSController) page(reader, "AnnotationsController");

			select(reader, "bright cold day").findViewById(R.id.highligth).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((RadioGroup) dialog.findViewById(R.id.radio_group_category)).check(R.id.radio_button_category2);
			// The category picked in the dialog becomes the number passed to
			// addHighlightFromUserSelection, and the same number comes back in addHighlight.
			dialog.findViewById(R.id.dialogButtonOK).performClick();
			assertEquals("javascript: jallania.androidAnnotations.addHighlightFromUserSelection(3);", RecordingWebView.last("javascript: jallania"));
			// Nothing is stored until the page reports the created highlight with its CFI, key,
			// text and date.
			renderer.addHighlight(3, "highlight", "epubcfi(/6/2[ch1]!/4/2/1:0)", "k1", "bright cold day", "2020-01-01 10:00:00");

			select(reader, "cold day").findViewById(R.id.annotation).performClick();
			dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.noteUserText)).setText("It's cold");
			dialog.findViewById(R.id.dialogButtonOK).performClick();
			// The note text goes inside a single-quoted script string, so its apostrophe is sent
			// as \'.
			assertEquals("javascript: jallania.androidAnnotations.addNoteFromUserSelection(1, 'It\\'s cold');", RecordingWebView.last("javascript: jallania"));
			renderer.addNote(1, "note", "epubcfi(/6/2[ch1]!/4/2/1:7)", false, "k2", "", "cold day", "It's cold", "2020-01-01 10:01:00");
			// Both reports were stored, one highlight and one note.
			assertEquals(2, saved().size());
			View list = reader.findViewById(R.id.annotation_list);
			TestEpub.idleUntil(() -> find(list, "bright cold day") != null && find(list, "It's cold") != null);

			// a tap on the note in the page opens its dialog: edited
			renderer.noteClick("k2", 0);
			// Tapping note k2 in the page opens its dialog prefilled with the stored text.
			dialog = ShadowDialog.getLatestDialog();
			assertEquals("It's cold", ((EditText) dialog.findViewById(R.id.noteUserText)).getText().toString());
			((EditText) dialog.findViewById(R.id.noteUserText)).setText("Very cold");
			dialog.findViewById(R.id.dialogButtonModify).performClick();
			TestEpub.idleUntil(() -> find(list, "Very cold") != null);
			// The modify call carries the key, the category, the selected text and the new note
			// text.
			assertTrue(RecordingWebView.last("javascript: jallania").startsWith("javascript: jallania.androidAnnotations.modifyNote('k2', 1,'cold day', 'Very cold'"));
			// the highlight: deleted
			renderer.highlightClick("k1", 0);
			// Tapping highlight k1 opens its dialog, and Delete removes it from the page, the list
			// and the store.
			ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonDelete).performClick();
			TestEpub.idleUntil(() -> find(list, "bright cold day") == null);
			assertTrue(RecordingWebView.last("javascript: jallania").startsWith("javascript: jallania.androidAnnotations.deleteHighlight('k1', 3,"));
			assertEquals(1, saved().size());
			assertEquals("Very cold", saved().get(0).getUserText());

			// the listed note opens its place in the book
			((View) find(list, "Very cold").getParent().getParent()).performClick();
			// A listed note opens its chapter at the part of its CFI after "!":
			// epubcfi(/6/2[ch1]!/4/2/1:7) gives "/4/2/1:7", with the slashes escaped in the
			// script.
			assertEquals("javascript:ReadiumSDK.reader.openSpineItemElementCfi(\"ch1\", \"\\/4\\/2\\/1:7\")", RecordingWebView.last("javascript:ReadiumSDK"));
		} finally {
			controller.pause().stop().destroy();
		}
		// closed, the reader no longer shows its annotations every minute
		RecordingWebView.urls.clear();
		// The list was cleared first, so any annotation call in the next simulated minute would
		// come from the ended activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertNull(RecordingWebView.last("javascript: jallania"));
	}

	private Dialog define(WebViewActivity reader, String word) throws Exception {
		// The dialog shown before the click is kept, so the wait ends on the dialog this lookup
		// opens even when earlier ones exist.
		Dialog before = ShadowDialog.getLatestDialog();
		select(reader, word).findViewById(R.id.definition).performClick();
		TestEpub.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void definitionOfASelectedWord() throws Exception {
		StandInServer server = new StandInServer(Files.createTempDirectory("dictionary"));
		server.start();
		// The reader finds the server through the jallania.dictionary.url property, which is
		// cleared in the finally block.
		new DictionaryHandler(Paths.get("stubs/server/data/dictionary.txt")).addTo(server);
		System.setProperty("jallania.dictionary.url", server.url());
		TestEpub.network(ConnectivityManager.TYPE_WIFI);
		ActivityController<WebViewActivity> controller = open(new TestEpub());
		WebViewActivity reader = controller.get();
		try {
			Dialog definition = define(reader, "Bright");
			WebView page = definition.findViewById(R.id.wb_webview);
			// A found word is shown by loading the server's /wiki/ page for the word in lower
			// case; "Bright" becomes /wiki/bright.
			assertEquals(server.url() + "/wiki/bright", shadowOf(page).getLastLoadedUrl());

			AlertDialog message = (AlertDialog) define(reader, "Zzyzx");
			// For "Zzyzx" the lookup ends in an alert with the no-definition message instead of a
			// web page.
			assertEquals(reader.getString(R.string.ims_information_no_definition), shadowOf(message).getMessage());

			TestEpub.network(ConnectivityManager.TYPE_MOBILE); // mobile data is not used for definitions unless allowed
			message = (AlertDialog) define(reader, "cold");
			assertEquals(reader.getString(R.string.ims_warning_no_mobile_data), shadowOf(message).getMessage());
			// With network type -1 the reader asks for an internet connection instead of looking
			// the word up.
			TestEpub.network(-1);
			message = (AlertDialog) define(reader, "cold");
			assertEquals(reader.getString(R.string.ims_warning_internet_required), shadowOf(message).getMessage());
		} finally {
			controller.pause().stop().destroy();
			System.clearProperty("jallania.dictionary.url");
			server.stop();
		}
	}
}
