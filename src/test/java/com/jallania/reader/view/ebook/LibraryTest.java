/*
 * Drives the main activity's library list over EPUB and metadata files written into the library
 * folder. The tests cover the sample book on first start, sorting and filtering, the broadcast
 * poll, the details dialog with its delete and open actions, and a book that cannot be opened.
 * addBook writes a TestEpub together with a matching XML metadata file. titles reads the second
 * cell of each visible row, so a filter shows up as hidden rows. After each click the tests idle
 * the main looper so that posted work has run before anything is checked.
 */
package com.jallania.reader.view.ebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jallania.reader.MainActivity2;
import com.jallania.reader.R;
import com.jallania.reader.TestEpub;
import com.jallania.reader.service.CoverDownloadService;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.view.ebook.bookviewer.ContainerHolder;
import com.jallania.reader.view.ebook.bookviewer.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File library = new File(EpubManager.getEpubPath(app));

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity2 start() {
		MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
		idle();
		return activity;
	}

	private static List<String> titles(MainActivity2 activity) {
		TableLayout table = (TableLayout) activity.findViewById(R.id.table_books);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			// Rows removed by the filter stay in the table but are not visible, so only visible
			// rows are counted.
			if (row.getVisibility() == View.VISIBLE)
				titles.add(((TextView) row.getChildAt(1)).getText().toString());
		}
		return titles;
	}

	private void addBook(String id, String title, String dateAdded) throws Exception {
		TestEpub epub = new TestEpub();
		// Each book gets its own unique identifier inside the EPUB.
		epub.id = "urn:" + id;
		epub.title = title;
		epub.write(new File(library, id + ".epub"));
		try (FileWriter meta = new FileWriter(new File(library, id + ".xml"))) {
			// The metadata has an empty modification date and the given date added, which the date
			// sort orders by. The publisher comes only from this file.
			meta.write("<book_meta><title>" + title + "</title><cover_url></cover_url><id>" + id
					+ "</id><dateModified></dateModified><dateAdded>" + dateAdded + "</dateAdded><publisher>Lib Press</publisher></book_meta>");
		}
	}

	@Test
	public void firstStartExtractsTheSampleKeepsItsCoverAndDropsItForOtherBooks() throws Exception {
		TestEpub.network(ConnectivityManager.TYPE_WIFI);
		MainActivity2 activity = start();
		assertEquals(List.of("Welcome to the Reader"), titles(activity));
		// On first start the sample is copied into the library under the id copy_sample_0.
		assertTrue(new File(library, "copy_sample_0.epub").exists());
		// the host runs the cover services the library starts: the cover is extracted once and stays
		for (int runs = 0; shadowOf(app).peekNextStartedService() != null; runs++) {
			Intent intent = shadowOf(app).getNextStartedService();
			assertTrue("the library does not settle", runs < 5);
			if (intent.getComponent().getClassName().equals(CoverDownloadService.class.getName())) {
				TestEpub.runService(intent);
			}
		}
		// Exactly one download-finished broadcast shows that the cover was produced once and not
		// again on later runs.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> "com.jallania.reader.downloadfinish".equals(intent.getAction())).count());
		assertTrue(new File(library, "copy_sample_0.png").exists());

		addBook("copy_a", "Apple", "2024-02-01 10:00:00");
		// Sorting lists the folder again; once another book exists, the sample book is removed
		// from the library.
		activity.findViewById(R.id.btn_sort_book_dateadded).performClick();
		idle();
		assertEquals(List.of("Apple"), titles(activity));
		assertFalse(new File(library, "copy_sample_0.epub").exists());
	}

	@Test
	public void sortAndFilterChangeTheRows() throws Exception {
		addBook("copy_b", "Banana", "2024-01-01 10:00:00");
		addBook("copy_a", "Apple", "2024-02-01 10:00:00");
		addBook("copy_c", "Cherry", "2023-01-01 10:00:00");
		addBook("copy_d", "Apple", "2024-03-01 10:00:00");
		MainActivity2 activity = start();
		// The list starts ordered by date added, newest first, so the later Apple comes before the
		// earlier one.
		assertEquals(List.of("Apple", "Apple", "Banana", "Cherry"), titles(activity));

		activity.findViewById(R.id.btn_sort_book_title).performClick();
		idle();
		// The title sort gives reverse alphabetical order here.
		assertEquals(List.of("Cherry", "Banana", "Apple", "Apple"), titles(activity));

		activity.findViewById(R.id.btn_sort_book_dateadded).performClick();
		idle();
		// Clicking the date-added sort now gives oldest first, which is the reverse of the start
		// order, and the button shows the ▼ marker.
		assertEquals(List.of("Cherry", "Banana", "Apple", "Apple"), titles(activity));
		assertTrue(((TextView) activity.findViewById(R.id.btn_sort_book_dateadded)).getText().toString().startsWith("▼"));

		((EditText) activity.findViewById(R.id.search_books)).setText("an");
		// The filter applies as soon as the text changes, without idling. Only Banana contains an.
		assertEquals(List.of("Banana"), titles(activity));
	}

	@Test
	public void aPollDoesNotRebuildForABookWithoutMetadata() throws Exception {
		// A book with no XML metadata file next to it.
		new TestEpub().write(new File(library, "copy_n.epub"));
		MainActivity2 activity = start();
		View table = activity.findViewById(R.id.table_books);
		// This broadcast triggers the poll. Getting the same table view back afterwards shows that
		// the list was not rebuilt.
		app.sendBroadcast(new Intent("com.jallania.reader.bookaccountlist"));
		idle();
		assertSame(table, activity.findViewById(R.id.table_books));
	}

	@Test
	public void detailsDialogShowsTheBookDeletesOnlyItAfterAskingAndOpens() throws Exception {
		addBook("copy_a", "Alpha", "2024-02-01 10:00:00");
		addBook("copy_b", "Beta", "2024-01-01 10:00:00");
		addBook("copy_b1", "Gamma", "2024-01-01 10:00:00");
		MainActivity2 activity = start();
		TableLayout table = (TableLayout) activity.findViewById(R.id.table_books);

		// Row 1 is Beta, as the removal of copy_b below shows. The author and rights come from the
		// EPUB and the publisher from the XML.
		table.getChildAt(1).performClick();
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Ann Author", ((TextView) details.findViewById(R.id.authors_details)).getText().toString());
		assertEquals("Test Rights", ((TextView) details.findViewById(R.id.copyright_details)).getText().toString());
		assertEquals("Lib Press", ((TextView) details.findViewById(R.id.publisher_detail)).getText().toString());
		details.findViewById(R.id.delete_book).performClick();
		// Delete first asks for confirmation, and the file stays until the positive button is
		// clicked.
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(new File(library, "copy_b.epub").exists());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(library, "copy_b.epub").exists());
		// Only copy_b's files go; copy_b1, whose name starts with copy_b, stays in the list.
		assertFalse(new File(library, "copy_b.xml").exists());
		assertEquals(List.of("Alpha", "Gamma"), titles(activity));
		// the filter no longer knows the deleted book's row
		EditText search = (EditText) activity.findViewById(R.id.search_books);
		search.setText("Beta");
		assertEquals(List.of(), titles(activity));
		search.setText("");

		// The table is looked up again in case the delete replaced the view.
		table = (TableLayout) activity.findViewById(R.id.table_books);
		table.getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.open_book).performClick();
		TestEpub.idleUntil(() -> IMSManager.dialogs.isEmpty()); // the wait dialog closes once the reader starts
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		// The reader is started with FLAG_ACTIVITY_NEW_TASK as its only flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags());
		// The opened container is handed over through ContainerHolder by an id carried in the
		// intent, not in the intent itself.
		assertEquals("Alpha", ContainerHolder.getInstance().get(open.getLongExtra("container_id", 0)).getDefaultPackage().getTitle());
	}

	@Test
	public void aBookThatDoesNotOpenShowsTheErrorAndClosesTheWait() throws Exception {
		addBook("copy_x", "Broken", "2024-01-01 10:00:00");
		// The EPUB is replaced by plain text while its metadata stays valid, so the row is listed
		// but opening it fails.
		Files.write(new File(library, "copy_x.epub").toPath(), "no zip".getBytes("UTF-8"));
		MainActivity2 activity = start();
		((TableRow) ((TableLayout) activity.findViewById(R.id.table_books)).getChildAt(0)).getChildAt(3).performClick();
		// Right after the click, the newest alert dialog is the wait dialog.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		// Once another dialog appears, the wait dialog must be closed and the new dialog must show
		// the invalid-EPUB error.
		TestEpub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != wait);
		assertFalse(wait.isShowing());
		assertEquals(app.getString(R.string.ims_error_epubwrong), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
