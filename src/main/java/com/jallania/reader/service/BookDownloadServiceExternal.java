/*
 * Imports an EPUB from the location given by an ImportInfo, following the same steps as the
 * account download service but without any account bookkeeping. The file is downloaded to a
 * temporary .epubdlext name built from the import id. The final .epub and the metadata XML use
 * EpubManager.getCopyId of that id. Every notification update uses the fixed id -600, so a new
 * import's notification replaces the previous one. Each return path ends in downloadFinish, which
 * cleans up the copy id's files on error or broadcasts the shared download-finished intent
 * otherwise.
 */
package com.jallania.reader.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.jallania.reader.R;
import com.jallania.reader.bookutils.importation.ImportInfo;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.android.RessourcesManager;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.file.FileDownloader;
import com.jallania.reader.util.file.FileDownloaderListener;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BookDownloadServiceExternal extends IntentService {
	public static final String IMPORT_INFO_EXTRA = "importInfo";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder nBuilder;
	
	public BookDownloadServiceExternal() {
		super("BookDownloadServiceExternal");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cleanup call is given this service's own temporary suffix, .epubdlext.
		Utils.cleanBooks(this, ".epubdlext");
		ImportInfo importInfo = (ImportInfo)intent.getParcelableExtra(IMPORT_INFO_EXTRA);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nBuilder = new NotificationCompat.Builder(this);
		nBuilder.setContentTitle(importInfo.getTitle())
 		    .setContentText(RessourcesManager.getStringFromName(this, "download_in_progress"))
 		    .setSmallIcon(R.drawable.ic_launcher);
		
		// The temporary name uses the raw import id, while the final .epub, the metadata and the
		// failure cleanup all use the copy id.
		String localPathdl = EpubManager.getEpubPath(this) + importInfo.getId() + ".epubdlext";
		String localPath = EpubManager.getEpubPath(this) + EpubManager.getCopyId(importInfo.getId()) + ".epub";
		// The import path is passed to the downloader as the URL to fetch.
		String urlStr = importInfo.getPath();
		FileDownloaderListener fileDownloaderListener = new FileDownloaderListener() {

			@Override
			public void updateProgress(int progress) {
				nBuilder.setProgress(100, progress, false);
				// Progress goes against a maximum of 100 and is always posted under the fixed
				// notification id -600.
				notificationManager.notify(-600, nBuilder.build());
				
			}
		};
		
		FileDownloader fileDownloader = new FileDownloader();
		if(!fileDownloader.downloadFile(urlStr, localPathdl, fileDownloaderListener)){
			downloadFinish("internal_message_system:error:", -600,
					EpubManager.getCopyId(importInfo.getId()));
			return;
		} else {
			// The date added is the current time, formatted as yyyy-MM-dd HH:mm:ss with an English
			// locale so the text does not depend on the device language.
			Calendar calendar = Calendar.getInstance();
		    long millis = calendar.getTimeInMillis();
		    Date dateAdded = new Date(millis);
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
		    String dateAddedStr = formatter.format(dateAdded); 
		    
			/*Create the meta XML */
			String metaLocalPath = EpubManager.getEpubPath(this) + EpubManager.getCopyId(importInfo.getId()) + ".xml";
			
			// Imported books get an empty cover URL and publisher and a fixed version of 1.
			// dateModified is taken from the import info.
			String metaContent = "<book_meta><title>" + Utils.textToXMLText(importInfo.getTitle())+"</title>"
									+ "<cover_url></cover_url>"
			 						+ "<id>" + EpubManager.getCopyId(importInfo.getId()) + "</id>"
			 						+ "<publisher></publisher>"
			 						+ "<dateModified>" + importInfo.getModificationDate() + "</dateModified>"
			 						+ "<dateAdded>" + dateAddedStr + "</dateAdded>"
			 						+ "<version>1</version>"
			 						+ "</book_meta>";
			try {
				File file = new File(metaLocalPath);

				// if file doesnt exists, then create it
				if (!file.exists()) {
					file.createNewFile();
				}

				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					bw.write(metaContent);
				} finally {
					bw.close();
				}

			} catch (IOException e) {
				PubliLog.e("jallaniaReader", e.getMessage(), e);
				// A failed metadata write is reported like a failed download, so the copy id's
				// files are deleted.
				downloadFinish("internal_message_system:error:", -600,
						EpubManager.getCopyId(importInfo.getId()));
				return;
			}
			// The rename happens last, so a finished .epub exists only once its metadata has been
			// written.
			EpubManager.renameEpubFile(localPathdl, localPath);
			
			nBuilder.setContentText(RessourcesManager.getStringFromName(this, "download_complete")).setProgress(0, 0, false);
			notificationManager.notify(-600, nBuilder.build());
			
			downloadFinish("", -600, EpubManager.getCopyId(importInfo.getId()));
		}
	}
	
	/**
	 * The id parameter is the notification to update, which is always -600 here. copyId selects
	 * which files in jallaniaEpub are deleted on an error or warning response. Any other response
	 * is broadcast under com.jallania.reader.downloadfinish.
	 */
	private void downloadFinish(String response, int id, String copyId){
		if(IMSManager.isError(response) || IMSManager.isWarning(response)){
			nBuilder.setContentText(RessourcesManager.getStringFromName(this, "download_fail")).setProgress(0, 0, false);
			notificationManager.notify(id, nBuilder.build());
			File folder = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/"
					+ "jallaniaEpub"
					+ "/");
			folder.mkdirs();
			File[] files = folder.listFiles();
			// A null listFiles result is mapped to an empty array, so an unreadable folder just
			// skips the cleanup.
			for (final File fileEntry : files == null ? new File[0] : files) {
				if(Utils.isFileOfBook(fileEntry.getName(), copyId)){
					fileEntry.delete();
				}
			}
		} else {
			Intent intentBroadcat = new Intent("com.jallania.reader.downloadfinish");
			intentBroadcat.putExtra("response_constant", response);
			sendBroadcast(intentBroadcat);
			return;
		} 
	}
}
