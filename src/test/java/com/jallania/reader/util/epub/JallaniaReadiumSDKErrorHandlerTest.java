/*
 * Opens an EPUB whose spine refers to a missing item and checks that the SDK's error handler
 * reports the severe error by mail. A GreenMail SMTP server started by TestMail receives the mail.
 * The mail arrives asynchronously, so the test polls until exactly one message is there. The book
 * still opens with both spine items. The mail server is stopped in finally.
 */
package com.jallania.reader.util.epub;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.jallania.reader.TestEpub;
import com.jallania.reader.TestMail;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.sdk.android.Container;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JallaniaReadiumSDKErrorHandlerTest {

	@Test
	public void severeEpubErrorIsReportedByMail() throws Exception {
		GreenMail smtp = TestMail.start();
		try {
			TestEpub book = new TestEpub();
			book.brokenSpine = true;
			File epub = book.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.epub"));
			Container container = EpubManager.openEpub(epub.getPath());
			assertEquals(2, container.getDefaultPackage().getSpineItems().size());

			// Polling for exactly one message also catches a report sent twice.
			TestEpub.waitFor(() -> smtp.getReceivedMessages().length == 1);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("JallaniaReadiumSDKError", mail.getSubject());
			String body = mail.getContent().toString();
			assertTrue(body, body.startsWith("Is sever Error: true - Message: "));
			// The message names the missing item in single quotes.
			assertTrue(body, body.contains("'missing'"));
		} finally {
			smtp.stop();
		}
	}
}
