/*
 * Builds a BookHistory from a TOC entry and two page entries, saves it and reads it back to check
 * that position, back and forward survive the round trip.
 */
package com.jallania.reader.bookutils.history;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookHistoryTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A pagination entry for the given spine item, always at page index 2, so the test can check
	 * that the page index is restored.
	 */
	private static HistoryBean page(String idRef) {
		HistoryBean bean = new HistoryBean(HistoryBean.TAG_ONPAGINATIONCHANGED);
		bean.setIdRef(idRef);
		bean.setSpineItemPageIndex(2);
		return bean;
	}

	@Test
	public void savedHistoryRestoresPositionBackAndForward() {
		BookHistory history = new BookHistory("b1");
		HistoryBean toc = new HistoryBean(HistoryBean.TAG_TOC);
		toc.setIdRef("ch1");
		toc.setHref("chapter1.xhtml#part2");
		toc.setBaseURL("http://127.0.0.1:8080/OEBPS/");
		history.addHistory(toc);
		history.addHistory(page("ch2"));
		history.addHistory(page("ch3"));
		// back() moves one step from ch3 and returns the new current entry.
		assertEquals("ch2", history.back().getIdRef());
		BookHistory.saveBookHistory(app, "b1", history);

		// as the reader reads it back when the book opens again
		BookHistory restored = BookHistory.fromSaveString(app.getSharedPreferences("JallaniaReader", 0).getString("book_actual_page_b1", null));
		// The restored current entry is ch2, where back() left it before the save, not the last
		// one added.
		assertEquals("ch2", restored.actualHistory().getIdRef());
		assertEquals(2, restored.actualHistory().getSpineItemPageIndex());
		assertEquals("ch3", restored.forward().getIdRef());
		// After ch3, the newest entry, there is nothing further.
		assertNull(restored.forward());
		restored.back();
		HistoryBean back = restored.back();
		assertEquals("TOC|ch1|chapter1.xhtml#part2|http://127.0.0.1:8080/OEBPS/", back.getTag() + "|" + back.getIdRef() + "|" + back.getHref() + "|" + back.getBaseURL());
		// The TOC entry is the oldest, so going back from it gives null.
		assertNull(restored.back());
		// a new page after going back drops the pages ahead
		restored.addHistory(page("ch4"));
		// Adding ch4 while at the TOC entry discarded ch2 and ch3.
		assertNull(restored.forward());
		assertEquals("ch1", restored.back().getIdRef());
	}
}
