package com.jallania.reader.webservice.bean;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Logged-in user data, kept in the "JallaniaReader" shared preferences.
 */
public class LoginBean {

	private long id = 0;
	
	private String userName = "";
	
	private long contactId = 0;
	
	private String contactStr = "";
	
	
	public LoginBean() {
		// Do nothing
	}
	
	public LoginBean(long id, String userName, long contactId, String contactStr) {
		this.id = id;
		this.userName = userName;
		this.contactId = contactId;
		this.contactStr = contactStr;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the contactId
	 */
	public long getContactId() {
		return contactId;
	}

	/**
	 * @param contactId the contactId to set
	 */
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}
	

	/**
	 * @return the contactStr
	 */
	public String getContactStr() {
		return contactStr;
	}

	/**
	 * @param contactStr the contactStr to set
	 */
	public void setContactStr(String contactStr) {
		this.contactStr = contactStr;
	}
	
	public static LoginBean getSharedLoginBean(Context context) {
		SharedPreferences settings = 
			context.getSharedPreferences("JallaniaReader", 
					Context.MODE_PRIVATE);
		// With nothing stored, this reads back id -1 and contactId -1 with empty strings, unlike
		// the 0 defaults of the no-argument constructor.
		long id = settings.getLong("loginId", -1);
		String userName = settings.getString("userName", "");
		long contactId = settings.getLong("contactId", -1);
		String contactStr = settings.getString("contactStr", "");
		
		return new LoginBean(id, userName, contactId, contactStr);
	}
	
	public void saveInSharedPreferences(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"JallaniaReader", Context.MODE_PRIVATE);
        // The keys must match those read in getSharedLoginBean. commit writes synchronously on the
        // calling thread.
        SharedPreferences.Editor editor = settings.edit();
        
        // Saving vars in preferences file
        editor.putLong("loginId", this.id);
        editor.putString("userName", this.userName);
        editor.putLong("contactId", this.contactId);
        editor.putString("contactStr", this.contactStr);
        
        // Save vars
    	editor.commit();
		
	}
}
