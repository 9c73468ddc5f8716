/*
 * Searches the table-of-contents text in an SQLite index packed inside a book's EPUB.
 * generateSearchResultsForBook extracts index.sqlite to the cache when the helper's check fails.
 * generateSearchResults then scans every toc row, groups matches by page URL, and returns them in
 * ascending toc Id order. The bookId, text and errorLaunch fields carry the current request, so a
 * failed scan can rerun once through the public method.
 */
package com.jallania.reader.bookutils.search;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jallania.reader.util.Utils;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.file.DataBaseHelper;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class Search
{
	private DataBaseHelper dataBaseHelper;
	private SQLiteDatabase database;
	private Context context;
	private String bookId;
	private boolean errorLaunch;
	private String text;
	private Locale locale;

	/**
	 * Constuctor with param
	 *
	 * @param context
	 * @param locale
	 */
	public Search(final Context context, Locale locale)
	{
		this.context = context;
		if (locale == null)
		{
			final Resources res = context.getResources();
			// Keeps only the language of the device locale, dropping country and variant.
			locale = new Locale(res.getConfiguration().locale.getLanguage());
		}
		this.locale = locale;
	}

	/**
	 * Generate SearchResults for a book
	 *
	 * @param bookId
	 * @param text
	 * @return List<SearchResult>, or null
	 */
	public List<SearchResult> generateSearchResultsForBook(final String bookId, final String text)
	{
		return generateSearchResultsForBook(bookId, text, false);
	}

	public List<SearchResult> generateSearchResultsForBook(final String bookId, final String text, final boolean errorLaunch)
	{
		this.errorLaunch = errorLaunch;
		this.bookId = bookId;
		this.text = text;
		final String bookPath = EpubManager.getEpubPath(context) + bookId + ".epub";
		Utils.dirChecker(context.getCacheDir().getAbsolutePath() + "/tmpJallaniaReader/");
		// For book "b1" the copy lives at "<cacheDir>/tmpJallaniaReader/b1.sqlite".
		final String tmpSQLitePath = context.getCacheDir().getAbsolutePath() + "/tmpJallaniaReader/" + bookId + ".sqlite";

		dataBaseHelper = new DataBaseHelper(context, bookId + ".sqlite", tmpSQLitePath);

		// Extraction happens only when the cached database fails the check, so later searches
		// reuse the existing copy.
		if (!dataBaseHelper.checkdatabase())
		{
			Utils.unzipSingleFile(bookPath, tmpSQLitePath, "index.sqlite");
		}

		database = dataBaseHelper.getDatabase();

		return generateSearchResults(text);
	}

	/**
	 * Generate SearchResults for a book
	 *
	 * @param word
	 * @return List<SearchResult>, or null
	 */
	private List<SearchResult> generateSearchResults(final String word)
	{
		if (!database.isOpen())
		{
			dataBaseHelper.opendatabase();
		}

		final HashMap<String, SearchResult> searchResults = new HashMap<String, SearchResult>();
		final HashMap<String, String> mainTitleForURLPage = new HashMap<String, String>();
		final TreeMap<Integer, String> tocIdToURLPage = new TreeMap<Integer, String>();

		Cursor c = null;
		try
		{
			c = database.rawQuery("SELECT toc.text, toc.url, toc.title, toc.Id FROM toc", null);
			if (c.moveToFirst())
			{
				do
				{
					// primary strength ignores case and accents
					Collator collator = Collator.getInstance(locale);
					collator.setStrength(Collator.PRIMARY);
					final String text = c.getString(0);
					final String url = c.getString(1);
					String title = c.getString(2);
					final int tocId = c.getInt(3);

					// The page URL is the URL cut at its last "#", so "ch1.xhtml#s2" and
					// "ch1.xhtml#s3" both count as "ch1.xhtml".
					String urlPage = url;
					if (url.contains("#"))
					{
						urlPage = url.substring(0, url.lastIndexOf("#"));
					}

					// The first toc row seen for a page fixes both its title and its place in the
					// final order; later rows for that page reuse that title.
					if (mainTitleForURLPage.containsKey(urlPage))
					{
						title = mainTitleForURLPage.get(urlPage);
					}
					else
					{
						mainTitleForURLPage.put(urlPage, title);
						tocIdToURLPage.put(tocId, urlPage);
					}

					// A quick filter that lower-cases both sides, strips accents and tests plain
					// containment before the slower collator scan.
					if (removeDiacriticalMarks(text.toLowerCase(locale)).contains(removeDiacriticalMarks(word.toLowerCase(locale))))
					{
						SearchResult searchResult;

						if (!searchResults.containsKey(urlPage))
						{
							searchResult = new SearchResult();
							searchResult.setTitle(title);
							searchResult.setUrlPage(urlPage);
							searchResult.setWord(word);
							searchResult.setOccurenceInPage(0);
							searchResult.setSearchSubResults(new ArrayList<SearchSubResult>());

							searchResults.put(urlPage, searchResult);
						}
						else
						{
							searchResult = searchResults.get(urlPage);
						}

						// Continues numbering from earlier rows of the same page, so indexInPage
						// counts matches across the whole page.
						int indexInPage = searchResult.getOccurenceInPage();
						final int wordLength = word.length();

						// Slides a window the length of the word across the text and compares each
						// window with the collator; for example, the word "ete" matches the window
						// "Été".
						for (int j = 0; j + wordLength <= text.length(); j++)
						{
							String now = text.substring(j, j + wordLength);

							if (collator.compare(word, now) == 0)
							{
								// The snippet keeps up to 30 characters on each side of the match.
								// A match at j = 10 of length 4 in a 100-character text spans
								// indices 0 to 44.
								int indexBefore = j - 30;
								if (indexBefore < 0)
								{
									indexBefore = 0;
								}
								int indexAfter = j + wordLength + 30;
								if (indexAfter > text.length())
								{
									indexAfter = text.length();
								}
								String textSmall = "";
								textSmall += text.substring(indexBefore, j);
								textSmall += "<font color='red'>" + now + "</font>";
								textSmall += text.substring(j + wordLength, indexAfter);

								final SearchSubResult searchSubResult = new SearchSubResult();
								searchSubResult.setIndexInPage(indexInPage);
								searchSubResult.setTextSmall(textSmall.trim());

								searchResult.addSearchSubResult(searchSubResult);

								indexInPage++;
							}
						}

						searchResult.setOccurenceInPage(indexInPage);
					}
				}
				while (c.moveToNext());
			}
		}
		catch (final Exception e)
		{
			// On the first failure, the cached copy is deleted and the search reruns through the
			// bookId and text fields with errorLaunch set, which extracts the index again. A
			// failure during that retry returns null, and the finally block still closes the
			// cursor.
			if (errorLaunch)
			{
				return null;
			}
			else
			{
				dataBaseHelper.deleteDatabase();
				return generateSearchResultsForBook(bookId, text, true);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		// Reorder results in book order
		final ArrayList<SearchResult> orderedResults = new ArrayList<SearchResult>();

		// The TreeMap yields its values in ascending toc Id, which gives book order for the pages
		// that had matches.
		for (final String urlPage : tocIdToURLPage.values())
		{
			if (searchResults.containsKey(urlPage))
			{
				orderedResults.add(searchResults.get(urlPage));
			}
		}

		return orderedResults;
	}

	private String removeDiacriticalMarks(String text)
	{
		// NFD splits an accented letter such as "é" into "e" plus a combining mark, which the
		// regex then removes.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
