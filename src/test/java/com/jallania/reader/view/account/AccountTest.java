package com.jallania.reader.view.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jallania.reader.MainActivity2;
import com.jallania.reader.R;
import com.jallania.reader.TestEpub;
import com.jallania.reader.account.AccountBooksSave;
import com.jallania.reader.service.BookDownloadService;
import com.jallania.reader.service.BooksOfAccountService;
import com.jallania.reader.service.CoverDownloadService;
import com.jallania.reader.util.analytics.AnalyticsManagerTest;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.webservice.ServicesConnector;
import com.jallania.reader.webservice.ServicesModel;
import com.jallania.reader.webservice.bean.Book;
import com.jallania.reader.webservice.bean.LastReadBookmark;
import com.jallania.reader.webservice.bean.LoginBean;
import com.jallania.standin.ReaderService;
import com.jallania.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The library folder the app copies books into. Tests also write EPUB and XML files here
	 * directly to set up a library.
	 */
	private final File library = new File(EpubManager.getEpubPath(app));
	private StandInServer server;
	private ReaderService service;

	@Before
	public void startService() throws Exception {
		server = new StandInServer(served.getRoot().toPath());
		server.start();
		service = new ReaderService(server, served.getRoot().toPath(), ReaderService.DATA);
		// The app reads the services URL from this property, so it must be set before any activity
		// starts. stopService clears it again.
		System.setProperty("jallania.services.url", service.url());
		// The device id ends up in analytics records and in the service calls, as the assertions
		// on device-1 show.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		TestEpub.network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopService() {
		// wait dialogs are kept in static lists: dismissed here, while their windows still exist
		IMSManager.closeAllIdAlertDialog();
		System.clearProperty("jallania.services.url");
		server.stop();
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null unless the newest alert dialog is still showing, so a poll does not match
		// the message of a dialog that has already been dismissed.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The next activity or service of {@code type} the app starts (others are passed over). */
	private Intent next(Class<?> type, boolean service) throws InterruptedException {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		TestEpub.idleUntil(() -> {
			Intent intent;
			// Each poll takes recorded intents until one matches. Intents of other classes are
			// consumed here, so a later next() call will not see them.
			while (found[0] == null && (intent = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null) {
				found[0] = intent.getComponent().getClassName().equals(type.getName()) ? intent : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private MainActivity2 signIn(ActivityController<MainActivity2> controller, String password) throws Exception {
		// setup() runs the activity through create, start and resume; idling then lets its posted
		// start-up work finish before the form is filled.
		MainActivity2 activity = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.txt_email)).setText("ann@example.com");
		((EditText) activity.findViewById(R.id.txt_password)).setText(password);
		activity.findViewById(R.id.btn_sign_in).performClick();
		return activity;
	}

	private MainActivity2 signedIn() throws Exception {
		// secret1 is the seeded user's password. The caller waits for the account view, whose
		// sign-out button replaces the form.
		MainActivity2 activity = signIn(Robolectric.buildActivity(MainActivity2.class), "secret1");
		TestEpub.idleUntil(() -> activity.findViewById(R.id.btn_sign_out) != null);
		return activity;
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static TableRow row(MainActivity2 activity, String id) {
		// Library rows are tagged with the book id. The lookup returns null while the library has
		// no row for that id.
		return (TableRow) ((TableLayout) activity.findViewById(R.id.table_books)).findViewWithTag(id);
	}

	/** The account's book ids as stored for the library (EbookView.checkBooksInView). */
	private Set<String> accountBookIds() {
		// The stored list is keyed by the user id, which is 1 for the seeded user, as the sign-in
		// test asserts.
		return new HashSet<String>(new AccountBooksSave("1").loadBooksIds(app).getBooksIds());
	}

	@Test
	public void signInRefusesAWrongPasswordThenSavesTheUser() throws Exception {
		MainActivity2 activity = signIn(Robolectric.buildActivity(MainActivity2.class), "wrong");
		// The refusal arrives asynchronously, so the test polls for its message.
		TestEpub.idleUntil(() -> app.getString(R.string.ims_error_login_wrong).equals(message()));
		// An id of -1 is what the stored login reports when no user is signed in; the sign-out
		// test checks the same value.
		assertEquals(-1, LoginBean.getSharedLoginBean(app).getId());
		assertTrue(IMSManager.dialogs.isEmpty()); // the wait dialog, closed by its id, is not kept

		type(activity, R.id.txt_password, "secret1");
		activity.findViewById(R.id.btn_sign_in).performClick();
		TestEpub.idleUntil(() -> activity.findViewById(R.id.btn_sign_out) != null);
		// Once the user is signed in, the sign-in form's fields are gone from the view.
		assertNull(activity.findViewById(R.id.txt_email));
		LoginBean loginBean = LoginBean.getSharedLoginBean(app);
		// The stored login takes its user id, contact id and contact name from the service's
		// seeded data.
		assertEquals(1, loginBean.getId());
		assertEquals(11, loginBean.getContactId());
		assertEquals("Ann Reader", loginBean.getContactStr());
	}

	@Test
	public void theAccountsBooksAreListedAndOneIsDownloadedIntoTheLibrary() throws Exception {
		MainActivity2 activity = signedIn();
		activity.findViewById(R.id.btn_list_ebook).performClick();
		ListEbookActivity list = Robolectric.buildActivity(ListEbookActivity.class, next(ListEbookActivity.class, false)).setup().get();
		TableLayout table = (TableLayout) list.findViewById(R.id.table_list_book);
		TestEpub.idleUntil(() -> table.getChildCount() > 0);
		// The service lists two books for the account, and both ids are stored for the library at
		// once, before any download.
		assertEquals(2, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(0);
		assertEquals("A Tale of Two Rivers", ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals(Set.of("101", "102"), accountBookIds());

		// The third cell of a listed row starts the download service for that book.
		row.getChildAt(2).performClick();
		Robolectric.buildService(BookDownloadService.class, next(BookDownloadService.class, true)).create().startCommand(0, 1);
		// The book's row appears in the main library, under the tag 101, once the download has
		// finished.
		TestEpub.idleUntil(() -> row(activity, "101") != null);
		assertEquals(Set.of("101", "102"), accountBookIds());
		assertEquals("A Tale of Two Rivers", ((TextView) row(activity, "101").getChildAt(1)).getText().toString());
		String meta = new String(Files.readAllBytes(new File(library, "101.xml").toPath()), "UTF-8");
		// The metadata keeps the service's modification date and version, which the later listing
		// compares.
		assertTrue(meta, meta.contains("<dateModified>2024-01-10 09:00:00</dateModified>") && meta.contains("<version>1</version>"));
		// the library then fetches the book's cover
		Intent cover;
		// The library may also start cover services for other books, so the loop skips intents
		// until it finds the one for book 101.
		do {
			cover = next(CoverDownloadService.class, true);
		} while (!"101".equals(cover.getStringExtra(CoverDownloadService.BOOK_ID)));
		Robolectric.buildService(CoverDownloadService.class, cover).create().startCommand(0, 1);
		// The cover counts as fetched once the local PNG has the same length as the served one.
		TestEpub.idleUntil(() -> new File(library, "101.png").length() == new File(served.getRoot(), "covers/101.png").length());

		// listed again, the book already in the library at the same date is left out
		ListEbookActivity again = Robolectric.buildActivity(ListEbookActivity.class, new Intent(app, ListEbookActivity.class)).setup().get();
		TableLayout table2 = (TableLayout) again.findViewById(R.id.table_list_book);
		TestEpub.idleUntil(() -> table2.getChildCount() > 0);
		// Only one of the two books is listed again; the one already in the library with the same
		// date is dropped.
		assertEquals(1, table2.getChildCount());
	}

	@Test
	public void aDownloadedBookWithoutACoverAddressGetsTheCoverInItsEpub() throws Exception {
		library.mkdirs();
		// With this preference on, a book whose cover address is empty gets its cover from the
		// downloaded EPUB. The result must equal the served cover byte for byte.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("jallania_download_cover", true).commit();
		Book book = new Book("A Tale of Two Rivers", "", "101", server.url() + "/books/101.epub", "2024-01-10 09:00:00", "", "", "1");
		TestEpub.runService(new Intent(app, BookDownloadService.class).putExtra(BookDownloadService.BOOK_EXTRA, book));
		assertArrayEquals(Files.readAllBytes(new File(served.getRoot(), "covers/101.png").toPath()), Files.readAllBytes(new File(library, "101.png").toPath()));
	}

	@Test
	public void aFailedDownloadRemovesOnlyThatBooksFiles() throws Exception {
		// A second folder on external storage, where the cleanup also looks.
		File folder = new File(Environment.getExternalStorageDirectory(), "jallaniaEpub");
		// The id 10 is a prefix of 101, so the cleanup must match whole ids: 10.xml has to go
		// while 101.epub stays.
		File own = new File(folder, "10.xml"), other = new File(folder, "101.epub");
		assertTrue(library.mkdirs() && folder.mkdirs());
		assertTrue(own.createNewFile() && other.createNewFile());
		// Book 10's download does not succeed, and the assertions below check what its cleanup
		// removed.
		Book book = new Book("Gone", "", "10", server.url() + "/books/10.epub", "", "", "", "1");
		TestEpub.runService(new Intent(app, BookDownloadService.class).putExtra(BookDownloadService.BOOK_EXTRA, book));
		assertFalse(own.exists());
		assertTrue(other.exists());
	}

	@Test
	public void theLibrarySyncShowsAnUpdateOpensAtTheLastReadPositionAndUpdates() throws Exception {
		TestEpub epub = new TestEpub();
		epub.title = "The Lighthouse Keeper";
		// A local copy of book 102 at version 1, while the service offers version 2.
		epub.write(new File(library, "102.epub"));
		Files.write(new File(library, "102.xml").toPath(), ("<book_meta><title>The Lighthouse Keeper</title><cover_url></cover_url><id>102</id>"
				+ "<publisher></publisher><dateModified>2024-01-01 10:00:00</dateModified><dateAdded>2024-01-02 10:00:00</dateAdded>"
				+ "<version>1</version></book_meta>").getBytes("UTF-8"));
		MainActivity2 activity = signedIn();
		// The update button in the third cell starts hidden.
		assertEquals(android.view.View.INVISIBLE, row(activity, "102").getChildAt(2).getVisibility());

		// Advancing the main looper's clock by six seconds lets the library's delayed sync start
		// the account-books service, which the test then runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Robolectric.buildService(BooksOfAccountService.class, next(BooksOfAccountService.class, true)).create().startCommand(0, 1);
		TestEpub.idleUntil(() -> row(activity, "102").getChildAt(2).getVisibility() == android.view.View.VISIBLE);

		// The fourth cell opens the book. The reader receives the last-read bookmark that the
		// service stores for this book, passed in the intent.
		row(activity, "102").getChildAt(3).performClick();
		LastReadBookmark bookmark = (LastReadBookmark) next(com.jallania.reader.view.ebook.bookviewer.WebViewActivity.class, false)
				.getParcelableExtra("last_read_bookmark");
		assertEquals("epubcfi(/6/4[ch2]!/4/2/1:0)", bookmark.getData());

		// the update: yes, the old copy goes and version 2 is downloaded
		row(activity, "102").getChildAt(2).performClick();
		// Confirming the update removes the old EPUB before the download runs; the download intent
		// already carries version 2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent download = next(BookDownloadService.class, true);
		assertFalse(new File(library, "102.epub").exists());
		assertEquals("2", ((Book) download.getParcelableExtra(BookDownloadService.BOOK_EXTRA)).getVersion());
		Robolectric.buildService(BookDownloadService.class, download).create().startCommand(0, 1);
		TestEpub.idleUntil(() -> row(activity, "102") != null);
		// After the new download the update button is hidden again, and the metadata records
		// version 2.
		assertEquals(android.view.View.INVISIBLE, row(activity, "102").getChildAt(2).getVisibility());
		assertTrue(new String(Files.readAllBytes(new File(library, "102.xml").toPath()), "UTF-8").contains("<version>2</version>"));
	}

	@Test
	public void changePasswordWarnsOnAMismatchRefusesAWrongPasswordAndChangesIt() throws Exception {
		signedIn().findViewById(R.id.btn_change_account_password).performClick();
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next(ChangePasswordActivity.class, false)).setup().get();
		type(change, R.id.edit_current_password, "bad");
		type(change, R.id.edit_new_password, "fresh1");
		type(change, R.id.edit_retype_password, "fresh2");
		change.findViewById(R.id.btn_change_password).performClick();
		// The mismatch is caught on the device, so the warning shows without waiting for the
		// service.
		assertEquals(app.getString(R.string.ims_warning_password_not_equals), message());

		type(change, R.id.edit_retype_password, "fresh1");
		change.findViewById(R.id.btn_change_password).performClick();
		TestEpub.idleUntil(() -> app.getString(R.string.ims_error_wrong_password).equals(message()));
		// A wrong current password leaves the password stored by the service unchanged.
		assertEquals("secret1", service.user("ann@example.com").get("password"));

		type(change, R.id.edit_current_password, "secret1");
		change.findViewById(R.id.btn_change_password).performClick();
		// The success toast arrives asynchronously, so the test polls for it before checking the
		// stored password.
		TestEpub.idleUntil(() -> app.getString(R.string.ims_toast_password_changed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("fresh1", service.user("ann@example.com").get("password"));
	}

	@Test
	public void personalDataAreShownRefusedEmptyAndSaved() throws Exception {
		signedIn().findViewById(R.id.btn_manage_account).performClick();
		Intent intent = next(PersonnalDataActivity.class, false);
		// The country travels in the intent, and it is also filled into the form's spinner.
		assertEquals("France", intent.getStringExtra("country_info"));
		PersonnalDataActivity edit = Robolectric.buildActivity(PersonnalDataActivity.class, intent).setup().get();
		assertEquals("1 Main Street", ((EditText) edit.findViewById(R.id.edit_street)).getText().toString());
		assertEquals("France", ((Spinner) edit.findViewById(R.id.spinner_country)).getSelectedItem());

		type(edit, R.id.edit_city, "");
		edit.findViewById(R.id.btn_update_account).performClick();
		// An emptied city is refused with an error set on that field.
		assertEquals(app.getString(R.string.field_not_valid), String.valueOf(((EditText) edit.findViewById(R.id.edit_city)).getError()));

		// A city containing quotes checks that the value reaches the service unchanged.
		type(edit, R.id.edit_city, "Lyon \"Centre\"");
		((Spinner) edit.findViewById(R.id.spinner_country)).setSelection(1);
		edit.findViewById(R.id.btn_update_account).performClick();
		TestEpub.idleUntil(() -> app.getString(R.string.ims_toast_account_info_changed).equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> user = service.user("ann@example.com");
		assertEquals("Lyon \"Centre\"", user.get("city"));
		// Spinner position 1 is sent as country id 2. Fields left untouched, such as the first
		// name, keep their values.
		assertEquals("2", user.get("countryId"));
		assertEquals("Ann", user.get("firstName"));
	}

	@Test
	public void analyticsRecordsOfOpenedBooksAreSentAndClearedKeepingThoseAddedMeanwhile() throws Exception {
		// Book 101 is put in the library so that its row can be opened.
		new TestEpub().write(new File(library, "101.epub"));
		MainActivity2 activity = signedIn();
		// each opening adds "open book" then "daily access", the second while the first is being
		// sent: it stays stored and goes with the next send
		for (int opened = 1; opened <= 2; opened++) {
			row(activity, "101").getChildAt(3).performClick();
			// Each opening adds two records, so after n openings there are 2n records in all:
			// those the service received plus those still stored on the device. For n = 2 that
			// makes 4.
			int total = 2 * opened;
			// Stored records are counted by occurrences of actionType. Splitting with limit -1
			// gives one piece more than there are matches; for example, 2 matches give 3 pieces,
			// and 3 - 1 = 2.
			TestEpub.waitFor(() -> service.records().size() >= total - 1 && service.records().size()
					+ app.getSharedPreferences("JallaniaReader", 0).getString("array_records", "").split("actionType", -1).length - 1 == total);
			AnalyticsManagerTest.waitForSending(); // the sending thread ends after clearing
		}
		Map<String, Object> record = service.records().get(0);
		// The first record sent is the first opening of book 101 by user 1 from device-1. Then
		// comes the record added during that send, which went out with the second batch, followed
		// by the second opening.
		assertEquals(List.of("4", "101", "1", "device-1"), List.of(record.get("actionType"), record.get("bookId"), record.get("userId"), record.get("deviceId")));
		assertEquals("13", service.records().get(1).get("actionType"));
		assertEquals("4", service.records().get(2).get("actionType"));
	}

	@Test
	public void signOutEndsTheSessionOnTheService() throws Exception {
		MainActivity2 activity = signedIn();
		activity.findViewById(R.id.btn_sign_out).performClick();
		TestEpub.idleUntil(() -> activity.findViewById(R.id.txt_email) != null);
		assertEquals(-1, LoginBean.getSharedLoginBean(app).getId());
		// A direct call to the books endpoint with the device id shows that the service has ended
		// the session.
		String books = new ServicesConnector(new ServicesModel("books", "get", new String[] { "deviceId" }, new String[] { "device-1" })).getResponse();
		assertEquals("{\"status\":\"LOGIN_REQUIRED\"}", books);
	}

	@Test
	public void aSessionTheServiceNoLongerKnowsSendsTheAccountPageBackToTheSignInForm() throws Exception {
		// A login stored on the device for which the freshly started service holds no session.
		new LoginBean(1, "ann@example.com", 11, "Ann Reader").saveInSharedPreferences(app);
		ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().findViewById(R.id.btn_list_ebook).performClick();
		ListEbookActivity list = Robolectric.buildActivity(ListEbookActivity.class, next(ListEbookActivity.class, false)).setup().get();
		// Listing the books gets the login-required answer, and the list activity finishes itself.
		TestEpub.idleUntil(list::isFinishing);
		// Pausing and resuming makes the main activity show the stored login again, which is now
		// cleared, so the sign-in form returns.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(controller.get().findViewById(R.id.txt_email));
		assertEquals(-1, LoginBean.getSharedLoginBean(app).getId());
	}
}
