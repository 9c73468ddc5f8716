/*
 * Shows the logged-in account's books as a table so the user can download them. onCreate shows a
 * wait dialog and starts an AsyncTask that calls the "books"/"get" service with the device id and
 * a "minimum" option. On an "OK" reply it sorts the books by title, records every id in
 * AccountBooksSave, and adds one row per book. A book is skipped if an .epub or .epubdl file for
 * it already exists, unless the server's modification date is newer than the local metadata. Each
 * row's download button checks connectivity and the mobile-data preference, then downloadBook
 * removes the row through idStrToTableRow and starts BookDownloadService.
 */
package com.jallania.reader.view.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jallania.reader.R;
import com.jallania.reader.account.AccountBooksSave;
import com.jallania.reader.service.BookDownloadService;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.android.RessourcesManager;
import com.jallania.reader.util.android.SystemServiceUtils;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.imageloader.ImageLoader;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.ims.IMSQuestionInterface;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.webservice.ServicesConnector;
import com.jallania.reader.webservice.ServicesModel;
import com.jallania.reader.webservice.bean.Book;
import com.jallania.reader.webservice.bean.LoginBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ListEbookActivity extends Activity {

	/**
	 * Assigned only in the "OK" branch of onPostExecute; downloadBook uses it, which is reachable
	 * only from buttons created after that assignment.
	 */
	private TableLayout table;
	
	/**
	 * Book id to its table row, so downloadBook can remove the row of the book being downloaded; a
	 * repeated id overwrites the earlier row.
	 */
	private HashMap<String,TableRow> idStrToTableRow = new HashMap<String,TableRow>(); 
	private HashMap<String,Integer> titleToRowMap = new HashMap<String,Integer>();

	private String android_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_list_ebook);

		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// Emptied before each fresh load so rows from an earlier creation are not looked up.
		idStrToTableRow.clear();
		// The dialog id travels to the task as params[0] so that task can close exactly this
		// dialog.
		int idDialog = IMSManager.showWaitDialogWithId(this);
		(new LongRunningGetBooks()).execute(idDialog);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		IMSManager.closeAllIdAlertDialog();
	}

	private class LongRunningGetBooks extends AsyncTask<Object, Void, String> {
		
		/**
		 * Stays -1 until doInBackground stores the id passed from onCreate.
		 */
		private int idDialog = -1;
		
		@Override
		protected String doInBackground(Object... params) {
			idDialog = (Integer) params[0];
			
			String[] parameters = { "deviceId" };
			String[] parametersValue = { android_id };
			// Besides the device id, the string "minimum" is handed to ServicesModel as a further
			// argument.
			ServicesModel generalService = new ServicesModel("books", "get", parameters, parametersValue, new String[] { "minimum" });
			ServicesConnector servicesConnector = new ServicesConnector(generalService, ListEbookActivity.this);
			return servicesConnector.getResponse();
		}

		@Override
		protected void onPostExecute(String response) {
			// A null response skips straight to closeAllIdAlertDialog at the end, so the wait
			// dialog still goes away; the warning and error branches return early and close it
			// themselves.
			if (response != null) {
				if(IMSManager.isWarning(response)) {
					IMSManager.closeAlertDialog(idDialog);
					IMSManager.showWarningMessage(ListEbookActivity.this, response);
					return;
				} else if (IMSManager.isError(response)) {
					IMSManager.closeAlertDialog(idDialog);
					IMSManager.showErrorMessage(ListEbookActivity.this, response);
					return;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(response);
						String statusText = jsonObj.getString("status");
						if (statusText.equals("OK")) {
							ArrayList<Book> books = Utils.getBooksFromJson(response);
							
							// sortBooks sorts the list in place and returns it; the result is then
							// copied into a new ArrayList.
							books = new ArrayList<Book>(sortBooks(books));
							
							// list books in the epub folder
							ArrayList<String> ids = new ArrayList<String>();
							String jallaniaFolderPath = EpubManager.getEpubPath(ListEbookActivity.this);
							File jallaniaFolder = new File(jallaniaFolderPath);
							// File.list returns null if the folder does not exist, and the loop
							// then throws into the catch below, which shows the result-not-found
							// error.
							String[] epubFileNames = jallaniaFolder.list();
							for (String fileName : epubFileNames) {
								// Uses contains rather than a suffix check. ".epubdl" is stripped
								// first because stripping ".epub" first would turn "123.epubdl"
								// into "123dl" instead of "123".
								if(fileName.contains(".epub") || fileName.contains(".epubdl")) {
									String justId = fileName.replace(".epubdl", "");
									justId = justId.replace(".epub", "");
									ids.add(justId);
								}
							}

							/// Create book list on screen
							int indexOfRow = 0;
							ArrayList<String> booksIdsOfAccount = new ArrayList<String>();
							table = (TableLayout) findViewById(R.id.table_list_book);
							LoginBean loginBean = LoginBean.getSharedLoginBean(ListEbookActivity.this);
							// Saved ids are grouped under the logged-in user's id.
							AccountBooksSave accountBooksSave = new AccountBooksSave(String.valueOf(loginBean.getId()));
							for (Book book : books) {
								booksIdsOfAccount.add(book.getId());
								// Every book is recorded and saved on each iteration, including
								// books skipped further down.
								AccountBooksSave.addBookId(ListEbookActivity.this, (book.getId()), accountBooksSave);
								accountBooksSave.saveBooksIds(ListEbookActivity.this);
								
								// Local books are only listed again when the server copy is newer;
								// all others fall through and are always listed.
								if (ids.contains(book.getId())) { // Book exists in the epub folder.
									
									// if book is in the epub folder → only list it again if the JSON information is newer
									try {
										String dateModified = book.getDateModified();
										// The metadata path is built by appending the id and
										// ".xml" directly to the epub folder path.
										BufferedReader br = new BufferedReader(new FileReader(EpubManager.getEpubPath(ListEbookActivity.this) + book.getId() + ".xml"));
										String line;
										String metaActual = "";
								   		while ((line = br.readLine()) != null) {
								   			metaActual += line;
								   		}
								   		br.close();
								   		Book bookActual = Book.getBookFromMeta(metaActual);
								   		String dateModifiedActual = bookActual.getDateModified();
								   		String pattern = "yyyy-MM-dd HH:mm:ss";
								   		// Ok, retrieve and parse the dates.
							    		SimpleDateFormat formatter = new SimpleDateFormat(pattern, new Locale("en", "GB"));
							    		// If either date is missing, the comparison is skipped and
							    		// the book is listed again.
							    		if (dateModified != null && dateModifiedActual != null) {
								    		Date dDateModified = formatter.parse(dateModified);
								    		Date dDateModifiedActual = formatter.parse(dateModifiedActual);
		
								    		// Only a strictly later server date lists the book; an
								    		// equal or earlier date skips it.
								    		if (dDateModified.after(dDateModifiedActual)) {
								    			
								    		} else {
								    			continue;
								    		}
							    		}
									} catch (Exception e) {
										PubliLog.e("jallaniaReader", e.getMessage(), e, true);
										// Any failure, such as a missing .xml file or an
										// unparsable date, is logged and the book is left off the
										// list.
										continue;
									}
								}

								TableRow book_row = new TableRow(ListEbookActivity.this);
								// Children weigh 1 (cover), 2 (text) and 1 (button) against this
								// sum of 4, giving them a quarter, a half and a quarter of the row
								// width.
								book_row.setWeightSum(4);
								book_row.setBackgroundColor(getResources().getColor(R.color.jallania_table_bg));
								TableLayout.LayoutParams paramsRow = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								// A 2dp bottom margin separates consecutive rows.
								paramsRow.bottomMargin = Utils.dpToPixel(ListEbookActivity.this, 2);
								table.addView(book_row, paramsRow);
								
								// Cover
								ImageView imageViewCover = new ImageView(ListEbookActivity.this);
								imageViewCover.setScaleType(ScaleType.CENTER_INSIDE);
								final int dp10 = Utils.dpToPixel(ListEbookActivity.this, 10);
								imageViewCover.setPadding(dp10, dp10, dp10, dp10);
								int loader = R.drawable.no_cover;
								// Only spaces are percent-encoded; other characters in the cover
								// URL are passed unchanged.
								String image_url = book.getCoverUrl().replace(" ", "%20");
								// A new ImageLoader is created per row, and the no_cover drawable
								// is passed alongside the URL to displayImage.
								ImageLoader imgLoader = new ImageLoader(getApplicationContext());
								imgLoader.displayImage(image_url, loader, imageViewCover);
								TableRow.LayoutParams paramsImageViewCover = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT
											                                                                , Utils.dpToPixel(ListEbookActivity.this, 100), 1);
								book_row.addView(imageViewCover, paramsImageViewCover);
								
								// Text layout
								LinearLayout textLayout = new LinearLayout(ListEbookActivity.this);
								// Two children of weight 1 against a sum of 2 put the title in the
								// top half and the download label in the bottom half.
								textLayout.setWeightSum(2);
								textLayout.setOrientation(LinearLayout.VERTICAL);
								TableRow.LayoutParams paramsTextLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT
											                                                                , Utils.dpToPixel(ListEbookActivity.this, 100), 2);
								book_row.addView(textLayout, paramsTextLayout);
								
								// Book title text
								TextView bookTitle = new TextView(ListEbookActivity.this);
								bookTitle.setText(book.getTitle());
								bookTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
								bookTitle.setGravity(Gravity.START | Gravity.TOP);
								LinearLayout.LayoutParams paramsTextBookTitle = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1.0f);
								textLayout.addView(bookTitle, paramsTextBookTitle);
								
								// Download text
								TextView downloadText = new TextView(ListEbookActivity.this);
								downloadText.setText(RessourcesManager.getStringFromName(ListEbookActivity.this, "download"));
								downloadText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
								downloadText.setGravity(Gravity.END | Gravity.BOTTOM);
								LinearLayout.LayoutParams paramsTextDownload = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1.0f);
								textLayout.addView(downloadText, paramsTextDownload);
								
								// Download icon
								ImageButton imageViewDownload = new ImageButton(ListEbookActivity.this);
								// The Book is stored on the button so the listener reads it from
								// the clicked view rather than from the loop variable.
								imageViewDownload.setTag(book);
								imageViewDownload.setScaleType(ScaleType.CENTER_INSIDE);
								imageViewDownload.setPadding(dp10, dp10, dp10, dp10);
								imageViewDownload.setBackgroundColor(getResources().getColor(R.color.jallania_table_bg));
								imageViewDownload.setImageResource(R.drawable.download);
								TableRow.LayoutParams paramsImageViewDownload = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT
										                                                                , Utils.dpToPixel(ListEbookActivity.this, 100), 1);
								book_row.addView(imageViewDownload, paramsImageViewDownload);

								idStrToTableRow.put(book.getId(), book_row);
								// Two books with the same title share one key, so the later one
								// overwrites the earlier entry.
								titleToRowMap.put(book.getTitle(), indexOfRow);

								// → when the icon is clicked, the book download starts
								imageViewDownload.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										final Book book = (Book) v.getTag();

										SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ListEbookActivity.this);
										
										SystemServiceUtils systemServiceUtils = new SystemServiceUtils(ListEbookActivity.this);
										// Mobile-data downloads are disabled unless the preference
										// has been set to true.
										final boolean useMobile = preferences.getBoolean("jallania_use_mobile_data", false);
										boolean haveWifi = systemServiceUtils.isWifiConnected();
										boolean haveInternet = systemServiceUtils.isDeviceConnectedToInternet();
										// No internet shows a warning. Without Wi-Fi, downloads
										// are refused when mobile data is off, and need a yes on
										// the question dialog when it is on. With Wi-Fi the
										// download starts directly.
										if(!haveInternet) {
											IMSManager.showWarningMessage(ListEbookActivity.this, "internal_message_system:warning:ims.warning.internet_required");
										} else if(!haveWifi) {
											if(!useMobile) {
												IMSManager.showWarningMessage(ListEbookActivity.this, "internal_message_system:warning:ims.warning.no_mobile_data");
											} else {
									        	IMSQuestionInterface imsQuestionInterface = new IMSQuestionInterface() {
													
													@Override
													public void positiveResponse() {
														downloadBook(book);
													}

													@Override
													public void negativeResponse() { /* Dont have to do anything */ }
												};
												IMSManager.showQuestionMessage(ListEbookActivity.this, "internal_message_system:question:ims.question.download_mobile_data", "internal_message_system:question:ims.question.download_mobile_data.title", imsQuestionInterface);
											}
										} else {
											downloadBook(book);
										}
									}
								});
							}
						} else if (statusText.equals("ZERO_RESULTS")) {
							IMSManager.closeAlertDialog(idDialog);
			                IMSManager.showInformationMessage(ListEbookActivity.this,
			                                                   "internal_message_system:information:ims.information.no_book_on_account");
						} else if (statusText.equals("LOGIN_REQUIRED")) {
			                // LOGIN_REQUIRED stores logout_boolean true in the private
			                // "JallaniaReader" preferences, using commit so it is written
			                // synchronously, and then finishes this activity.
			                SharedPreferences sharedPreferences = getSharedPreferences("JallaniaReader", MODE_PRIVATE);
			                SharedPreferences.Editor editor = sharedPreferences.edit();
			                editor.putBoolean("logout_boolean", true);
			                editor.commit();
			                
			                IMSManager.closeAlertDialog(idDialog);
			                
			                finish();
						}
					} catch (Exception e) {
						// JSON errors, a missing "status" key, a missing epub folder or a null
						// title all end here with an error message.
						IMSManager.closeAlertDialog(idDialog);
						PubliLog.e("jallaniaReader", e.getMessage(), e);
						IMSManager.showErrorMessage(ListEbookActivity.this, "internal_message_system:error:ims.error.result_not_found");
					}
				}
			}
			// Runs after "OK", "ZERO_RESULTS", "LOGIN_REQUIRED", unmatched statuses and null
			// responses, closing every tracked dialog including the wait dialog.
			IMSManager.closeAllIdAlertDialog();
		}
	}

	private void downloadBook(Book book) {
		IMSManager.showToastMessage(ListEbookActivity.this,
        		"internal_message_system:toast:ims.toast.book_start_download");
		
		TableRow tableRow = idStrToTableRow.get(book.getId());
		
		// Removing the row prevents the same book from being started twice from this screen.
		table.removeView(tableRow);
		
		Intent intent = new Intent(this, BookDownloadService.class);
		// The whole Book object is passed to the service as the "book_param" extra.
		intent.putExtra("book_param", book);
        startService(intent);
	}
	
	private List<Book> sortBooks(List<Book> books) {
		Collections.sort(books, new Comparator<Book>() {
			@Override
			public int compare(Book lhs, Book rhs) {
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; a null title
				// throws, and onPostExecute catches it.
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});
		
		return books;
	}
}
