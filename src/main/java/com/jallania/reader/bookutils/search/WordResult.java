package com.jallania.reader.bookutils.search;

/**
 * One row of AdapterWordResult: a title and an HTML text sample.
 */
public class WordResult
{
	private String title;
	private String text;

	public WordResult(final String title, final String text)
	{
		this.title = title;
		this.text = text;
	}

	public String getTitle()
	{
		return title;
	}

	public String getText()
	{
		return text;
	}
}
