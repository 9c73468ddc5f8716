/*
 * Lists the EPUB files stored in the app's epub folder as table rows, and lets the user sort,
 * filter, delete, update and open them. onCreateView reads each book's .xml sidecar, or the EPUB's
 * own package when the sidecar cannot be read, and orders the rows through sortBooks using the
 * saved sort preferences. updateProcess runs a Handler loop that starts BooksOfAccountService. The
 * broadcast receiver stores the latest versions and last-read bookmarks, then either rebuilds the
 * view through resetView or schedules the next run. The fields title, coverUrl and version are
 * scratch values written both by the row loop and by the receiver. The receiver is registered in
 * onResume and unregistered in onPause.
 */
package com.jallania.reader.view.ebook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jallania.reader.MainActivity2;
import com.jallania.reader.R;
import com.jallania.reader.account.AccountBooksSave;
import com.jallania.reader.bookutils.annotations.AnnotationsFileManager;
import com.jallania.reader.service.BookDownloadService;
import com.jallania.reader.service.BooksOfAccountService;
import com.jallania.reader.service.CoverDownloadService;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.analytics.AnalyticsManager;
import com.jallania.reader.util.analytics.Record;
import com.jallania.reader.util.android.RessourcesManager;
import com.jallania.reader.util.android.SystemServiceUtils;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.imageloader.ImageLoader;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.ims.IMSQuestionInterface;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.view.ebook.bookviewer.ContainerHolder;
import com.jallania.reader.view.ebook.bookviewer.WebViewActivity;
import com.jallania.reader.view.ebook.bookviewer.model.OpenPageRequest;
import com.jallania.reader.webservice.ServicesConnector;
import com.jallania.reader.webservice.ServicesModel;
import com.jallania.reader.webservice.bean.Book;
import com.jallania.reader.webservice.bean.LastReadBookmark;
import com.jallania.reader.webservice.bean.LoginBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.Container;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Each selection of this fragment's page rebuilds the whole list, through onPageSelected. Every
 * rebuild detaches and reattaches this same instance, so onCreateView runs again while the fields
 * keep their values.
 */
@SuppressWarnings({"deprecation"})
public class EbookView extends Fragment implements MainActivity2.ViewPagerListener
{
	// Holds the view passed to the latest deleteBook call, so the confirmation callback can reach
	// it after the dialog closes.
	private View view = null;
	private TableLayout table;
	private Context context;
	// Holds the book id of the latest deleteBook call. A second call made before the user answers
	// replaces both this and view.
	private String fileNameToDelete = "";

	// title, coverUrl and version are overwritten for every row in onCreateView and for every file
	// in the receiver's metadata loop, so they only mean something right after they are set.
	private String title = "";
	private String coverUrl = "";
	// Holds the version as a string, defaulting to "1" when the metadata has no version element;
	// it is parsed with Integer.parseInt where versions are compared.
	private String version = "";
	// Maps a row index in the table to the title shown in that row, for the search filter; it is
	// cleared at the start of each build.
	private HashMap<Integer, String> rowToTitleMap = new HashMap<Integer, String>();
	// Holds the id of every listed book whose file name does not start with "copy_", refilled on
	// each build.
	private ArrayList<String> listOfBookFromJallania = new ArrayList<String>();

	// Filled from the account broadcast and keyed by book id; LongRunningOpenBook reads it with
	// the numeric book id as a string. Entries are replaced per id and never cleared.
	private HashMap<String, LastReadBookmark> lastReadBookmarkByBookId = new HashMap<String, LastReadBookmark>();
	// Maps a book id to the version string the account service reported. It is cleared on each
	// account broadcast, so it reflects only the latest list.
	private HashMap<String, String> booksLastVersions = new HashMap<String, String>();
	// Holds one of the SORT_ values, saved under "sort_book_number" in the "JallaniaReader"
	// preferences. SORT_AUTHOR gets no highlighted button and no key in sortBooks.
	private int sortType;
	private static final int SORT_TITLE = 0;
	private static final int SORT_AUTHOR = 1;
	private static final int SORT_DATEADDED = 2;
	private static final int SORT_LASTREAD = 3;
	// True for ascending order, saved under "sort_book_number_asc".
	private boolean sortASC;

	// Makes the first updateProcess call of this instance schedule its run after 1 ms instead of
	// waiting; it is set to false right after.
	private boolean firstLoad = true;
	// True from the moment resetView queues a detach/attach until the onResume that follows it.
	// That onResume clears the flag instead of rebuilding again.
	private boolean resettingView = false;
	// Runs the account-service loop and lets the worker thread in checkBooksInView hand resetView
	// back to the thread that created this handler.
	private Handler handlerLoopUpdate = new Handler();
	private final Runnable runnableUpdate = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Each run asks BooksOfAccountService for the account's book list. The receiver's
			// handling of "com.jallania.reader.bookaccountlist" schedules the next run through
			// updateProcess when no rebuild is needed.
			Intent intentAccountSevice = new Intent(context, BooksOfAccountService.class);
			intentAccountSevice.putExtra("extra_loop", "update_loop");
			context.startService(intentAccountSevice);
		}
	};

	// Rebuilds the whole screen on every attach. It highlights the saved sort button and removes
	// or extracts sample books. It then adds one row per book, wires the sort buttons and the
	// search field, and restarts the update loop.
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();
		View rootView = inflater.inflate(R.layout.activity_myebooks, container, false);

		table = (TableLayout) rootView.findViewById(R.id.table_books);

		SharedPreferences preferences = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
		sortType = preferences.getInt("sort_book_number", SORT_TITLE);
		sortASC = preferences.getBoolean("sort_book_number_asc", true);
		// SORT_AUTHOR leaves this null, so no button is highlighted for it.
		Button sortTypeBtn = null;
		switch (sortType) 
		{
			case SORT_TITLE : sortTypeBtn = (Button) rootView.findViewById(R.id.btn_sort_book_title); break;
			case SORT_AUTHOR : break;
			case SORT_DATEADDED : sortTypeBtn = (Button) rootView.findViewById(R.id.btn_sort_book_dateadded); break;
			case SORT_LASTREAD : sortTypeBtn = (Button) rootView.findViewById(R.id.btn_sort_book_lastread); break;
		}
		if (sortTypeBtn != null)
		{
			sortTypeBtn.setBackgroundColor(getResources().getColor(R.color.jallania_blue_dark));
			// The arrow marks the direction: arrowDown for ascending, arrowUp for descending. Each
			// rebuild inflates a fresh layout, so the prefix does not pile up on the label.
			if (sortASC) 
			{
				sortTypeBtn.setText(RessourcesManager.getStringFromName(context, "arrowDown") + "   " + sortTypeBtn.getText());
			}
			else 
			{
				sortTypeBtn.setText(RessourcesManager.getStringFromName(context, "arrowUp") + "   " + sortTypeBtn.getText());
			}
		}

		// Sample copies are removed before listing once the library holds other books. An empty
		// library gets the samples extracted below.
		File [] booksFiles = new File(EpubManager.getEpubPath(getActivity())).listFiles();
		// onlySamples stays true only if every listed file starts with "copy_sample". An empty
		// library also leaves it true, so nothing is deleted then.
		boolean onlySamples = true;
		for (String fileName : EpubManager.getInnerBooks(getActivity()))
		{
			onlySamples &= fileName.startsWith("copy_sample");
		}
		if (booksFiles != null && !onlySamples)
		{
			for (File file : booksFiles) 
			{
				if (file.getName().startsWith("copy_sample")) 
				{
					file.delete();
				}
			}
		}
		// Yields an empty list when the folder holds no books, which triggers the sample
		// extraction below.
		List<String> list = sortBooks(EpubManager.getInnerBooks(getActivity()), sortType, sortASC);
		
		/*EXTRACT SAMPLE EPUB*/
		if (list.isEmpty())
		{
			try 
			{
				AssetManager assetManager = getActivity().getAssets();
				String[] filesPath = assetManager.list("epub");
				int cnt = 0;
				// Every asset under "epub" whose name contains ".epub" is copied as
				// copy_sample_N.epub, with N counting up from 0 in the order the assets are
				// listed.
				for (String fileName : filesPath)
				{
					if (fileName.contains(".epub"))
					{
						String name = "copy_sample_" + cnt++;
						InputStream in = assetManager.open("epub/" + fileName);
						File copy = new File(EpubManager.getEpubPath(getActivity()) + name  + ".epub");
						OutputStream out = new FileOutputStream(copy);
						Utils.copyStream(in, out);
						
						Container book_container = EpubManager.openEpub(copy.getAbsolutePath());
						if (book_container != null)
						{
							String title = book_container.getDefaultPackage().getTitle();
							// The sample id drops ":", spaces and "%20" from the package's unique
							// id. For example, "urn:uuid 12" becomes "copy_sample_urnuuid12".
							String id = "copy_sample_" + book_container.getDefaultPackage().getUniqueID().replace(":", "").replace(" ", "").replace("%20", "");
							
							String metaLocalPath = EpubManager.getEpubPath(getActivity()) + name + ".xml";
							long tsLong = Calendar.getInstance().getTimeInMillis();
							Date dateAdded = new Date(tsLong);
							// This zero-padded, most-significant-first format makes string order
							// match time order, which the SORT_DATEADDED keys in sortBooks depend
							// on.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String dateAddedStr = formatter.format(dateAdded);
							// The sidecar has an empty cover_url and no version element, so the
							// row loop treats the sample as version 1 and searches for a local
							// cover file.
							String metaContent = "<book_meta>" + 
													"<title>" + title + "</title>" +
													"<cover_url></cover_url>" + 
													"<id>" + id + "</id>" +
													"<dateModified></dateModified>" + 
													"<dateAdded>" + dateAddedStr + "</dateAdded>" +
												 "</book_meta>";
							try 
							{
								File file = new File(metaLocalPath);
	
								if (!file.exists()) 
								{
									file.createNewFile();
								}
	
								FileWriter fw = new FileWriter(file.getAbsoluteFile());
								BufferedWriter bw = new BufferedWriter(fw);
								bw.write(metaContent);
								bw.close();
							} 
							catch (IOException e) 
							{
								PubliLog.e("jallaniaReader", e.getMessage(), e);
							}
						}
					}
				}
				// Re-reads the folder so the samples just copied are listed and sorted.
				list = sortBooks(EpubManager.getInnerBooks(getActivity()), sortType, sortASC);
			}
			catch (Exception e) 
			{
				PubliLog.e("jallaniaReader", "" + e, e);
			}
		}
		/*END OF EXTRACT SAMPLE EPUB*/

		int row = 0;
		int dp5 = Utils.dpToPixel(getActivity(), 5);
		listOfBookFromJallania.clear();
		rowToTitleMap.clear();
		for (int f = 0; f < list.size(); f++) 
		{
			String fileName = list.get(f);
			// The row id is the file name with ".epub" removed; it names the sidecar, the cover
			// files and the row tag.
			String idStr = fileName.replace(".epub", "");
			if (!idStr.startsWith("copy_")) 
			{
				listOfBookFromJallania.add(idStr);
			}

			// The sidecar sits next to the EPUB as <id>.xml.
			File metaDataFile = new File(EpubManager.getEpubPath(getActivity()) + idStr + ".xml");

			try 
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(metaDataFile);
				doc.getDocumentElement().normalize();

				// Uses the first title and cover_url elements. A missing element makes item(0)
				// null, which throws and falls through to the catch below.
				title = doc.getElementsByTagName("title").item(0).getTextContent();
				coverUrl = doc.getElementsByTagName("cover_url").item(0).getTextContent();
				NodeList versionList = doc.getElementsByTagName("version");
				version = "1";
				if (versionList.getLength() > 0)
				{
					version = versionList.item(0).getTextContent();
				}
			} 
			catch (Exception e)
			{
				/*EBOOK WITHOUT METADATA FROM JALLANIA*/
				Container book_container = null;
				try 
				{
					book_container = EpubManager.openEpub(EpubManager.getEpubPath(getActivity()) + fileName);
				}
				catch (Exception ex) 
				{
					IMSManager.showErrorMessage(getActivity(), 
												"internal_message_system:error:ims.error.epubwrong", 
												"internal_message_system:error:ims.error.epubwrong.title");
					PubliLog.e("jallaniaReader", "" + ex.getMessage(), ex);
				}

				if (book_container != null)
				{
					title = book_container.getDefaultPackage().getTitle();
					coverUrl = "";
					version = "1";
				}
			}

			// A final copy is needed because the title field changes with each row, and the click
			// listener runs later.
			final String rowTitle = title;
			TableRow book_row = new TableRow(context);
			final ImageView book_cover = new ImageView(context);
			book_row.setClickable(true);
			// The tag carries the id without extension; the long-click delete and the details
			// dialog read it back.
			book_row.setTag(idStr);
			book_row.setBackgroundColor(getResources().getColor(R.color.jallania_table_bg));
			book_row.setWeightSum(5);
			// A long press asks for confirmation and then deletes every file of this book.
			book_row.setOnLongClickListener(new OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v) 
				{
					deleteBook(v.getTag().toString(), v);
					return true;
				}
			});
			book_row.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					final Dialog dialog = new Dialog(context);
					dialog.setContentView(R.layout.dialog_book_details);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.setTitle(rowTitle);

					Button deleteBookButton = (Button) dialog.findViewById(R.id.delete_book);
					deleteBookButton.setTag(v.getTag().toString());
					deleteBookButton.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							dialog.dismiss();
							deleteBook(v.getTag().toString(), (View)v.getParent());	
						}
					});

					Button openBookButton = (Button) dialog.findViewById(R.id.open_book);
					openBookButton.setTag(v.getTag());
					openBookButton.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							dialog.dismiss();
							String fileName = v.getTag().toString();
							// The row tag has no extension, so ".epub" is added back to build the
							// file name openBook expects.
							openBook(fileName + ".epub");
						}
					});


					// The sidecar lines are joined without separators and parsed by
					// Book.getBookFromMeta. When there is no sidecar, book stays null and the
					// publisher field keeps its layout text.
					Book book = null;
					try 
					{
						String meta = "";
						File file = new File(EpubManager.getEpubPath(getActivity()) + v.getTag().toString() + ".xml");

						if (file.exists())
						{
							BufferedReader br = new BufferedReader(new FileReader(file));
							try 
							{
								String line = br.readLine();

								while (line != null) 
								{
									meta += line;
									line = br.readLine();
								}
							}
							finally 
							{
								br.close();
							}

							book = Book.getBookFromMeta(meta);
						}
					}
					catch(Exception e) 
					{
						PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
					}

					// The dialog is shown only if the EPUB opens. A failure shows an error message
					// and no dialog.
					Container book_container = null;
					try 
					{
						book_container = EpubManager.openEpub(EpubManager.getEpubPath(getActivity()) + v.getTag() + ".epub");
					}
					catch (Exception e) 
					{
						IMSManager.showErrorMessage(getActivity(), 
													"internal_message_system:error:ims.error.epubwrong", 
													"internal_message_system:error:ims.error.epubwrong.title");
						PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
					}
					if (book_container != null)
					{
						ImageView cover = (ImageView) dialog.findViewById(R.id.cover_details);
						// Reuses whatever the row's cover shows at that moment: the placeholder,
						// the loaded bitmap or the downloaded image.
						cover.setImageDrawable(book_cover.getDrawable());

						TextView authors = (TextView) dialog.findViewById(R.id.authors_details);
						authors.setText(book_container.getDefaultPackage().getAuthors());

						TextView copyright = (TextView) dialog.findViewById(R.id.copyright_details);
						copyright.setText(book_container.getDefaultPackage().getCopyrightOwner());

						if (book != null)
						{
							TextView publisher = (TextView) dialog.findViewById(R.id.publisher_detail);
							publisher.setText(book.getPublisher());
						}

						dialog.show();
					}
				}
			});

			// The placeholder that ImageLoader shows while it fetches the remote cover.
			int loader = R.drawable.no_cover;
			File imgFile;
			boolean coverUrlOk = false;
			String extension = "";
			String image_url = "";
			// With a cover URL, spaces are encoded and the extension is taken from the last dot.
			// For example, "a/c 1.jpg" gives image_url "a/c%201.jpg" and local file <id>.jpg.
			// Without a dot, the extension stays empty and coverUrlOk stays false.
			if ((coverUrl != null) && (!coverUrl.equals(""))) 
			{
				image_url = coverUrl.replace(" ", "%20");
				if (coverUrl.contains(".")) 
				{
					extension = coverUrl.substring(coverUrl.lastIndexOf("."));
					coverUrlOk = true;
				}
				imgFile = new File(EpubManager.getEpubPath(getActivity()) + idStr + extension);
			} 
			else 
			{
				imgFile = new File(EpubManager.getEpubPath(getActivity()) + idStr + ".jpg");
				if (imgFile.exists()) 
				{
					coverUrlOk = true;
				}
				else
				{
					imgFile = new File(EpubManager.getEpubPath(getActivity()) + idStr + ".png");
					if (imgFile.exists()) 
					{
						coverUrlOk = true;
					}
				}
			}

			// A local cover is decoded in the background while the placeholder is shown.
			if (coverUrlOk && imgFile.exists()) 
			{
				book_cover.setImageDrawable(getResources().getDrawable(R.drawable.no_cover));
				new LongRunningGetImage().execute(imgFile.getPath(), book_cover);
			} 
			else 
			{
				SystemServiceUtils systemServiceUtils = new SystemServiceUtils(getActivity());
				SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The cover is downloaded to disk only on wifi and only if the
				// "jallania_download_cover" setting is on. Showing it straight from the network
				// also works over mobile data when "jallania_use_mobile_data" allows it.
				if (systemServiceUtils.isWifiConnected() && defaultPreferences.getBoolean("jallania_download_cover", true)) 
				{
					Intent intent = new Intent(getActivity(), CoverDownloadService.class);
					intent.putExtra("book_id", idStr);
					intent.putExtra("url_cover", coverUrl);
					getActivity().startService(intent);
				}
				
				if (systemServiceUtils.isWifiConnected() || 
					(systemServiceUtils.isMobileConnected() && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("jallania_use_mobile_data", false)))
				{
					ImageLoader imgLoader = new ImageLoader(context.getApplicationContext());
					imgLoader.displayImage(image_url, loader, book_cover); 
				}
			}

			TableRow.LayoutParams paramsCover = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			paramsCover.weight = 1;
			book_cover.setPadding(dp5, dp5, dp5, dp5);
			book_row.addView(book_cover, paramsCover);

			TextView book_name = new TextView(context);
			book_name.setGravity(Gravity.CENTER_VERTICAL);
			book_name.setText(title);
			TableRow.LayoutParams paramsTitle = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			paramsTitle.weight = 3;
			book_row.addView(book_name, paramsTitle);

			// Display.getSize needs API 13. The title takes two thirds of the screen width less 30
			// px, in integer steps; for example, 1080 gives (1050 / 3) * 2 = 700.
			if (Build.VERSION.SDK_INT >= 13) 
			{
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x;
				book_name.setWidth(((width - 30) / 3) * 2);
			}

			// lastVersion defaults to 1 when the account list has no entry for this id, so such a
			// book never shows the update icon.
			int actualVersion = Integer.parseInt(version);
			int lastVersion = 1;
			if (booksLastVersions.containsKey(idStr))
			{
				lastVersion = Integer.parseInt(booksLastVersions.get(idStr));
			}

			ImageView imageViewUpdate = new ImageView(getActivity());
			imageViewUpdate.setTag(idStr);
			// A tap on the update icon shakes it, then picks a prompt. With no internet it shows
			// only a warning. With no wifi and mobile data off, it first asks about using mobile
			// data. Otherwise it goes straight to the update question.
			imageViewUpdate.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					RessourcesManager.shakeView(context, v);
					final String idString = v.getTag().toString();
					final View parent = (View)v.getParent();
					final IMSQuestionInterface imsQuestionInterface = new IMSQuestionInterface() 
					{
						@Override
						public void positiveResponse()
						{
							// Accepting deletes the local files without a second question, which
							// also rebuilds the list, then asks the server for the book's
							// metadata.
							deleteBook(idString, parent, false);
							new LongRunningUpdateBook().execute(idString);
						}

						@Override
						public void negativeResponse() 
						{ /*DO NOTHING*/ }
					};

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					SystemServiceUtils systemServiceUtils = new SystemServiceUtils(context);
					boolean useMobile = preferences.getBoolean("jallania_use_mobile_data", false);
					boolean haveWifi = systemServiceUtils.isWifiConnected();
					boolean haveInternet = systemServiceUtils.isDeviceConnectedToInternet();

					if (!haveInternet)
					{
						IMSManager.showWarningMessage(context, "internal_message_system:warning:ims.warning.internet_required");
					}
					else if (!haveWifi && !useMobile)
					{
						IMSQuestionInterface imsQuestionInterfaceInternet = new IMSQuestionInterface() 
						{
							@Override
							public void positiveResponse()
							{
								IMSManager.showQuestionMessage(context, 
						   					   				   "internal_message_system:question:ims.question.update_book", 
								   			   		   		   "internal_message_system:question:ims.question.update_book.title", 
								   			   		           imsQuestionInterface);
							}

							@Override
							public void negativeResponse() 
							{ /*DO NOTHING*/ }
						};
						IMSManager.showQuestionMessage(context, 
					   				   				   "internal_message_system:question:ims.question.download_mobile_data", 
							   			   		   	   "internal_message_system:question:ims.question.download_mobile_data.title", 
							   			   		       imsQuestionInterfaceInternet);
					}
					else 
					{
	 					IMSManager.showQuestionMessage(context, 
								   	                   "internal_message_system:question:ims.question.update_book", 
						   			   		   		   "internal_message_system:question:ims.question.update_book.title", 
						   			   		   		   imsQuestionInterface); 
	 				}
				}
			});
			imageViewUpdate.setContentDescription("Update book");
			imageViewUpdate.setScaleType(ScaleType.CENTER_INSIDE);
			imageViewUpdate.setImageResource(R.drawable.update);
 		    TableRow.LayoutParams paramsUpdateBook = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		    paramsUpdateBook.weight = 1;
		    int dpUpdateBook = Utils.dpToPixel(getActivity(), 15);
		    imageViewUpdate.setPadding(dpUpdateBook, dpUpdateBook, dpUpdateBook, dpUpdateBook);
		    book_row.addView(imageViewUpdate, paramsUpdateBook);

			// The icon shows only when the account's version is greater than the local one.
			// INVISIBLE rather than GONE keeps its space, so the columns stay aligned across rows.
			if (lastVersion > actualVersion) 
			{
				imageViewUpdate.setVisibility(View.VISIBLE);	
			} 
			else 
			{
				imageViewUpdate.setVisibility(View.INVISIBLE);
			}


			ImageView imageViewOpenBook = new ImageView(getActivity());
			// This tag keeps the ".epub" extension, unlike the row tag.
			imageViewOpenBook.setTag(fileName);
			imageViewOpenBook.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
				 	RessourcesManager.shakeView(context, v);
					String fileName = v.getTag().toString();
					openBook(fileName);
				}
			});
			imageViewOpenBook.setContentDescription("Open book");
			imageViewOpenBook.setScaleType(ScaleType.CENTER_INSIDE);
			imageViewOpenBook.setImageResource(R.drawable.read); 
		    TableRow.LayoutParams paramsOpenBook = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		    paramsOpenBook.weight = 1;
		    int dpOpenBook = Utils.dpToPixel(getActivity(), 15);
		    imageViewOpenBook.setPadding(dpOpenBook, dpOpenBook, dpOpenBook, dpOpenBook);
		    book_row.addView(imageViewOpenBook, paramsOpenBook);

			TableLayout.LayoutParams paramsTable = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The 1 dp bottom margin leaves a thin gap between rows.
			paramsTable.bottomMargin = Utils.dpToPixel(getActivity(), 1);
			table.addView(book_row, paramsTable);
			
			// The row index is what the search filter uses to find this row in the table. Each
			// row keeps its title, so books with the same title are filtered alike.
			rowToTitleMap.put(row, title);
			
			row++;
		}
		
		EpubManager.setCachePath(context);
		
		/*SORT*/
		Button btn_sort_title = (Button) rootView.findViewById(R.id.btn_sort_book_title);
		btn_sort_title.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Tapping the active sort while it is ascending switches to descending; any other
				// tap sorts ascending. For example, title ascending, then title tapped, gives
				// title descending, and the next tap gives ascending again.
				boolean sortASCNext = true;
				if ((sortType == SORT_TITLE) && sortASC)
				{
					sortASCNext = false;
				}
				reloadViewWithSort(SORT_TITLE, sortASCNext);
			}
		});
		
		Button btn_sort_dateAdded = (Button) rootView.findViewById(R.id.btn_sort_book_dateadded);
		btn_sort_dateAdded.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
 				boolean sortASCNext = true;
 				if ((sortType == SORT_DATEADDED) && sortASC)
 				{
 					sortASCNext = false;
 				}
				reloadViewWithSort(SORT_DATEADDED, sortASCNext);
			}
		});
		
		Button btn_sort_lastRead = (Button) rootView.findViewById(R.id.btn_sort_book_lastread);
		btn_sort_lastRead.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
 				boolean sortASCNext = true;
 				if ((sortType == SORT_LASTREAD) && sortASC)
 				{
 					sortASCNext = false;
 				}
				reloadViewWithSort(SORT_LASTREAD, sortASCNext);
			}
		});
		
		//SEARCH/FILTER
		final EditText searchBooks = (EditText) rootView.findViewById(R.id.search_books);
		searchBooks.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// On each keystroke, empty text shows every row. Otherwise a row stays visible
				// only if its title contains the text, ignoring case. Rows are looked up by index
				// with table.getChildAt.
				for (int index : rowToTitleMap.keySet())
				{
					String title = rowToTitleMap.get(index);
					if (((searchBooks.getText().toString() == null) || 
						 (searchBooks.getText().toString().equals(""))) ||
						((title.toLowerCase().contains(searchBooks.getText().toString().toLowerCase()))) )
					{
						View view = table.getChildAt(index);
						if (view != null) 
						{
							view.setVisibility(View.VISIBLE);
						}
					}
					else 
					{
						View view = table.getChildAt(index);
						if (view != null) 
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{ /*NOTHING TO DO*/ }

			@Override
			public void afterTextChanged(Editable s) 
			{ /*NOTHING TO DO*/ }
		});

		// Each build restarts the loop, so a rebuild triggered by the receiver keeps the polling
		// going.
		updateProcess();
		
		return rootView;
	}

	// Schedules the next account check. The delay is 10 minutes by default, 5 seconds when online
	// over wifi or over mobile data with the setting on, and 1 ms for the first call of this
	// instance. Removing pending callbacks first keeps only one run queued.
	private void updateProcess() 
	{
		int delay = 1000 * 60 * 10;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SystemServiceUtils systemServiceUtils = new SystemServiceUtils(context);
		boolean useMobile = preferences.getBoolean("jallania_use_mobile_data", false);
		boolean haveWifi = systemServiceUtils.isWifiConnected();
		boolean haveInternet = systemServiceUtils.isDeviceConnectedToInternet();
		if (haveInternet &&
			(haveWifi || useMobile))
		{
			delay = 5000;	
		}
		if (firstLoad)
		{
			delay = 1;
			firstLoad = false;
		}

		handlerLoopUpdate.removeCallbacks(runnableUpdate); 
		handlerLoopUpdate.postDelayed(runnableUpdate, delay); 
	}
	
	private void checkBooksInView()
	{
		// The rows shown are counted here, on the UI thread.
		final int bookNumber = table.getChildCount();
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// This runs on a worker thread and counts books on disk that belong to the
				// logged-in account, plus sample copies. The list is rebuilt, on the UI thread,
				// only when that count exceeds the rows shown, so newly downloaded books appear.
				int availableBook = 0;
				List<String> list = EpubManager.getInnerBooks(context);
				// The logged-in account's id selects which saved list of book ids is loaded.
				LoginBean loginBean = LoginBean.getSharedLoginBean(context);
				AccountBooksSave accountBooksSave = new AccountBooksSave(String.valueOf(loginBean.getId()));
				ArrayList<String> idsOfAccount = accountBooksSave.loadBooksIds(context).getBooksIds();
				for (int f = 0; f < list.size(); f++) 
				{
					String fileName = list.get(f);
					String idStr = fileName.replace(".epub", "");
					if (idsOfAccount.contains(idStr) ||
						(fileName.contains(".epub") && idStr.startsWith("copy_")))
					{
						availableBook++;
					}
				}
				if (availableBook > bookNumber)
				{
					// resetView starts a fragment transaction, so it is posted through the handler
					// rather than called from this worker thread.
					handlerLoopUpdate.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							resetView();
						}
					});
				}
			}
		});
        thread.start();
	}
	
	// Handles two actions. An account book list updates versions and bookmarks, then rebuilds or
	// reschedules. A finished download always rebuilds.
	private BroadcastReceiver receiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equals("com.jallania.reader.bookaccountlist"))
			{
				// Clearing first drops versions of books that left the account list.
				booksLastVersions.clear();
				ArrayList<Parcelable> books = intent.getParcelableArrayListExtra("book_list");
				ArrayList<Parcelable> lastReadBookmarks = intent.getParcelableArrayListExtra("last_read_bookmark");

				if (books != null)
				{
					for (Parcelable bookParcelable : books) 
					{
						if (bookParcelable instanceof Book)
						{
							Book book = (Book) bookParcelable;
							booksLastVersions.put(book.getId(), book.getVersion());
						}
					}
				}
				if (lastReadBookmarks != null)
				{
					for (Parcelable lastReadBookmarkParcelable : lastReadBookmarks) 
					{
						if (lastReadBookmarkParcelable instanceof LastReadBookmark)
						{
							LastReadBookmark lastReadBookmark = (LastReadBookmark) lastReadBookmarkParcelable;
							lastReadBookmarkByBookId.put(lastReadBookmark.getBookId(), lastReadBookmark);
						}
					}
				}

				boolean updateAvailable = false;
				// Checks each local book against the reported versions. One newer version anywhere
				// is enough to rebuild.
				List<String> list = EpubManager.getInnerBooks(getActivity());
				for (int f = 0; f < list.size(); f++) 
				{
					String fileName = list.get(f);
					String idStr = fileName.replace(".epub", "");
					File metaDataFile = new File(EpubManager.getEpubPath(getActivity()) + idStr + ".xml");

					try 
					{
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						Document doc = dBuilder.parse(metaDataFile);
						doc.getDocumentElement().normalize();

						title = doc.getElementsByTagName("title").item(0).getTextContent();
						coverUrl = doc.getElementsByTagName("cover_url").item(0).getTextContent();
						NodeList versionList = doc.getElementsByTagName("version");
						version = "1";
						if (versionList.getLength() > 0)
						{
							version = versionList.item(0).getTextContent();
						}

						try
						{
							int actualVersion = Integer.parseInt(version);
							// A book missing from the account list gives parseInt(null), which
							// throws NumberFormatException and is only logged, so it flags no
							// update.
							int newVersion = Integer.parseInt(booksLastVersions.get(idStr));
							if (actualVersion < newVersion)
							{
								updateAvailable = true;
							}
						}
						catch (NumberFormatException e)
						{
							PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
						}
					} 
					catch (Exception e) 
					{
						// A book without readable metadata has no version of its own to compare,
						// so it flags no update.
						PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
					}
				}
				// A rebuild runs onCreateView, which calls updateProcess itself, so the loop
				// continues on both branches.
				if (updateAvailable)
				{
					resetView();
				}
				else 
				{
					updateProcess();
				}
			}
			else if (intent.getAction().equals("com.jallania.reader.downloadfinish"))
			{
				resetView();
			}
		}
    };
    
    
	// The same receiver is registered once per action. The single unregisterReceiver in onPause
	// removes both registrations.
	@Override
	public void onResume() 
	{	
		super.onResume();
		getActivity().registerReceiver(receiver, new IntentFilter("com.jallania.reader.downloadfinish"));
		getActivity().registerReceiver(receiver, new IntentFilter("com.jallania.reader.bookaccountlist"));

		// The disk count runs on a worker thread and may queue its own rebuild; resetView's flag
		// keeps a second detach/attach from being queued while one is pending.
		checkBooksInView();

		// A resume from outside triggers one rebuild. The resume caused by that rebuild's own
		// detach/attach only clears the flag, which stops the chain there.
		if (!resettingView)
		{
			resetView();
		}
		else
		{
			resettingView = false;
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		getActivity().unregisterReceiver(receiver);
		// Dialogs opened through IMSManager are closed so none outlive the paused screen.
		IMSManager.closeAllIdAlertDialog();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /*DO NOTHING*/ }

	@Override
	public void onPageSelected(int position, boolean changed) 
	{
		// Rebuilding on each selection picks up books downloaded or deleted while another page was
		// shown.
		resetView();
	}

	@Override
	public void onPageScrollStateChanged(int state) { /*DO NOTHING*/ }

	
	/**** UTILS METHODS & CLASSES ****/

	private void resetView()
	{
		// Detaching and reattaching in one transaction destroys and recreates the view, so
		// onCreateView and onResume run again. The flag blocks another request until that onResume
		// clears it.
		if (!resettingView)
		{
			resettingView = true;
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.detach(this);
			ft.attach(this);
			ft.commit();
		}
	}

	// Reads each book's sidecar and builds a map from a sort key to the file name. A TreeMap
	// orders the keys by string order, and the list is reversed for descending. Any failure, such
	// as a missing sidecar, returns the input list in its original order.
	private List<String> sortBooks(List<String> list, int sortType, boolean sortASC)
	{
		Map<Object, String> mapBook = new HashMap<Object, String>(); 
		try 
		{
			for (String fileNameForEach : list) 
			{
				String idStr = fileNameForEach.replace(".epub", "");
				BufferedReader br = new BufferedReader(new FileReader(EpubManager.getEpubPath(getActivity()) + idStr + ".xml"));
				
				String metaActual = "";
				String currentLine = br.readLine();
				while (currentLine != null) 
				{
					metaActual += currentLine;
					currentLine = br.readLine();
				}
				br.close();
				
				Book book = Book.getBookFromMeta(metaActual);
				switch (sortType) 
				{
					case SORT_TITLE :
							// Title keys get a numeric suffix that makes equal titles distinct.
							// For example, two books titled "Dune" become keys "dune0" and
							// "dune1", in the order they are read.
							String title = book.getTitle().toLowerCase();
							int add = 0;
				    		while (mapBook.containsKey(title + add))
				    		{
				    			add++;
				    		}
				    		mapBook.put(title + add , fileNameForEach); 
				    		break;
			    	case SORT_DATEADDED : 
			    				// Equal dates get "0" appended until the key is free, so a second
			    				// book with key K is stored as K + "0" and sorts just after the
			    				// first.
			    				String dateAdded = book.getDateAdded();
			    				while (mapBook.containsKey(dateAdded))
			    				{
			    					dateAdded+= "0";
			    				}
			    				mapBook.put(dateAdded, fileNameForEach); 
			    				break;
			    	case SORT_LASTREAD : 
				    			SharedPreferences preferences = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
			    				// The time stamp comes from openBook. A never-opened book gets the
			    				// all-zero default, which sorts before any stored time in
			    				// ascending order.
			    				String dateLastRead = preferences.getString("lastread_" + idStr, "0000-00-00 00:00");
			    				while (mapBook.containsKey(dateLastRead))
			    				{
			    					dateLastRead +="0";
			    				}
			    				mapBook.put(dateLastRead, fileNameForEach); 
			    				break;
			    }
			}
		}
		catch (Exception e)
		{
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
			return list;
		}

		// All keys are strings, so the TreeMap's natural ordering compares them as text.
		Map<Object, String> treeMap = new TreeMap<Object, String>(mapBook);
		List<String> listOfSortedBook = new ArrayList<String>(treeMap.values());
	    if (!sortASC)
	    {
	    	Collections.reverse(listOfSortedBook);
	    }
		return listOfSortedBook;
	}

	// Saves the choice where onCreateView reads it, then rebuilds the list.
	private void reloadViewWithSort (int sortType, boolean sortASC)
	{
		SharedPreferences preferences = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("sort_book_number", sortType);
		editor.putBoolean("sort_book_number_asc", sortASC);
		editor.commit();
		resetView();
	}

	private void deleteBook(String idString, View v)
	{
		deleteBook(idString, v, true);
	}
	
	// With askBefore set, the id and view are kept in fields so the confirmation callback can read
	// them later. Without it, the files are deleted at once.
	private void deleteBook(String idString, View v, boolean askBefore)
	{
		fileNameToDelete = idString;
		view = v;
		if (askBefore)
		{
			IMSQuestionInterface imsQuestionInterface = new IMSQuestionInterface() 
			{
				@Override
				public void positiveResponse() 
				{
			  		deleteBookFile(fileNameToDelete, view);  
				}
				
				@Override
				public void negativeResponse() 
				{ /*DO NOTHING*/ }
			};
			IMSManager.showQuestionMessage(context, "internal_message_system:question:ims.question.delete_book", 
									   			    "internal_message_system:question:ims.question.delete_book.title", 
									   				imsQuestionInterface);
		}
		else 
		{
			deleteBookFile(idString, v);
		}
	}
	
	// Utils.isFileOfBook picks the files that belong to this id. After deleting them, the list is
	// rebuilt.
	private void deleteBookFile(String idString, View v)
	{
		File file_delete = null;
		File fileFolder = new File(EpubManager.getEpubPath(getActivity()));
		for (File file : fileFolder.listFiles())
		{
			// Every file named by the id with one extension is removed: the EPUB, its .xml
			// sidecar and any cover.
			if (Utils.isFileOfBook(file.getName(), idString)) 
			{
				file_delete = file;
				if(file_delete.exists())
				{
					file_delete.delete();
				}
			}
		}
		resetView();
	}

	// Shows a wait dialog, records the current time under lastread_<id> for the last-read sort,
	// and opens the EPUB in the background. The dialog travels with the task so onPostExecute can
	// close it.
	private void openBook(String fileName)
	{
		final AlertDialog alertDialog = IMSManager.showWaitDialog(context);

		Calendar calendar = Calendar.getInstance();
		long tsLong = calendar.getTimeInMillis();
		Date dateLastRead = new Date(tsLong);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateLastReadStr = formatter.format(dateLastRead);
		SharedPreferences preferences = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("lastread_" + fileName.replace(".epub", ""), dateLastReadStr);
		editor.commit();
		

		new LongRunningOpenBook().execute(fileName, alertDialog);
	}
	
	// Decodes a local cover off the UI thread, passing bounds 200 and 200 to
	// Utils.getMaxSizeBitmap. A null result leaves the placeholder in place.
	private class LongRunningGetImage extends AsyncTask<Object, Void, Bitmap> 
	{
		private ImageView imageView;

		@Override
		protected Bitmap doInBackground(Object... params) 
		{
			String imgPath = params[0].toString();
			// The view is kept in a field set in the background so onPostExecute, which AsyncTask
			// runs after doInBackground, can use it.
			imageView = (ImageView) params[1];
			Bitmap bitmap =  Utils.convertBitmap(imgPath); 
			return Utils.getMaxSizeBitmap(bitmap, 200, 200);
		}

		@Override
        protected void onPostExecute(Bitmap bitmap) 
		{
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
        }
	}

	// Asks the "books"/"get" service for one book by device id and book id. On a status of "OK",
	// it starts BookDownloadService with the first book returned. Warning and error responses are
	// shown through IMSManager instead.
	private class LongRunningUpdateBook extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			final String idString = params[0];
			String[] parameters = {"deviceId", "id"};
			// The device id is Android's Settings.Secure "android_id" value.
			String[] parametersValue = {Settings.Secure.getString(getActivity().getContentResolver(), "android_id"), idString};
			ServicesModel booksService = new ServicesModel("books", "get", parameters, parametersValue);
			ServicesConnector servicesConnector = new ServicesConnector(booksService, getActivity());
			return servicesConnector.getResponse();
		}

		@Override
        protected void onPostExecute(String response) 
		{
			if (response != null)
			{
				if (IMSManager.isWarning(response))
				{
					IMSManager.showWarningMessage(context, response);
				}
				else if (IMSManager.isError(response))
				{
					IMSManager.showErrorMessage(context, response);
				}
				else 
				{
					try
					{
						JSONObject object = new JSONObject(response);
						if (object.getString("status").equals("OK"))
						{
							ArrayList<Book> books = Utils.getBooksFromJson(response);
							// An "OK" response with no books starts nothing; the receiver rebuilds
							// the list only when a "downloadfinish" broadcast arrives.
							if (books.size() > 0)
							{
								Book book = books.get(0);
								
								/*START THE SERVICE*/
								Intent intent = new Intent(getActivity(), BookDownloadService.class);
								intent.putExtra("book_param", book);
								getActivity().startService(intent);
							}
						}
					}
					catch (Exception e) 
					{
						PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
					}
				}
			}
        }	
	}

	// Opens the EPUB, registers the container, records analytics when a user and a book id are
	// known, and starts the reader activity. Only the error path is deferred to onPostExecute,
	// through epubWrong.
	private class LongRunningOpenBook extends AsyncTask<Object, Void, AlertDialog>
	{
		private boolean epubWrong = false;

		@Override
		protected AlertDialog doInBackground(Object... params) 
		{
			String fileName = params[0].toString();
			int jallaniaBookId;

			Container book_container;
			try 
			{
				book_container = EpubManager.openEpub(EpubManager.getEpubPath(getActivity()) + fileName);
			} 
			catch (Exception e) 
			{
				// The error is shown by onPostExecute, on the UI thread, after the wait dialog closes.
				epubWrong = true;
				return (AlertDialog)params[1];
			}
			// The reader finds the container through ContainerHolder, by the native pointer sent
			// in the intent.
			ContainerHolder.getInstance().put(book_container.getNativePtr(), book_container);

			// A numeric file name is the book id; for example, "1234.epub" gives 1234. Other
			// names, such as samples, get an id from AnnotationsFileManager.getFakeIdWithFileName.
			try
			{
				jallaniaBookId = Integer.parseInt(fileName.replace(".epub", ""));
			}
			catch (NumberFormatException e)
			{
				jallaniaBookId = AnnotationsFileManager.getFakeIdWithFileName(context, fileName);
			}

			LoginBean loginBean = LoginBean.getSharedLoginBean(getActivity());
			// Analytics are recorded only when both the user id and the book id differ from -1.
			if (   loginBean.getId() != -1 
				&& jallaniaBookId != -1)
			{
				/*SAVE ANALYTICS OPEN BOOK*/
				Record record = new Record(getActivity(), Record.ACTION_OPEN_BOOK);
				record.setUserId(loginBean.getId());
				record.setBookId(jallaniaBookId);
				AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
				analyticsManager.addRecord(record, getActivity());

				/*SAVE ANALYTICS DAILY ACCESS*/
				Record dailyAccessRecord = new Record(getActivity(), Record.ACTION_DAILY_ACCESS);
				dailyAccessRecord.setUserId(loginBean.getId());
				analyticsManager.addRecord(dailyAccessRecord, getActivity());
			}
    		
    		
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			// NEW_TASK is set on the intent before startActivity is called.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("container_id", book_container.getNativePtr());
			intent.putExtra("jallaniaBookId", jallaniaBookId);
			// The bookmark is looked up by the book id as a string, so it is null for books the
			// account broadcast did not report.
			intent.putExtra("last_read_bookmark", lastReadBookmarkByBookId.get(""+jallaniaBookId));

			// The reader starts from the idref of the first spine item.
			OpenPageRequest request = OpenPageRequest.fromIdref(book_container.getDefaultPackage().getSpineItems().get(0).getIdRef());
			try 
			{
				intent.putExtra("openPageRequestData", request.toJSON().toString());
				startActivity(intent);
			}
			catch (JSONException e)
			{
				PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
			}
			
			return (AlertDialog)params[1];
		}

		@Override
        protected void onPostExecute(AlertDialog alertDialog) 
		{
			// The wait dialog closes first, then any open error is shown.
			IMSManager.closeAlertDialog(alertDialog);
			if (epubWrong)
			{
				IMSManager.showErrorMessage(context, 
						   					"internal_message_system:error:ims.error.epubwrong", 
								   			"internal_message_system:error:ims.error.epubwrong.title");
			}
        }
	}
}
