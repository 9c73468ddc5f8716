/*
 * Fetches one book's cover on demand. When a URL extra is given, the cover is downloaded into the
 * EPUB folder as the book id plus the URL's extension. Otherwise it is extracted from the already
 * downloaded <id>.epub. Both paths proceed only when isInsideEpubFolder confirms the path resolves
 * strictly below the EPUB folder.
 */
package com.jallania.reader.service;

import android.app.IntentService;
import android.content.Intent;

import com.jallania.reader.util.Utils;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.file.FileDownloader;

import java.io.File;
import java.io.IOException;

public class CoverDownloadService extends IntentService {
	public final static String BOOK_ID = "book_id";
	public final static String URL_COVER = "url_cover";
	
	public CoverDownloadService() {
		super("CoverDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(URL_COVER);
		String idStr = intent.getStringExtra(BOOK_ID);
		FileDownloader fileDownloader = new FileDownloader();
		if(url != null && !url.equals("")){
			String extensionCover = "";
			if(url.contains("."))
				extensionCover = url.substring(url.lastIndexOf("."));
			String localPathCover = EpubManager.getEpubPath(this) + idStr + extensionCover;
			String urlStrCover = url.replace(" ", "%20");
			
			if(isInsideEpubFolder(localPathCover))
				fileDownloader.downloadFile(urlStrCover, localPathCover);
		} else {
			if(isInsideEpubFolder(EpubManager.getEpubPath(this) + idStr + ".epub"))
				Utils.getCoverFormEpub(this, idStr + ".epub", idStr);
		}
	}

	/**
	 * Canonical resolution follows ".." and links; an IOException counts as outside the folder.
	 */
	private boolean isInsideEpubFolder(String path) {
		try {
			String base = new File(EpubManager.getEpubPath(this)).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
