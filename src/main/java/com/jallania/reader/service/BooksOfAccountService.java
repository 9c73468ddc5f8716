/*
 * Fetches the account's book list from the "books" web service, identifying the device by its
 * ANDROID_ID. It broadcasts the list together with the last-read bookmarks. Only a response that
 * is neither an error nor a warning is processed. Books are parsed through getBooksAccount, which
 * also saves their ids under the logged-in account. Bookmarks are parsed separately, and either
 * list can be null in the broadcast if its parsing fails. An error or warning response sends no
 * broadcast.
 */
package com.jallania.reader.service;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;

import com.jallania.reader.account.AccountBooksSave;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.webservice.ServicesConnector;
import com.jallania.reader.webservice.ServicesModel;
import com.jallania.reader.webservice.bean.Book;
import com.jallania.reader.webservice.bean.LastReadBookmark;
import com.jallania.reader.webservice.bean.LoginBean;

import java.util.ArrayList;

import org.json.JSONException;

public class BooksOfAccountService extends IntentService{

	private String android_id;

	public BooksOfAccountService() {
		super("BooksOfAccountService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The device id is read on every intent and sent as the "deviceId" parameter.
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String[] parametersBook = { "deviceId" };
		
		String[] parametersValueBook = { android_id };

		ServicesModel booksService = new ServicesModel( 
				"books",
				"get", parametersBook, parametersValueBook,
				new String[] {"minimum"});

		ServicesConnector servicesConnectorBook = new ServicesConnector(booksService, this);

		String responseBook = servicesConnectorBook.getResponse();

		// Both checks must pass, so an error or a warning response ends the service without any
		// broadcast.
		if (!IMSManager.isError(responseBook) && !IMSManager.isWarning(responseBook)) {
			ArrayList<Book> books = getBooksAccount(responseBook);
			ArrayList<LastReadBookmark> lastReadBookmarks = null;
			try {
				// A JSON failure here is only logged, and the bookmark extra is then sent as null.
				lastReadBookmarks = Utils.getLastReadBookmarksFromJSON(responseBook);
			} catch (JSONException e) {
				PubliLog.e("jallaniaReader", e.getMessage() + "", e);
			}
			Intent intentBroadcast = new Intent("com.jallania.reader.bookaccountlist");
			intentBroadcast.putParcelableArrayListExtra(
					"book_list", books);
			intentBroadcast.putParcelableArrayListExtra("last_read_bookmark", lastReadBookmarks);  
			sendBroadcast(intentBroadcast);
		}
	}

	/**
	 * Returns the parsed books and, as a side effect, replaces the saved id list of the logged-in
	 * account with exactly these ids. A warning response is shown to the user instead. Any parse
	 * or save exception is logged together with the response text. Both of those cases, like a
	 * null response, return null.
	 */
	private ArrayList<Book> getBooksAccount(String response) {
		if (response != null) {

			if (IMSManager.isWarning(response)) {

				IMSManager.showWarningMessage(this, response);

			} else {
				ArrayList<Book> books;
				try {
					books = Utils.getBooksFromJson(response);

					ArrayList<String> booksIdsOfAccount = new ArrayList<String>();
					for (Book book : books) {
						booksIdsOfAccount.add(book.getId());
					}
					LoginBean loginBean = LoginBean.getSharedLoginBean(this);
					AccountBooksSave accountBooksSave = new AccountBooksSave(
							String.valueOf(loginBean.getId()),
							booksIdsOfAccount);
					accountBooksSave.saveBooksIds(this);
					return books;
				} catch (Exception e) {
					PubliLog.e("jallaniaReader", e.getMessage() + " - response: " + response, e, true);
				}

			}
		}
		return null;
	}
}
