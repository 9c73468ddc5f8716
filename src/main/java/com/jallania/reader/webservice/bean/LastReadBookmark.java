package com.jallania.reader.webservice.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bookmark bean passed between components through a Parcel. Every field is a string.
 */
public class LastReadBookmark implements Parcelable{

	public LastReadBookmark(Parcel in) {
		// Must read exactly the six strings that writeToParcel writes, in the same order: bookId,
		// data, id, modified, created, bookmarkType.
		String []members = new String[6];
		in.readStringArray(members);
		this.bookId = members[0];
		this.data = members[1];
		this.id = members[2];
		this.modified = members[3];
		this.created = members[4];
		this.bookmarkType = members[5];
	}

	public LastReadBookmark(String bookId, String data, String id, String modified, String created, String bookmarkType) {
		this.bookId = bookId;
		this.data = data;
		this.id = id;
		this.modified = modified;
		this.created = created;
		this.bookmarkType = bookmarkType;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the contract read by the Parcel constructor. Changing one side means
		// changing the other.
		dest.writeStringArray(new String[] {this.bookId,
				this.data, this.id, this.modified, this.created, 
				this.bookmarkType});
	}
	
	public static final Parcelable.Creator<LastReadBookmark> CREATOR
    = new Parcelable.Creator<LastReadBookmark>() {
		public LastReadBookmark createFromParcel(Parcel in) {
			return new LastReadBookmark(in);
			
		}
		
		public LastReadBookmark[] newArray(int size) {
			return new LastReadBookmark[size];
		}
	};
	

	private String bookId = "";
	private String data = "";
	private String id = "";
	private String modified = "";
	private String created = "";
	private String bookmarkType = "1";
	
	

	
	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @return the bookId
	 */
	public String getBookId() {
		return bookId;
	}

	/**
	 * @param bookId the bookId to set
	 */
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the modified
	 */
	public String getModified() {
		return modified;
	}

	/**
	 * @param modified the modified to set
	 */
	public void setModified(String modified) {
		this.modified = modified;
	}

	/**
	 * @return the created
	 */
	public String getCreated() {
		return created;
	}

	/**
	 * @param created the created to set
	 */
	public void setCreated(String created) {
		this.created = created;
	}


	/**
	 * @return the bookmarkType
	 */
	public String getBookmarkType() {
		return bookmarkType;
	}

	/**
	 * @param bookmarkType the bookmarkType to set
	 */
	public void setBookmarkType(String bookmarkType) {
		this.bookmarkType = bookmarkType;
	}
	
	/**
	 * Method that create a LastReadBookmark object from 
	 * its JSON representation
	 * @param bookId Id of book
	 * @param lastReadBookmark JSON with bookmark info
	 * @return Bean LastReadBookmark with bookId and values from 
	 * JSON, or null if a value is missing
	 */
	public static LastReadBookmark fromJSON(String bookId, JSONObject lastReadBookmark) {
		// A single missing key gives null rather than a partly filled bean. bookId comes from the
		// caller, not from the JSON.
		LastReadBookmark bookmark = null;
		
		try {
			// getString coerces non-string JSON values, so a numeric id or bookmarkType is read as
			// its text.
			String data = lastReadBookmark.getString("data");
			String id = lastReadBookmark.getString("id");
			String modified = lastReadBookmark.getString("modified");
			String created = lastReadBookmark.getString("created");
			String bookmarkType = lastReadBookmark.getString("bookmarkType");
			
			bookmark = new LastReadBookmark(bookId, data, id, modified, created, bookmarkType);
		} catch (JSONException e) {
			// Nothing to do
		}
		
		return bookmark;
	}
	
	/**
	 * Method for convert LastReadBookmark object into
	 * JSON format string
	 * @param lastReadBookmark Bean
	 * @return JSON string
	 */
	public static String toJSON (LastReadBookmark lastReadBookmark) {
		// id and bookmarkType are written without quotes, so they must already hold JSON literals
		// such as numbers. bookId is not written. Example: data "p5", id "12", type "1" give
		// {"data":"p5","id":12,...,"bookmarkType":1}.
		String jsonResult = "{";
		
		jsonResult += "\"data\":" + JSONObject.quote(lastReadBookmark.getData()) + ",";
		jsonResult += "\"id\":" + lastReadBookmark.getId() + ",";
		jsonResult += "\"modified\":" + JSONObject.quote(lastReadBookmark.getModified()) + ",";
		jsonResult += "\"created\":" + JSONObject.quote(lastReadBookmark.getCreated()) + ",";
		jsonResult += "\"bookmarkType\":" + lastReadBookmark.getBookmarkType();
		
		jsonResult += "}";
		return jsonResult;
	}
}
