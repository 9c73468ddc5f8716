package com.jallania.reader.bookutils.search;

/**
 * One match within a page. indexInPage is its 0-based position among that page's matches, and
 * textSmall is the trimmed surrounding snippet.
 */
public class SearchSubResult
{
	private int indexInPage;
	private String textSmall;

	/**
	 * Constructor
	 *
	 * @param indexInPage
	 * @param textSmall
	 */
	public SearchSubResult(final int indexInPage, final String textSmall)
	{
		super();
		this.indexInPage = indexInPage;
		this.textSmall = textSmall;
	}

	/**
	 * Constructor
	 */
	public SearchSubResult()
	{
		// -1 and null mark an entry whose fields have not been set yet.
		indexInPage = -1;
		textSmall = null;
	}

	/**
	 * @return the indexInPage
	 */
	public int getIndexInPage()
	{
		return indexInPage;
	}

	/**
	 * @param indexInPage
	 *            the indexInPage to set
	 */
	public void setIndexInPage(final int indexInPage)
	{
		this.indexInPage = indexInPage;
	}

	/**
	 * @return the textSmall
	 */
	public String getTextSmall()
	{
		return textSmall;
	}

	/**
	 * @param textSmall
	 *            the textSmall to set
	 */
	public void setTextSmall(final String textSmall)
	{
		this.textSmall = textSmall;
	}
}
