/*
 * Stores a sqlite index inside a test book and checks Search on it. The index is a toc table in
 * which each row is a piece of text with its page URL, title and book order. The queries cover
 * matching without regard to case or accents under a French locale, grouping of matches by page,
 * and counting of overlapping matches.
 */
package com.jallania.reader.bookutils.search;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.jallania.reader.TestEpub;
import com.jallania.reader.util.epub.EpubManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The book's index.sqlite: a toc table of text pieces with their page URL, title and book order (Id). */
	private byte[] index() throws Exception {
		File file = new File(app.getCacheDir(), "index.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE toc (Id INTEGER, text TEXT, url TEXT, title TEXT)");
		// Rows are inserted out of Id order, so the expected result order must come from the Id
		// column.
		Object[][] rows = {{4, "Summer ends: l'été s'achève.", "chapter3.xhtml", "Chapter Three"},
				{1, "aaa: un Été à Paris", "chapter1.xhtml", "Chapter One"},
				{2, "then ete again", "chapter1.xhtml#part2", "Part Two"},
				{3, "nothing to find", "chapter2.xhtml", "Chapter Two"}};
		for (Object[] row : rows) {
			db.execSQL("INSERT INTO toc (Id, text, url, title) VALUES (?, ?, ?, ?)", row);
		}
		db.close();
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void searchIgnoresCaseAndAccentsAndCountsOverlappingMatches() throws Exception {
		TestEpub book = new TestEpub();
		// Puts the index inside the epub as an extra zip entry.
		book.extra.put("OEBPS/index.sqlite", index());
		// The file name without .epub is the book id passed to the search.
		book.write(new File(EpubManager.getEpubPath(app), "b1.epub"));
		Search search = new Search(app, new Locale("fr"));

		// "ETE" matches "Été" and "ete" on chapter1.xhtml, whose second row differs only by the
		// #part2 anchor, and "été" on chapter3.xhtml. That gives two pages, with 2 and 1 matches.
		List<SearchResult> results = search.generateSearchResultsForBook("b1", "ETE");
		assertEquals(2, results.size());
		SearchResult first = results.get(0); // book order, one result per page
		assertEquals("chapter1.xhtml|Chapter One|2", first.getUrlPage() + "|" + first.getTitle() + "|" + first.getOccurenceInPage());
		// The highlight keeps the text's own spelling, not the query's.
		assertEquals("aaa: un <font color='red'>Été</font> à Paris", first.getSearchSubResults().get(0).getTextSmall());
		// The second match on the page has index 1 within it.
		assertEquals(1, first.getSearchSubResults().get(1).getIndexInPage());
		assertEquals("then <font color='red'>ete</font> again", first.getSearchSubResults().get(1).getTextSmall());
		assertEquals("chapter3.xhtml|1", results.get(1).getUrlPage() + "|" + results.get(1).getOccurenceInPage());

		List<SearchResult> overlapping = search.generateSearchResultsForBook("b1", "aa");
		assertEquals(1, overlapping.size());
		// Counting moves one character past each match start rather than past the match: in "aaa",
		// "aa" is found at 0 and at 1.
		assertEquals(2, overlapping.get(0).getOccurenceInPage()); // "aaa" holds "aa" at 0 and at 1
		// The first sub-result marks only the match at position 0.
		assertEquals("<font color='red'>aa</font>a: un Été à Paris", overlapping.get(0).getSearchSubResults().get(0).getTextSmall());
		assertTrue(search.generateSearchResultsForBook("b1", "winter").isEmpty());
	}
}
