/*
 * Robolectric tests for how OpenEpub handles a VIEW intent, one test per URI scheme: file,
 * content, http, and one the activity does not know. For the first three, answer() launches the
 * activity, waits for its AlertDialog, presses a button and returns the activity that the click
 * started. Each of those tests builds its book with TestEpub beforehand. The unknown scheme shows
 * no dialog; that test instead expects one mail at the SMTP server that TestMail starts. The http
 * test serves the book from a StandInServer, and the mail test uses GreenMail; both are stopped in
 * finally blocks.
 */
package com.jallania.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.view.ebook.bookviewer.WebViewActivity;
import com.jallania.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class OpenEpubTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the next started activity recorded by the shadow application, or null when the click
	 * started none; the clicked button decides which screen follows.
	 */
	private Intent answer(Uri uri, int button) {
		Robolectric.buildActivity(OpenEpub.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		try {
			// idleUntil runs the main looper between polls, so the dialog can appear after
			// background work posts back; it gives up after 10 s.
			TestEpub.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		} catch (InterruptedException e) {
			// Turns the interrupt into a test failure so that callers need not declare
			// InterruptedException.
			throw new AssertionError(e);
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// The click's consequences run on the main looper; without this idle the started activity
		// would not yet be recorded.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aFileEpubOpensInTheReader() throws Exception {
		File epub = new TestEpub().write(new File(app.getCacheDir(), "My Book.epub"));
		Intent started = answer(Uri.fromFile(epub), DialogInterface.BUTTON_POSITIVE);
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		// getLongExtra falls back to 0 when the extra is missing, so this checks that a real
		// container id was passed.
		assertTrue(started.getLongExtra("container_id", 0) > 0);
	}

	@Test
	public void aContentEpubIsCopiedIntoTheLibrary() throws Exception {
		File epub = new TestEpub().write(new File(app.getCacheDir(), "shared.epub"));
		Uri uri = Uri.parse("content://mail.attachments/42");
		// The shadow content resolver now returns the file's bytes for this URI, as a mail app
		// sharing an attachment would.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(epub));
		Intent started = answer(uri, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MainActivity2.class.getName(), started.getComponent().getClassName());
		// The copy's name comes from the book's dc:identifier, which is TestEpub's default id.
		assertTrue(new File(EpubManager.getEpubPath(app), EpubManager.getCopyId("urn:uuid:test-book-1") + ".epub").exists());
	}

	@Test
	public void anHttpEpubIsDownloadedFirst() throws Exception {
		File folder = new File(app.getCacheDir(), "site");
		// write() creates the site folder itself through mkdirs on the parent.
		new TestEpub().write(new File(folder, "book.epub"));
		StandInServer server = new StandInServer(folder.toPath());
		server.start();
		try {
			// The file is fetched over HTTP from the local server before the reader opens it.
			Intent started = answer(Uri.parse(server.url() + "/book.epub"), DialogInterface.BUTTON_POSITIVE);
			assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anUnknownSchemeIsReportedByMail() throws Exception {
		GreenMail smtp = TestMail.start();
		try {
			// Gives the device an active Wi-Fi connection before the launch.
			TestEpub.network(ConnectivityManager.TYPE_WIFI);
			Robolectric.buildActivity(OpenEpub.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://books.example/a.epub"))).setup();
			// waitFor only sleeps and does not idle the looper; it polls for up to 10 s until
			// exactly one message has arrived.
			TestEpub.waitFor(() -> smtp.getReceivedMessages().length == 1);
			assertEquals("New Scheme", smtp.getReceivedMessages()[0].getSubject());
			// The report must name the scheme that was refused.
			assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("ftp"));
		} finally {
			smtp.stop();
		}
	}
}
