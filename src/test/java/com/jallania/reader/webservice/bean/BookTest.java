/*
 * Checks that Book.getBookFromMeta reads back every field of the book_meta XML that the download
 * services write, including a title escaped with Utils.textToXMLText.
 */
package com.jallania.reader.webservice.bean;

import static org.junit.Assert.*;

import com.jallania.reader.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

	@Test
	public void metaWrittenByTheDownloadServicesReadsBack() throws Exception {
		// the form BookDownloadService and BookDownloadServiceExternal write
		String meta = "<book_meta><title>" + Utils.textToXMLText("Salt & Pepper") + "</title><cover_url>http://127.0.0.1/12.png</cover_url>"
				+ "<id>12</id><publisher>Pub</publisher><dateModified>2020-02-03 04:05:06</dateModified>"
				+ "<dateAdded>2020-03-01 10:00:00</dateAdded><version>3</version></book_meta>";
		Book book = Book.getBookFromMeta(meta);
		// The escaped "Salt &amp; Pepper" must come back as "Salt & Pepper". All seven fields are
		// joined with "|" so one assertion shows any field that differs.
		assertEquals("Salt & Pepper|http://127.0.0.1/12.png|12|Pub|2020-02-03 04:05:06|2020-03-01 10:00:00|3", book.getTitle() + "|"
				+ book.getCoverUrl() + "|" + book.getId() + "|" + book.getPublisher() + "|" + book.getDateModified() + "|"
				+ book.getDateAdded() + "|" + book.getVersion());
	}
}
