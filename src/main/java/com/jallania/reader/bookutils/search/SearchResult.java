package com.jallania.reader.bookutils.search;

import java.util.ArrayList;

/**
 * All matches of one word on one page. occurenceInPage is both the match count and the next free
 * indexInPage.
 */
public class SearchResult
{
	private String title;
	private String urlPage;
	private String word;
	private String completText;
	private int occurenceInPage;
	private ArrayList<SearchSubResult> searchSubResults;

	/**
	 * The sub-result list is stored as given, not copied.
	 */
	public SearchResult(final String title, final String urlPage, final String word, final String completText, final int occurenceInPage, final ArrayList<SearchSubResult> searchSubResults)
	{
		super();
		this.title = title;
		this.urlPage = urlPage;
		this.word = word;
		this.completText = completText;
		this.occurenceInPage = occurenceInPage;
		this.searchSubResults = searchSubResults;
	}

	/**
	 * occurenceInPage -1 marks it as unset, and Search sets it to 0 before counting.
	 */
	public SearchResult()
	{
		super();
		title = null;
		urlPage = null;
		word = null;
		completText = null;
		occurenceInPage = -1;
		searchSubResults = null;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(final String title)
	{
		this.title = title;
	}

	/**
	 * @return the urlPage
	 */
	public String getUrlPage()
	{
		return urlPage;
	}

	/**
	 * @param urlPage
	 *            the urlPage to set
	 */
	public void setUrlPage(final String urlPage)
	{
		this.urlPage = urlPage;
	}

	/**
	 * @return the word
	 */
	public String getWord()
	{
		return word;
	}

	/**
	 * @param word
	 *            the word to set
	 */
	public void setWord(final String word)
	{
		this.word = word;
	}

	/**
	 * @return the completText
	 */
	public String getCompletText()
	{
		return completText;
	}

	/**
	 * @param completText
	 *            the completText to set
	 */
	public void setCompletText(final String completText)
	{
		this.completText = completText;
	}

	/**
	 * @return the occurenceInPage
	 */
	public int getOccurenceInPage()
	{
		return occurenceInPage;
	}

	/**
	 * @param occurenceInPage
	 *            the occurenceInPage to set
	 */
	public void setOccurenceInPage(final int occurenceInPage)
	{
		this.occurenceInPage = occurenceInPage;
	}

	/**
	 * @return the searchSubResults
	 */
	public ArrayList<SearchSubResult> getSearchSubResults()
	{
		return this.searchSubResults;
	}

	/**
	 * @param searchSubResults
	 *            the searchSubResults to set
	 */
	public void setSearchSubResults(final ArrayList<SearchSubResult> searchSubResults)
	{
		this.searchSubResults = searchSubResults;
	}

	/**
	 * The list must first be set with setSearchSubResults. After the no-argument constructor it is
	 * null, and this call throws NullPointerException.
	 */
	public void addSearchSubResult(final SearchSubResult searchSubResult)
	{
		this.searchSubResults.add(searchSubResult);
	}
}
