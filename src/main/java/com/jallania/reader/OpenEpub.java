/*
 * Receives an EPUB through the launching intent's data URI and asks whether to open it in the
 * reader or copy it into the library. A content URI is copied into a fixed cache file. A file URI
 * is used where it lies. An http or https URI is downloaded into the cache file on a background
 * thread behind a progress dialog. Each of these three paths then calls showOptionsDialog. Any
 * other scheme is mailed as a report from a background thread when the device is online, and the
 * activity finishes. The create flag, onResume and onStop together end the activity once the user
 * leaves it, so it does not come back after the chosen screen starts.
 */
package com.jallania.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jallania.reader.util.Utils;
import com.jallania.reader.util.android.RessourcesManager;
import com.jallania.reader.util.android.SystemServiceUtils;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.file.FileDownloader;
import com.jallania.reader.util.file.FileDownloaderListener;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.ims.IMSQuestionInterface;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.util.web.GMailSender;
import com.jallania.reader.view.ebook.bookviewer.ContainerHolder;
import com.jallania.reader.view.ebook.bookviewer.WebViewActivity;
import com.jallania.reader.view.ebook.bookviewer.model.OpenPageRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;

public class OpenEpub extends Activity {

	/**
	 * True until the first onResume; every later resume finishes the activity.
	 */
	private boolean create = true;
	/**
	 * Where the EPUB is read from: the cache file for content and web URIs, the decoded file path
	 * for file URIs. Both answers of the options dialog use it.
	 */
	private String path;
	private FileDownloader fileDownloader = new FileDownloader();
	private ProgressDialog progressDialog;
	private Uri u;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_externalepub);

		create = true;

		String tempFolderPath = this.getCacheDir().getAbsolutePath();
		path = tempFolderPath+"/jallaniaTempEpub.epub";

		// A cache file left from an earlier run is deleted, so an old book is not picked up when
		// this copy or download fails.
		File tmp = new File(path);
		if(tmp.exists()){
			tmp.delete();
		}

		// The Readium native layer gets its error handler and cache folder here, before
		// showOptionsDialog opens any book.
		EpubManager.setEpub3ErrorHandler();
		EPub3.setCachePath(tempFolderPath);

		u = getIntent().getData();
		// A null data URI throws here; the activity expects to be started with one.
		String scheme = u.getScheme();

		// The attachment is copied into the cache file. If the stream or the cache file cannot be
		// opened, the method returns without showing the dialog.
		if ("content".equals(scheme)) {
			InputStream attachment;
			try {
				attachment = getContentResolver().openInputStream(u);
				OutputStream out;
				out = new FileOutputStream(path);
				Utils.copyStream(attachment, out);
			} catch (FileNotFoundException e) {
				return;
			}
			showOptionsDialog();
		}else if ("file".equals(scheme)) {
			try {
				// A file URI is read in place: `path` becomes the decoded path and the cache file
				// is not used. For example, "/sdcard/My%20Book.epub" becomes "/sdcard/My
				// Book.epub"; a "+" in the name stays a "+".
				path = URLDecoder.decode(u.getEncodedPath().replace("+", "%2B"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				PubliLog.e("jallaniaReader", "" + e1.getMessage(), e1);
			}
			showOptionsDialog();
		} else if(scheme.equals("http") || scheme.equals("https")){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.download_in_progress));
			progressDialog.setTitle(RessourcesManager.getStringFromName(this, "ims.wait.title"));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.show();

			// The download runs off the UI thread. Progress updates and the hand-off to the
			// options dialog are posted back with runOnUiThread, because Android views may only be
			// touched on that thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					FileDownloaderListener fileDownloaderListener = new FileDownloaderListener() {
						@Override
						public void updateProgress(final int progress) {
							OpenEpub.this.runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.setProgress(progress);
								}
							});
						}
					};
					// The dialog's maximum is 100, so the listener's values are taken as
					// percentages.
					boolean downloadOK = fileDownloader.downloadFile(u.toString(),path,fileDownloaderListener);
					if(downloadOK){
						if(progressDialog != null && progressDialog.isShowing() ){
							OpenEpub.this.runOnUiThread(new Runnable() {
								public void run() {
									// The progress dialog is closed on the UI thread, as the
									// options dialog replaces it.
									progressDialog.dismiss();
									showOptionsDialog();
								} 
							});
						}
					}else{
						progressDialog.dismiss();
						finish();
					}
				}
			});
			thread.start();

		} else {
			// For an unhandled scheme, the URI and its parts are mailed when the device is online.
			// Any send failure is ignored, and the activity closes either way.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					SystemServiceUtils systemServiceUtils = new SystemServiceUtils(OpenEpub.this);
					boolean connected = systemServiceUtils.isDeviceConnectedToInternet();
					if(connected){
						try{
							GMailSender sender = new GMailSender("sender@mail.example", "PASSWORD_PLACEHOLDER");
							sender.sendMail("New Scheme", "New sheme: "+scheme + " \n toString(): "+ u.toString()+" \n getEncodedPath(): "+ u.getEncodedPath() + " \n getHost(): "+u.getHost(),   
									"reader.example", "sender@mail.example");   
						}catch (Exception e) {
						}
					}
					finish();
				}
			});
			thread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows onCreate and only clears the flag. A later resume means the
		// user came back, so open dialogs are closed and the activity ends.
		if(create){
			create = false;
		}else{
			IMSManager.closeAllIdAlertDialog();
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen, including when WebViewActivity or MainActivity2 is started, closes
		// the dialogs and ends this activity.
		IMSManager.closeAllIdAlertDialog();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		IMSManager.closeAllIdAlertDialog();
	}

	/**
	 * Asks through IMSManager whether to open the book at path or copy it; the answer arrives in
	 * one of the two callbacks below.
	 */
	private void showOptionsDialog(){
		IMSQuestionInterface imsQuestionInterface = new IMSQuestionInterface() {

			@Override
			public void positiveResponse() {

				Container book_container = null;
				try{
					// A file that Readium cannot open shows the error message and leaves
					// book_container null, so nothing is started.
					book_container = EpubManager.openEpub(path);
				}catch(Exception e){
					IMSManager.showErrorMessage(OpenEpub.this, "internal_message_system:error:ims.error.epubwrong", "internal_message_system:error:ims.error.epubwrong.title");
				}
				
				if( book_container != null ){
					// The container is stored under its native pointer, and the same pointer
					// travels in the intent as container_id, so WebViewActivity can look the
					// container up again.
					ContainerHolder.getInstance().put(book_container.getNativePtr(), book_container);
					Intent intent = new Intent(OpenEpub.this, WebViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("container_id", book_container.getNativePtr());
					// Reading starts at the first spine item, so the book must have at least one.
					OpenPageRequest request = OpenPageRequest.fromIdref(book_container.getDefaultPackage().getSpineItems().get(0).getIdRef());
					try {
						intent.putExtra("openPageRequestData", request.toJSON().toString());
						startActivity(intent);
					} catch (JSONException e) {
						PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
					}
				}

			}

			@Override
			public void negativeResponse() {

				// The copy runs while a wait dialog is shown; the dialog is then closed and the
				// library screen MainActivity2 is started.
				int idDialog = IMSManager.showWaitDialogWithId(OpenEpub.this);
				EpubManager.copyEpub(OpenEpub.this, path);
				IMSManager.closeAlertDialog(idDialog);
				Intent intent = new Intent(OpenEpub.this, MainActivity2.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		};
		IMSManager.showQuestionMessage(this,
				"internal_message_system:question:ims.question.open_copy_book",
				"internal_message_system:question:ims.question.open_copy_book.title", 
				"open",
				"copy", imsQuestionInterface);
	}
}
