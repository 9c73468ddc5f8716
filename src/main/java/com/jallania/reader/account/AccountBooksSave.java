/*
 * Keeps a user's list of book ids in the private SharedPreferences file "JallaniaReader", under
 * the key "bookList_" plus the user id. The list is stored as one string in which each id is
 * followed by ";".
 */
package com.jallania.reader.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class AccountBooksSave {
	
	private String userId = "";
	private ArrayList<String> booksIds = new ArrayList<String>();
	
	public AccountBooksSave(String userId) {
		this.userId = userId;
	}
	
	public AccountBooksSave(String userId, ArrayList<String> booksIds) {
		this.userId = userId;
		this.booksIds = booksIds;
	}
		
	public void saveBooksIds(Context context){
		
		String idsToSave = "";
		// For ids ["a", "b"] the stored value is "a;b;". An empty list stores "". An id that
		// contains ";" comes back as two ids.
		for (String id : booksIds) {
			idsToSave = idsToSave + id + ";";
		}
		
		SharedPreferences prefs = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("bookList_"+userId,idsToSave);

		editor.commit();		
	}
	
	public AccountBooksSave loadBooksIds(Context context){
		SharedPreferences prefs = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
		String idsSaved = prefs.getString("bookList_"+userId, "");
		// Ids are appended to the current list rather than replacing it, so loading twice
		// duplicates them. String.split drops the trailing empty piece, so "a;b;" yields ["a",
		// "b"].
		if(!idsSaved.equals("")){
			for (String id : idsSaved.split(";")) {
				booksIds.add(id);
			}
		}
		return this;
	}
	
	public static void addBookId(Context context, String id, AccountBooksSave accountBooksSave){
		accountBooksSave.getBooksIds().add(id);
		accountBooksSave.saveBooksIds(context);
	}
	

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public ArrayList<String> getBooksIds() {
		return booksIds;
	}

	public void setBooksIds(ArrayList<String> booksIds) {
		this.booksIds = booksIds;
	}


}
