/*
 * Checks that analytics records added while the device has no network stay stored in shared
 * preferences, as a JSON array under "data". The test sets a device id, removes the active network
 * and adds two records through the singleton manager. After each add it waits on the manager's
 * private static NOTSENDING flag, so the sending thread has ended before the next step.
 * waitForSending is public and static because the account tests reuse it to wait for the same
 * thread.
 */
package com.jallania.reader.util.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.jallania.reader.TestEpub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Waits for the sending thread to end: it sets the manager's flag back when done. */
	public static void waitForSending() throws Exception {
		// Reflection is used because the flag is a private static field; get(null) reads it
		// without an instance.
		Field notSending = AnalyticsManager.class.getDeclaredField("NOTSENDING");
		notSending.setAccessible(true);
		AtomicBoolean flag = (AtomicBoolean) notSending.get(null);
		TestEpub.waitFor(flag::get);
	}

	@Test
	public void recordsAreStoredWhileTheyCannotBeSent() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// offline: the sending attempt ends before any request and the records stay stored
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AnalyticsManager manager = AnalyticsManager.getInstance();

		Record openBook = new Record(app, Record.ACTION_OPEN_BOOK);
		openBook.setUserId(7);
		openBook.setBookId(12);
		manager.addRecord(openBook, app);
		// Waiting here keeps the two sending attempts apart, so the second add starts from what
		// the first attempt stored.
		waitForSending();
		Record openPage = new Record(app, Record.ACTION_OPEN_PAGE);
		openPage.setActionValue("{\"page\":\"ch1\"}");
		openPage.setBookId(12);
		openPage.setUserId(7);
		manager.addRecord(openPage, app);
		waitForSending();

		JSONArray records = new JSONObject(app.getSharedPreferences("JallaniaReader", 0).getString("array_records", "")).getJSONArray("data");
		assertEquals(2, records.length());
		JSONObject first = records.getJSONObject(0);
		// The six fields are joined with | so that one assertion checks them all. The datetime is
		// compared with the record's own value, not a fixed string.
		assertEquals("4|7|12|device-1|4|" + openBook.getDatetime(), first.getInt("actionType") + "|" + first.getLong("userId") + "|"
				+ first.getLong("bookId") + "|" + first.getString("deviceId") + "|" + first.getInt("sourceId") + "|" + first.getString("datetime"));
		// A record whose action value was never set stores no actionValue key at all.
		assertFalse(first.has("actionValue"));
		JSONObject second = records.getJSONObject(1);
		assertEquals(5, second.getInt("actionType"));
		// The action value was given as a JSON string, and it is stored as a nested object rather
		// than as text.
		assertEquals("ch1", second.getJSONObject("actionValue").getString("page"));
	}
}
