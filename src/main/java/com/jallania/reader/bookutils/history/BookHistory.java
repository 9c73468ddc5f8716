/*
 * Keeps a per-book navigation history as a list of HistoryBean entries with a cursor, like a
 * browser's back and forward stack. addHistory appends after the cursor and drops any forward
 * entries, while back and forward move the cursor. toSaveString and fromSaveString convert the
 * whole state to and from one ";;"-separated string, and saveBookHistory stores that string in
 * shared preferences.
 */
package com.jallania.reader.bookutils.history;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class BookHistory
{

	private ArrayList<HistoryBean> history = new ArrayList<HistoryBean>();
	private String bookId = "";
	/**
	 * Index of the current entry in history; -1 means there are no entries.
	 */
	private int actualHistory = -1;
	/**
	 * Number of entries after the current one that forward can still reach.
	 */
	private int backCounter = 0;
	private final static int NUMBER_OF_BACK = 50;

	/**
	 * Constructure with param
	 *
	 * @param bookId
	 */
	public BookHistory(final String bookId)
	{
		this.bookId = bookId;
		this.history = new ArrayList<HistoryBean>();
		this.actualHistory = -1;
		this.backCounter = 0;
	}

	/**
	 * Constructure with param
	 *
	 * @param bookId
	 * @param history
	 * @param actualHistory
	 * @param backCounter
	 */
	public BookHistory(final String bookId, final ArrayList<HistoryBean> history, final int actualHistory, final int backCounter)
	{
		this.bookId = bookId;
		this.history = history;
		this.actualHistory = actualHistory;
		this.backCounter = backCounter;
	}

	/**
	 * @return the bookId
	 */
	public String getBookId()
	{
		return bookId;
	}

	/**
	 * @param bookId
	 *            the bookId to set
	 */
	public void setBookId(final String bookId)
	{
		this.bookId = bookId;
	}

	/**
	 * @return the history
	 */
	public ArrayList<HistoryBean> getHistory()
	{
		return history;
	}

	/**
	 * @param history
	 *            the history to set
	 */
	public void setHistory(final ArrayList<HistoryBean> history)
	{
		this.history = history;
	}

	/**
	 * @return the actualHistory
	 */
	public int getActualHistory()
	{
		return actualHistory;
	}

	/**
	 * @param actualHistory
	 *            the actualHistory to set
	 */
	public void setActualHistory(final int actualHistory)
	{
		this.actualHistory = actualHistory;
	}

	/**
	 * @return the backCounter
	 */
	public int getBackCounter()
	{
		return backCounter;
	}

	/**
	 * @param backCounter
	 *            the backCounter to set
	 */
	public void setBackCounter(final int backCounter)
	{
		this.backCounter = backCounter;
	}

	public void clearHistory()
	{
		this.history.clear();
		this.actualHistory = -1;
		this.backCounter = 0;
	}

	public void addHistory(final HistoryBean historyBean)
	{
		// Caps the list at 51 entries (indices 0 to 50). At the cap the oldest entry is dropped
		// and everything shifts down, so the cursor stays at 50 instead of advancing.
		if (actualHistory == BookHistory.NUMBER_OF_BACK)
		{
			this.history.remove(0);
		}
		else
		{
			actualHistory++;
		}
		// Discards entries after the cursor. For example, with three entries and the cursor moved
		// back to 1, the cursor becomes 2, entry 2 is removed, and the new entry takes index 2.
		while (actualHistory < this.history.size())
		{
			this.history.remove(actualHistory);
		}
		this.history.add(historyBean);
		backCounter = 0;
	}

	public HistoryBean back()
	{
		if (actualHistory > 0)
		{
			final HistoryBean bean = history.get(actualHistory - 1);
			backCounter++;
			actualHistory--;
			return bean;
		}
		return null;
	}

	public HistoryBean forward()
	{
		// Uses backCounter rather than the list size to decide whether a forward entry exists;
		// back raises it and addHistory resets it.
		if (backCounter > 0)
		{
			actualHistory++;
			final HistoryBean bean = history.get(actualHistory);
			backCounter--;
			return bean;
		}
		return null;
	}

	public HistoryBean actualHistory()
	{
		return (actualHistory >= 0) ? history.get(actualHistory) : null;
	}

	public static String toSaveString(final BookHistory bookHistory)
	{
		// The layout is "bookId;;cursor;;backCounter;;" followed by each entry's JSON, each ending
		// in ";".
		String save = "" + bookHistory.getBookId() + ";;";
		save += bookHistory.getActualHistory() + ";;";
		save += bookHistory.getBackCounter() + ";;";
		for (final HistoryBean historyBean : bookHistory.getHistory())
		{
			save += HistoryBean.toSaveString(historyBean) + ";";
		}
		return save;
	}

	public static BookHistory fromSaveString(final String bookHistoryStr)
	{
		final String[] infos = bookHistoryStr.split(";;");
		// A history with no entries ends with ";;", and split drops that trailing empty part, so
		// the string yields three parts and null.
		if (infos.length == 4)
		{
			final String bookId = infos[0];
			final int actualHistory = Integer.parseInt(infos[1]);
			final int backCounter = Integer.parseInt(infos[2]);
			final String[] historyStr = infos[3].split(";");
			final ArrayList<HistoryBean> history = new ArrayList<HistoryBean>();
			for (final String historyBeanStr : historyStr)
			{
				history.add(HistoryBean.fromSaveString(historyBeanStr));
			}
			return new BookHistory(bookId, history, actualHistory, backCounter);
		}
		else
		{
			return null;
		}
	}

	public static void saveBookHistory(final Context context, final String bookId, final BookHistory bookHistory)
	{
		final SharedPreferences sharedPreferences = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		// The key comes from the bookId argument, not from the id stored inside bookHistory;
		// commit writes synchronously.
		editor.putString("book_actual_page_" + bookId, BookHistory.toSaveString(bookHistory));
		editor.commit();
	}

}
