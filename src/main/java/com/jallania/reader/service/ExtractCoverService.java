/*
 * Extracts a book's cover from an EPUB on the IntentService worker thread, passing the file name
 * and book id extras directly to Utils.getCoverFormEpub.
 */
package com.jallania.reader.service;

import android.app.IntentService;
import android.content.Intent;

import com.jallania.reader.util.Utils;

public class ExtractCoverService extends IntentService{
	public static String FILENAME_EPUB = "filename_epub";
	public static String IDSTR_EPUB = "idstr_epub";
	
	public ExtractCoverService() {
		super("ExtractCoverService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(FILENAME_EPUB);
		String idStr = intent.getStringExtra(IDSTR_EPUB);
		
		Utils.getCoverFormEpub(this, fileName, idStr);
	}
}
