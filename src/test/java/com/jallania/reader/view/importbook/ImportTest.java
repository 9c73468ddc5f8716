/*
 * Robolectric tests for importing books into the library. They cover copying EPUBs found on the
 * device, downloading from a provider served over HTTP with or without a login, a provider address
 * that gives no list, and the mobile-data check before a download. Every test shares a library
 * folder named by EpubManager.getEpubPath and a fresh temporary provider folder, which a
 * StandInServer serves from setUp until tearDown. The helpers chain: connect or deviceImport
 * clicks a button on ImportMainActivity, and nextStartedActivity takes the intent it started so
 * the test can build the next screen from it.
 */
package com.jallania.reader.view.importbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallania.reader.MainActivity2;
import com.jallania.reader.R;
import com.jallania.reader.TestEpub;
import com.jallania.reader.bookutils.importation.ImportInfo;
import com.jallania.reader.service.BookDownloadServiceExternal;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.standin.SimpleEpubListProvider;
import com.jallania.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * The library is the folder where the app keeps its own copies; the tests read the copies and
	 * their .xml metadata from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final File library = new File(EpubManager.getEpubPath(app));
	private File providerBooks;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// The folder is created first so that inLibrary can write copies into it before any screen
		// has run.
		library.mkdirs();
		// A new temporary folder per test means a provider lists only the books written by that
		// test.
		providerBooks = Files.createTempDirectory("provider").toFile();
		server = new StandInServer(providerBooks.toPath());
		server.start();
		// Wi-Fi by default keeps downloads clear of the mobile-data check, which only the
		// mobile-data test switches on.
		TestEpub.network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		// This runs only the main-looper tasks that are due now. It does not wait for background
		// work, so results from threads go through TestEpub.idleUntil or waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The file is written as a TestEpub carrying the given identifier, title and modification
	 * date, and the path returned by write is passed on.
	 */
	private static File book(File file, String id, String title, String modified) throws Exception {
		TestEpub epub = new TestEpub();
		epub.id = id;
		epub.title = title;
		epub.modified = modified;
		return epub.write(file);
	}

	private File inLibrary(String id, String modified) throws Exception {
		// The file name comes from EpubManager.getCopyId. As the assertions below show,
		// "urn:uuid:found-1" becomes "copy_urnuuidfound-1", so the file is
		// "copy_urnuuidfound-1.epub".
		return book(new File(library, EpubManager.getCopyId(id) + ".epub"), id, "Library copy", modified);
	}

	private Intent nextStartedActivity() throws InterruptedException {
		// The activity starts only after background work, so this waits with a peek, which leaves
		// the intent queued. getNextStartedActivity then removes it, so a later call sees only
		// activities started after this one.
		TestEpub.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** The device search as started from the import screen, once its list is built. */
	private ImportActivity deviceImport(ImportMainActivity main) throws InterruptedException {
		main.findViewById(R.id.localimport_button).performClick();
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, nextStartedActivity()).setup().get();
		// The device search counts as done, with its list filled, once every IMSManager wait
		// dialog has closed.
		TestEpub.idleUntil(() -> IMSManager.dialogs.isEmpty());
		return activity;
	}

	private ImportMainActivity connect(String path) {
		ImportMainActivity main = Robolectric.buildActivity(ImportMainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.urlimport)).setText(server.url().substring("http://".length()) + path);
		main.findViewById(R.id.urlimport_button).performClick();
		return main;
	}

	private static List<String> titles(Activity activity) {
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.epublist);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only visible rows count, so a book hidden after its import drops out of the result.
			// The title is the first view of the row's first child layout.
			if (list.getChildAt(i).getVisibility() == android.view.View.VISIBLE)
				titles.add(((TextView) ((LinearLayout) ((LinearLayout) list.getChildAt(i)).getChildAt(0)).getChildAt(0)).getText().toString());
		}
		return titles;
	}

	/**
	 * The click goes to the row's second child, which starts the import. The row index also counts
	 * hidden rows.
	 */
	private static void clickRow(Activity activity, int row) {
		((LinearLayout) ((LinearLayout) activity.findViewById(R.id.epublist)).getChildAt(row)).getChildAt(1).performClick();
	}

	private String awaitMessage() throws InterruptedException {
		TestEpub.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialogs are AlertDialogs too, so they are skipped here; otherwise a wait
			// dialog would be read as the result message.
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void copiesADeviceEpubIntoTheLibraryAndThenNoLongerListsIt() throws Exception {
		// The book is placed under Download on external storage, where the device search finds it.
		File onDevice = book(new File(Environment.getExternalStorageDirectory(), "Download/found.epub"), "urn:uuid:found-1", "Found Book", "2021-05-01T00:00:00Z");
		MainActivity2 start = Robolectric.buildActivity(MainActivity2.class).setup().get();
		idle();
		// The test enters through the main screen's import menu item to check that the item starts
		// ImportMainActivity.
		shadowOf(start).clickMenuItem(R.id.action_import);
		ImportMainActivity main = Robolectric.buildActivity(ImportMainActivity.class, nextStartedActivity()).setup().get();

		ImportActivity activity = deviceImport(main);
		assertEquals(List.of("Found Book"), titles(activity));
		clickRow(activity, 0);
		// The wait dialog is still registered right after the click, which shows that the copy
		// runs in the background.
		assertFalse("the copy runs while the wait shows", IMSManager.dialogsIdsMap.isEmpty());
		TestEpub.idleUntil(() -> IMSManager.dialogsIdsMap.isEmpty());
		File copy = new File(library, "copy_urnuuidfound-1.epub");
		assertArrayEquals(Files.readAllBytes(onDevice.toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(new String(Files.readAllBytes(new File(library, "copy_urnuuidfound-1.xml").toPath())).contains("<title>Found Book</title>"));
		// After the copy, the row is hidden in the open list.
		assertEquals(List.of(), titles(activity));

		// A fresh search skips the book, because the library now holds it with the same
		// modification date.
		assertEquals(List.of(), titles(deviceImport(main)));
	}

	@Test
	public void aDeviceEpubGoneBeforeItsCopyShowsTheError() throws Exception {
		File onDevice = book(new File(Environment.getExternalStorageDirectory(), "Download/found.epub"), "urn:uuid:found-1", "Found Book", "2021-05-01T00:00:00Z");
		ImportActivity activity = deviceImport(Robolectric.buildActivity(ImportMainActivity.class).setup().get());
		// The file is deleted after the list was built, so the click finds nothing to copy.
		assertTrue(onDevice.delete());
		clickRow(activity, 0);
		assertEquals(app.getString(R.string.ims_error_epubwrong), awaitMessage());
		assertFalse(new File(library, "copy_urnuuidfound-1.epub").exists());
	}

	@Test
	public void listsOnlyTheNewestDeviceCopyAndOnlyWhenNewerThanTheLibrarys() throws Exception {
		File external = Environment.getExternalStorageDirectory();
		inLibrary("urn:uuid:kept", "2021-01-01T00:00:00Z");
		book(new File(external, "a/kept.epub"), "urn:uuid:kept", "Kept", "2021-01-01T00:00:00Z");
		inLibrary("urn:uuid:updated", "2021-01-01T00:00:00Z");
		book(new File(external, "a/v2.epub"), "urn:uuid:updated", "Version 2", "2021-02-01T00:00:00Z");
		book(new File(external, "b/v3.epub"), "urn:uuid:updated", "Version 3", "2021-03-01T00:00:00Z");
		book(new File(external, "c/v1.epub"), "urn:uuid:updated", "Version 1", "2020-12-01T00:00:00Z");

		ImportMainActivity main = Robolectric.buildActivity(ImportMainActivity.class).setup().get();
		assertEquals(List.of("Version 3"), titles(deviceImport(main)));
	}

	@Test
	public void downloadsABookOfAProviderWithoutLoginIntoTheLibrary() throws Exception {
		File offered = book(new File(providerBooks, "new book.epub"), "urn:uuid:offered", "Offered Book", "2022-01-01T00:00:00Z");
		book(new File(providerBooks, "owned.epub"), "urn:uuid:owned", "Owned Book", "2021-01-01T00:00:00Z");
		// "owned" is already in the library with the provider's date, so the provider list shows
		// only "Offered Book".
		inLibrary("urn:uuid:owned", "2021-01-01T00:00:00Z");
		// The provider is named "Open Shelf" and has null credentials, so no login dialog is
		// expected.
		server.addHandler("/books", new SimpleEpubListProvider(providerBooks, "Open Shelf", null, null));

		connect("/books");
		URLImportation list = Robolectric.buildActivity(URLImportation.class, nextStartedActivity()).setup().get();
		assertEquals("Open Shelf", ((TextView) list.findViewById(R.id.providerEpubList)).getText().toString());
		assertEquals(List.of("Offered Book"), titles(list));

		clickRow(list, 0);
		// The row leaves the list as soon as the download is queued.
		assertEquals(List.of(), titles(list));
		// Robolectric does not run started services, so the service is built from the queued
		// intent and started by hand.
		Robolectric.buildService(BookDownloadServiceExternal.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		File epub = new File(library, "copy_urnuuidoffered.epub");
		// The file appears from the service's own work, so the test polls for it rather than
		// idling the looper.
		TestEpub.waitFor(epub::exists);
		assertArrayEquals(Files.readAllBytes(offered.toPath()), Files.readAllBytes(epub.toPath()));
		String meta = new String(Files.readAllBytes(new File(library, "copy_urnuuidoffered.xml").toPath()));
		// The metadata takes the copy id as its id and takes the EPUB's own modification date.
		assertTrue(meta, meta.contains("<title>Offered Book</title>") && meta.contains("<id>copy_urnuuidoffered</id>")
				&& meta.contains("<dateModified>2022-01-01T00:00:00Z</dateModified>"));
	}

	@Test
	public void aFailedDownloadEndsWhenTheFolderToCleanCannotBeListed() throws Exception {
		// The test has no assertions: it passes when runService returns without throwing.
		new File(Environment.getExternalStorageDirectory(), "jallaniaEpub").createNewFile(); // a file where the folder would be
		// The server has no handler for /gone.epub, so the download fails and the service reaches
		// its clean-up.
		ImportInfo info = new ImportInfo("Gone", server.url() + "/gone.epub", null, null, "urn:uuid:gone", "2022-01-01");
		TestEpub.runService(new Intent(app, BookDownloadServiceExternal.class).putExtra(BookDownloadServiceExternal.IMPORT_INFO_EXTRA, info));
		// runService has waited for the service to end its work and stop itself
	}

	@Test
	public void aProviderWithLoginRefusesAWrongLoginAndListsForTheRightOne() throws Exception {
		book(new File(providerBooks, "private.epub"), "urn:uuid:private", "Private Book", "2022-01-01T00:00:00Z");
		// This provider accepts only the user "reader" with the password "secret".
		server.addHandler("/members", new SimpleEpubListProvider(providerBooks, "Members", "reader", "secret"));

		ImportMainActivity main = connect("/members");
		logIn("reader", "wrong");
		assertEquals(app.getString(R.string.ims_error_login_wrong), awaitMessage());
		// A refused login starts no list screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Clicking again sends a new request, and the login dialog shows again.
		main.findViewById(R.id.urlimport_button).performClick();
		logIn("reader", "secret");
		URLImportation list = Robolectric.buildActivity(URLImportation.class, nextStartedActivity()).setup().get();
		assertEquals(List.of("Private Book"), titles(list));
	}

	private void logIn(String userName, String password) throws InterruptedException {
		TestEpub.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The dialog is recognised by its login button, so other dialogs showing at the same
			// time are ignored.
			return d != null && d.isShowing() && d.findViewById(R.id.dialog_import_login_login) != null;
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_import_login_username)).setText(userName);
		((EditText) dialog.findViewById(R.id.dialog_import_login_password)).setText(password);
		dialog.findViewById(R.id.dialog_import_login_login).performClick();
	}

	@Test
	public void anAddressThatIsNoProviderGivesAnError() throws Exception {
		connect("/nothing-here");
		// Nothing is registered at /nothing-here, so the answer is no provider list.
		assertEquals(app.getString(R.string.ims_error_bad_result_type), awaitMessage());
	}

	@Test
	public void aDownloadOnMobileDataNeedsThePreferenceAndAYes() throws Exception {
		ImportInfo info = new ImportInfo("Mobile Book", server.url() + "/m.epub", null, null, "urn:uuid:mobile", "2022-01-01");
		// URLImportation is started directly with an ImportInfo array, skipping the provider
		// request.
		Intent intent = new Intent(app, URLImportation.class).putExtra("extra_import_info", new ImportInfo[] { info });
		TestEpub.network(ConnectivityManager.TYPE_MOBILE);

		URLImportation list = Robolectric.buildActivity(URLImportation.class, intent).setup().get();
		clickRow(list, 0);
		assertEquals(app.getString(R.string.ims_warning_no_mobile_data), awaitMessage());
		// Without the preference, the warning is shown and no download service is started.
		assertNull(shadowOf(app).getNextStartedService());

		// commit writes synchronously, so the next click already sees the preference.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("jallania_use_mobile_data", true).commit();
		clickRow(list, 0);
		idle();
		// The positive button answers yes to the confirmation, and only then is the service
		// started with the book's ImportInfo under "importInfo".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("urn:uuid:mobile", ((ImportInfo) shadowOf(app).getNextStartedService().getParcelableExtra("importInfo")).getId());
	}
}
