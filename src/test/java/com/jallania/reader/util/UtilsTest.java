/*
 * Robolectric tests for static helpers in Utils. One extracts a cover from an epub under
 * EpubManager's path, one cleans up after an unfinished download, and two parse the server's
 * account JSON into Book and LastReadBookmark objects. The JSON fixtures use single quotes, which
 * org.json's lenient parser accepts.
 */
package com.jallania.reader.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jallania.reader.R;
import com.jallania.reader.TestEpub;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.webservice.bean.Book;
import com.jallania.reader.webservice.bean.LastReadBookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Book 12 fills every field that describe() reads and also carries a last-read bookmark.
	 */
	private static final String BOOK_12 = "{'id':12,'strPublishers':'Pub','modified':'2020-02-03 04:05:06',"
			+ "'description':{'en':{'title':'First','cover':{'url':'http://127.0.0.1/12.png'}}},'bookData':{'url':'http://127.0.0.1/12.epub','version':'3'},"
			+ "'lastReadBookmark':{'data':'epubcfi(/6/4[ch1]!/4/2)','id':7,'modified':'2020-02-04 00:00:00','created':'2020-02-01 00:00:00','bookmarkType':1}}";
	/**
	 * Book 13 has no publisher, no version and no bookmark, a null cover, and only a French
	 * description.
	 */
	private static final String BOOK_13 = "{'id':13,'modified':'2020-01-01 00:00:00','description':{'fr':{'title':'Second','cover':null}},"
			+ "'bookData':{'url':'http://127.0.0.1/13.epub'}}";

	private static String describe(Book b) {
		return b.getId() + "|" + b.getTitle() + "|" + b.getCoverUrl() + "|" + b.getBookUrl() + "|" + b.getDateModified() + "|" + b.getPublisher() + "|" + b.getVersion();
	}

	@Test
	public void coverWithoutCoverImageIsTheNoCoverPicture() throws Exception {
		File dir = new File(EpubManager.getEpubPath(app));
		new TestEpub().write(new File(dir, "b1.epub"));
		// With no cover-image item in the epub, the cover written to b1.png is the no_cover
		// drawable.
		Utils.getCoverFormEpub(app, "b1.epub", "b1");
		Bitmap cover = BitmapFactory.decodeFile(new File(dir, "b1.png").getPath());
		Bitmap noCover = BitmapFactory.decodeResource(app.getResources(), R.drawable.no_cover);
		assertNotNull(cover);
		assertEquals(noCover.getWidth(), cover.getWidth());
		assertEquals(noCover.getHeight(), cover.getHeight());
		// The temporary b1.png_buffer file must be gone once the cover has been written.
		assertFalse(new File(dir, "b1.png_buffer").exists());
		// The first broadcast the app sent announces the finished download.
		assertEquals("com.jallania.reader.downloadfinish", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void cleaningAnUnfinishedDownloadRemovesOnlyThatBooksFiles() throws Exception {
		File dir = new File(EpubManager.getEpubPath(app));
		dir.mkdirs();
		// 1.epubdl marks book 1's download as unfinished; book 12's files and 21.xml belong to
		// other books.
		for (String name : new String[] {"1.epubdl", "1.png", "12.epub", "12.png", "21.xml"}) {
			new File(dir, name).createNewFile();
		}
		Utils.cleanBooks(app);
		// Book 1's .epubdl and .png are removed, and every other file is kept.
		assertEquals(Set.of("12.epub", "12.png", "21.xml"), Set.of(dir.list()));
	}

	@Test
	public void accountBooksAndBookmarksFromArrayResult() throws Exception {
		String response = "{'status':'OK','result':[" + BOOK_12 + "," + BOOK_13 + "]}";
		List<Book> books = Utils.getBooksFromJson(response);
		assertEquals(2, books.size());
		assertEquals("12|First|http://127.0.0.1/12.png|http://127.0.0.1/12.epub|2020-02-03 04:05:06|Pub|3", describe(books.get(0)));
		// The missing cover and publisher come back as empty strings, and the missing version as
		// 1.
		assertEquals("13|Second||http://127.0.0.1/13.epub|2020-01-01 00:00:00||1", describe(books.get(1)));
		List<LastReadBookmark> bookmarks = Utils.getLastReadBookmarksFromJSON(response);
		// Only book 12 has a lastReadBookmark, so only one bookmark is returned.
		assertEquals(1, bookmarks.size()); // book 13 has none
		LastReadBookmark bookmark = bookmarks.get(0);
		assertEquals("12|epubcfi(/6/4[ch1]!/4/2)|7|2020-02-04 00:00:00|1", bookmark.getBookId() + "|" + bookmark.getData() + "|"
				+ bookmark.getId() + "|" + bookmark.getModified() + "|" + bookmark.getBookmarkType());
	}

	@Test
	public void objectResultGivesOneAndNonOkStatusGivesNothing() throws Exception {
		// A single object as result is read as a one-book list.
		String response = "{'status':'OK','result':" + BOOK_12 + "}";
		assertEquals("First", Utils.getBooksFromJson(response).get(0).getTitle());
		assertEquals("12", Utils.getLastReadBookmarksFromJSON(response).get(0).getBookId());
		// Any status other than OK yields empty lists, even though the result holds a book.
		String refused = "{'status':'ERROR','result':[" + BOOK_12 + "]}";
		assertTrue(Utils.getBooksFromJson(refused).isEmpty());
		assertTrue(Utils.getLastReadBookmarksFromJSON(refused).isEmpty());
	}
}
