/*
 * Downloads an account book's EPUB in the background and shows its progress in a notification
 * keyed by the book's numeric id. onHandleIntent downloads to a temporary .epubdl file and may
 * then fetch or extract a cover. It writes a metadata XML next to the file, renames the download
 * to .epub and records the book id in the logged-in account's saved list. Each return path ends in
 * downloadFinish. On failure that method marks the notification failed and deletes the book's
 * files; on success it broadcasts a download-finished intent.
 */
package com.jallania.reader.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.jallania.reader.R;
import com.jallania.reader.account.AccountBooksSave;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.android.RessourcesManager;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.file.FileDownloader;
import com.jallania.reader.util.file.FileDownloaderListener;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.webservice.bean.Book;
import com.jallania.reader.webservice.bean.LoginBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class BookDownloadService extends IntentService {
	/**
	 * Intent extra key under which callers pass the Parcelable Book to download.
	 */
	public static final String BOOK_EXTRA = "book_param";
	/**
	 * Both notification fields are assigned at the start of onHandleIntent, before the progress
	 * listener or downloadFinish reads them. IntentService handles intents one at a time, so one
	 * pair serves the current book.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder nBuilder;
	
	public BookDownloadService() {
		super("BookDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Utils.cleanBooks(this);
		Book book = (Book)intent.getParcelableExtra(BOOK_EXTRA);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nBuilder = new NotificationCompat.Builder(this);
		nBuilder.setContentTitle(book.getTitle())
 		    .setContentText(RessourcesManager.getStringFromName(this, "download_in_progress"))
 		    .setSmallIcon(R.drawable.ic_launcher);
		
		String publisher = "";
		// The download goes to a .epubdl name first, so the final .epub path only appears after
		// the metadata file is written.
		String localPathdl = EpubManager.getEpubPath(this) + book.getId() + ".epubdl";
		String localPath = EpubManager.getEpubPath(this) + book.getId() + ".epub";
		String urlStr = book.getBookUrl();
		// The book id must be numeric because it doubles as the notification id, so every update
		// for a book replaces the same notification. A non-numeric id throws NumberFormatException
		// before any download starts.
		final int id = Integer.parseInt(book.getId());
		FileDownloaderListener fileDownloaderListener = new FileDownloaderListener() {

			@Override
			public void updateProgress(int progress) {
				// Progress is drawn against a maximum of 100, so the listener's value is shown as
				// a percentage; each call re-posts the notification under the same id.
				nBuilder.setProgress(100, progress, false);
				notificationManager.notify(id, nBuilder.build());
				
			}
		};
		
		FileDownloader fileDownloader = new FileDownloader();
		// A false result is reported with the error response, so downloadFinish shows the failure
		// and deletes this book's files.
		if(!fileDownloader.downloadFile(urlStr, localPathdl, fileDownloaderListener)){
			downloadFinish("internal_message_system:error:", book.getId());
			return;
		} else {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Cover handling is opt-in through the default preference "jallania_download_cover",
			// which is off unless set.
			boolean downloadCover = sharedPreferences.getBoolean("jallania_download_cover", false);
			if(downloadCover){
				if(book.getCoverUrl() != null && !book.getCoverUrl().equals("")){
					String extensionCover = "";
					if(book.getCoverUrl().contains("."))
						extensionCover = book.getCoverUrl().substring(book.getCoverUrl().lastIndexOf("."));
					String localPathCover = EpubManager.getEpubPath(this) + book.getId() + extensionCover;
					// Only spaces are percent-encoded; other characters are passed through
					// unchanged.
					String urlStrCover = book.getCoverUrl().replace(" ", "%20");
					
					if(isInsideEpubFolder(localPathCover))
						fileDownloader.downloadFile(urlStrCover, localPathCover);
				} else {
					// With no cover URL, the cover is read from the temporary .epubdl file,
					// because the rename to .epub has not happened yet.
					Utils.getCoverFormEpub(this, book.getId() + ".epubdl", book.getId());
				}
			}
			/*Create the meta XML */
			String metaLocalPath = EpubManager.getEpubPath(this) + book.getId() + ".xml";
			
			// Title and cover URL go through textToXMLText, while the id, dates and version are
			// inserted as they are. The publisher element is always empty here.
			String metaContent = "<book_meta><title>" + Utils.textToXMLText(book.getTitle())+"</title>"
									+ "<cover_url>"+ Utils.textToXMLText(book.getCoverUrl()) + "</cover_url>"
			 						+ "<id>" + book.getId() + "</id>"
			 						+ "<publisher>" + publisher + "</publisher>"
			 						+ "<dateModified>" + book.getDateModified() + "</dateModified>"
			 						+ "<dateAdded>" + book.getDateAdded() + "</dateAdded>"
			 						+ "<version>" + book.getVersion() + "</version>"
			 						+ "</book_meta>";
			try {
				File file = new File(metaLocalPath);

				// if file doesnt exists, then create it
				if (!file.exists()) {
					file.createNewFile();
				}

				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				BufferedWriter bw = new BufferedWriter(fw);
				// The inner finally closes the writer even if the write throws, and the
				// IOException then reaches the outer catch.
				try {
					bw.write(metaContent);
				} finally {
					bw.close();
				}

			} catch (IOException e) {
				PubliLog.e("jallaniaReader", e.getMessage(), e);
				// A failed metadata write is treated the same as a failed download, including
				// deletion of the downloaded file.
				downloadFinish("internal_message_system:error:", book.getId());
				return;
			}
			EpubManager.renameEpubFile(localPathdl, localPath);
			
			nBuilder.setContentText(RessourcesManager.getStringFromName(this, "download_complete")).setProgress(0, 0, false);
			notificationManager.notify(id, nBuilder.build());
			
			// The saved id list for the logged-in account is loaded from storage and the new id is
			// added, keeping the local account list in step with completed downloads.
			LoginBean loginBean = LoginBean.getSharedLoginBean(getApplicationContext());
			AccountBooksSave accountBooksSave = new AccountBooksSave(String.valueOf(loginBean.getId()));
			accountBooksSave = accountBooksSave.loadBooksIds(getApplicationContext());
			
			AccountBooksSave.addBookId(getApplicationContext(), book.getId(), accountBooksSave);
			downloadFinish("", book.getId());
		}
	}
	
	/**
	 * Both paths are resolved canonically, which follows ".." and links, and the target must lie
	 * strictly below the folder. For example, base/12.jpg passes, while base/../x or base itself
	 * fails. Any IOException counts as outside.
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

	/**
	 * An error or warning response marks the notification failed and deletes each file in the
	 * jallaniaEpub folder that Utils.isFileOfBook matches for this id; no broadcast is sent then.
	 * Any other response, which is the empty string in this file, is broadcast as
	 * "response_constant".
	 */
	private void downloadFinish(String response, String id){
		if(IMSManager.isError(response) || IMSManager.isWarning(response)){
			nBuilder.setContentText(RessourcesManager.getStringFromName(this, "download_fail")).setProgress(0, 0, false);
			notificationManager.notify(Integer.parseInt(id), nBuilder.build());
			File folder = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/"
					+ "jallaniaEpub"
					+ "/");
			// The folder is created if needed before listing. A null listFiles result is mapped to
			// an empty array, so the loop simply does nothing.
			folder.mkdirs();
			File[] files = folder.listFiles();
			for (final File fileEntry : files == null ? new File[0] : files) {
				if(Utils.isFileOfBook(fileEntry.getName(), id)){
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
