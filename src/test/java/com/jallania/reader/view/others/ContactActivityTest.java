/*
 * Robolectric tests for the feedback form. A GreenMail SMTP server from TestMail.start receives
 * what the form sends, which covers a full send, field validation and the offline case. setUp
 * fixes the device's ANDROID_ID and puts the network on Wi-Fi before each test, so the mail body
 * and the connection state are predictable; tearDown stops the mail server.
 */
package com.jallania.reader.view.others;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.jallania.reader.R;
import com.jallania.reader.TestEpub;
import com.jallania.reader.TestMail;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
	private GreenMail smtp;
	private ContactActivity activity;

	@Before
	public void setUp() {
		smtp = TestMail.start();
		activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
		// The fixed id is checked in the mail body as "Android_id: device-1".
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		setConnected(true);
	}

	@After
	public void tearDown() {
		smtp.stop();
	}

	private void setConnected(boolean connected) {
		// -1 is passed for no connection, and the Wi-Fi type for a connection.
		TestEpub.network(connected ? ConnectivityManager.TYPE_WIFI : -1);
	}

	private void fill(String name, String mail, String message) {
		((EditText) activity.findViewById(R.id.contactName)).setText(name);
		((EditText) activity.findViewById(R.id.contactMail)).setText(mail);
		((EditText) activity.findViewById(R.id.contactMessage)).setText(message);
	}

	/** Runs the main looper until the send task has shown its closing dialog. */
	private String awaitDialogMessage() throws InterruptedException {
		TestEpub.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The send shows a ProgressDialog first, so only a later non-progress AlertDialog
			// counts as the result.
			return d != null && !(d instanceof ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private int background(int id) {
		// Validation marks each field by setting a plain colour background, so the colour can be
		// read back through ColorDrawable.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void sendsTheFeedbackByMail() throws Exception {
		// The "<" and "&" check that the message is escaped as XML text in the body ("&lt;",
		// "&amp;").
		fill("Ann", "ann@example.org", "Pages < 3 & blank");
		activity.findViewById(R.id.contact_send_button).performClick();

		TestEpub.waitFor(() -> smtp.getReceivedMessages().length == 1);
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Android feedback - ( ann@example.org )", mail.getSubject());
		assertEquals("sender@mail.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		// Mail bodies use CRLF line ends; they are folded to "\n" so the multi-line contains check
		// matches.
		String body = mail.getContent().toString().replace("\r\n", "\n");
		assertTrue(body, body.contains("Android_id: device-1"));
		// The type spinner is left untouched, so the body carries "Bug report".
		assertTrue(body, body.contains("Name: Ann\nType: Bug report"));
		assertTrue(body, body.contains("<message>Pages &lt; 3 &amp; blank</message>"));

		assertEquals("Thank you, your message was sent.", awaitDialogMessage());
		// The negative button of the thank-you dialog closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void marksBadFieldsAndSendsNothing() {
		Spinner type = (Spinner) activity.findViewById(R.id.contactFeedBackType);
		// Choosing entry 2 shows the extra field for another type. It is left empty here, so it
		// must be marked bad.
		type.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contactFeedBackTypeOther).getVisibility());

		// An empty name and a mail address without "@" are bad, while a non-empty message passes.
		fill("", "ann.example.org", "Hello");
		activity.findViewById(R.id.contact_send_button).performClick();

		int bad = activity.getResources().getColor(R.color.fields_bad);
		assertEquals(bad, background(R.id.contactName));
		assertEquals(bad, background(R.id.contactMail));
		assertEquals(bad, background(R.id.contactFeedBackTypeOther));
		assertEquals(activity.getResources().getColor(R.color.fields_ok), background(R.id.contactMessage));
		// No dialog at all shows that validation stopped before any send was started.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineWarnsAndSendsNothing() throws Exception {
		setConnected(false);
		fill("Ann", "ann@example.org", "Hello");
		activity.findViewById(R.id.contact_send_button).performClick();

		assertEquals("An Internet connection is required.", awaitDialogMessage());
		// Offline, nothing reaches the SMTP server.
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
