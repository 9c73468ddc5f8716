/*
 * One history entry: a tag plus position fields (idref, spine item page index, href, base URL). It
 * is converted to and from a JSON string so that BookHistory can join entries into its saved text.
 * Both conversions log a JSONException and return null instead of throwing.
 */
package com.jallania.reader.bookutils.history;

import com.jallania.reader.util.logs.PubliLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryBean
{
	/**
	 * Possible tag values; nothing in this class checks that a tag is one of them.
	 */
	public static final String TAG_TOC = "TOC";
	public static final String TAG_ONPAGINATIONCHANGED = "OPC";
	public static final String TAG_OPENPAGE = "OPENPAGE";

	/**
	 * JSON keys; the page index is written under the short key "sipi".
	 */
	private static String JSON_TAG = "tag";
	private static String JSON_IDREF = "idref";
	private static String JSON_SPINEITEMPAGEINDEX = "sipi";
	private static String JSON_HREF = "href";
	private static String JSON_BASEURL = "baseurl";

	private String tag = "";
	private String idRef = "";
	/**
	 * The defaults keep every field non-null, so a fresh bean still writes all five keys.
	 */
	private int spineItemPageIndex = 0;
	private String href = "";
	private String baseURL = "";

	/**
	 * Default constructure
	 */
	public HistoryBean()
	{

	}

	/**
	 * Constructure with param
	 *
	 * @param tag
	 */
	public HistoryBean(final String tag)
	{
		this.tag = tag;
	}

	/**
	 * @return the tag
	 */
	public String getTag()
	{
		return tag;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(final String tag)
	{
		this.tag = tag;
	}

	/**
	 * @return the idRef
	 */
	public String getIdRef()
	{
		return idRef;
	}

	/**
	 * @param idRef
	 *            the idRef to set
	 */
	public void setIdRef(final String idRef)
	{
		this.idRef = idRef;
	}

	/**
	 * @return the spineItemPageIndex
	 */
	public int getSpineItemPageIndex()
	{
		return spineItemPageIndex;
	}

	/**
	 * @param spineItemIndex
	 *            the spineItemPageIndex to set
	 */
	public void setSpineItemPageIndex(final int spineItemIndex)
	{
		this.spineItemPageIndex = spineItemIndex;
	}

	/**
	 * @return the href
	 */
	public String getHref()
	{
		return href;
	}

	/**
	 * @param href
	 *            the href to set
	 */
	public void setHref(final String href)
	{
		this.href = href;
	}

	/**
	 * @return the baseURL
	 */
	public String getBaseURL()
	{
		return baseURL;
	}

	/**
	 * @param baseURL
	 *            the baseURL to set
	 */
	public void setBaseURL(final String baseURL)
	{
		this.baseURL = baseURL;
	}

	public static String toSaveString(final HistoryBean historyBean)
	{
		final JSONObject json = new JSONObject();

		try
		{
			json.put(HistoryBean.JSON_TAG, historyBean.getTag());
			json.put(HistoryBean.JSON_IDREF, historyBean.getIdRef());
			// Stored as a JSON number, which fromSaveString reads back with getInt.
			json.put(HistoryBean.JSON_SPINEITEMPAGEINDEX, historyBean.getSpineItemPageIndex());
			json.put(HistoryBean.JSON_HREF, historyBean.getHref());
			json.put(HistoryBean.JSON_BASEURL, historyBean.getBaseURL());
		}
		catch (final JSONException e)
		{
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
			return null;
		}
		return json.toString();
	}

	public static HistoryBean fromSaveString(final String histoStringStr)
	{
		try
		{
			final JSONObject json = new JSONObject(histoStringStr);

			// getString and getInt throw when a key is missing, so an entry without any one of the
			// five keys is rejected as a whole.
			final String tag = json.getString(HistoryBean.JSON_TAG);
			final String idRef = json.getString(HistoryBean.JSON_IDREF);
			final int sipi = json.getInt(HistoryBean.JSON_SPINEITEMPAGEINDEX);
			final String href = json.getString(HistoryBean.JSON_HREF);
			final String baseURL = json.getString(HistoryBean.JSON_BASEURL);

			final HistoryBean bean = new HistoryBean(tag);
			bean.setBaseURL(baseURL);
			bean.setHref(href);
			bean.setIdRef(idRef);
			bean.setSpineItemPageIndex(sipi);

			return bean;
		}
		catch (final JSONException e)
		{
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
		}
		// Reached only after a parse failure, because the try block returns on success.
		return null;
	}
}
