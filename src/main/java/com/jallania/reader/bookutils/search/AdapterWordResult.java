/*
 * List adapter that shows WordResult items, one row per item, each with a title and a sample text
 * rendered from HTML. It keeps its own reference to the list it gives ArrayAdapter, and getCount
 * and getView read that same list.
 */
package com.jallania.reader.bookutils.search;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jallania.reader.R;

import java.util.ArrayList;

public class AdapterWordResult extends ArrayAdapter<WordResult>
{
	private ArrayList<WordResult> wordResults;
	/**
	 * The inflater of this adapter's own activity.
	 */
	private LayoutInflater inflater = null;

	/**
	 * Constructor
	 *
	 * @param activity
	 * @param textViewResourceId
	 * @param wordResults
	 */
	public AdapterWordResult(final Activity activity, final int textViewResourceId, final ArrayList<WordResult> wordResults)
	{
		super(activity, textViewResourceId, wordResults);
		this.wordResults = wordResults;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	@Override
	public int getCount()
	{
		// Reads the list passed to the constructor, so its size is the row count.
		return wordResults.size();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ArrayAdapter#getPosition(java.lang.Object)
	 */
	@Override
	public int getPosition(final WordResult item)
	{
		return super.getPosition(item);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ArrayAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(final int position)
	{
		return super.getItemId(position);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final WordResult wordResult = wordResults.get(position);
		// Inflates a new row on every call rather than reusing convertView. With a null parent,
		// the layout root's own layout parameters are not applied.
		final View view = inflater.inflate(R.layout.search_list_layout, null);
		final TextView titleText = (TextView) view.findViewById(R.id.searchTitle);
		titleText.setText(wordResult.getTitle());
		final TextView sampleText = (TextView) view.findViewById(R.id.searchTextSample);
		// Html.fromHtml turns markup in the text, such as font colour tags, into styled text.
		sampleText.setText(Html.fromHtml(wordResult.getText()));
		return view;
	}
}
