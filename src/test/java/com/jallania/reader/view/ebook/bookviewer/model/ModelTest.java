/*
 * Plain unit tests of the viewer's model classes, apart from the activity. ViewerSettings turns
 * spread and scroll modes into a stored "spread;scroll" string and back, and PaginationInfo parses
 * the renderer's pagination report. OpenPageRequest must survive a trip through its JSON form.
 * ReadiumJSApi must send a whole book opening as one script call through the JSLoader it is given,
 * which here only collects the strings.
 */
package com.jallania.reader.view.ebook.bookviewer.model;

import static org.junit.Assert.*;

import android.app.Application;

import com.jallania.reader.TestEpub;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.view.ebook.bookviewer.model.ViewerSettings.ScrollMode;
import com.jallania.reader.view.ebook.bookviewer.model.ViewerSettings.SyntheticSpreadMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.sdk.android.Package;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void viewTypeStringRoundTripsAndTellsScrollDoc() {
		// Lower-case mode names joined by ";"; each parser reads its own half of the string.
		String saved = ViewerSettings.getStringFromPageSettings(SyntheticSpreadMode.DOUBLE, ScrollMode.CONTINUOUS);
		assertEquals("double;continuous", saved);
		assertEquals(SyntheticSpreadMode.DOUBLE, ViewerSettings.getSyntheticSpreadModeFromString(saved));
		assertEquals(ScrollMode.CONTINUOUS, ViewerSettings.getScrollModeFromString(saved));

		// the reader's defaults: reflowable books scroll by document, fixed layout ones page
		assertTrue(new ViewerSettings(ViewerSettings.getSyntheticSpreadModeFromString("auto;document"),
				ViewerSettings.getScrollModeFromString("auto;document"), 100, 20).isScrollViewDoc());
		// Only document scrolling counts as scroll-doc; "auto;auto" does not.
		assertFalse(new ViewerSettings(SyntheticSpreadMode.AUTO,
				ViewerSettings.getScrollModeFromString("auto;auto"), 100, 20).isScrollViewDoc());
		// a value naming no mode falls back to auto
		assertEquals(SyntheticSpreadMode.AUTO, ViewerSettings.getSyntheticSpreadModeFromString("wide"));
		assertEquals(ScrollMode.AUTO, ViewerSettings.getScrollModeFromString("single"));
	}

	@Test
	public void paginationReportIsParsed() throws Exception {
		// The direction, the spine item count and every open page are read; here two pages of ch3
		// are open side by side.
		PaginationInfo info = PaginationInfo.fromJson("{\"isFixedLayout\":false,\"spineItemCount\":5,"
				+ "\"pageProgressionDirection\":\"rtl\",\"openPages\":[{\"spineItemPageIndex\":2,"
				+ "\"spineItemPageCount\":7,\"idref\":\"ch3\",\"spineItemIndex\":2},{\"spineItemPageIndex\":3,"
				+ "\"spineItemPageCount\":7,\"idref\":\"ch3\",\"spineItemIndex\":2}]}");
		assertEquals("rtl", info.getPageProgressionDirection());
		assertEquals(5, info.getSpineItemCount());
		assertEquals(2, info.getOpenPages().size());
		Page first = info.getOpenPages().get(0);
		assertEquals("ch3", first.getIdref());
		assertEquals(2, first.getSpineItemIndex());
		assertEquals(2, first.getSpineItemPageIndex());
		assertEquals(7, first.getSpineItemPageCount());

		// Without pageProgressionDirection the direction is "ltr", and an empty openPages gives an
		// empty list rather than null.
		PaginationInfo empty = PaginationInfo.fromJson("{\"spineItemCount\":5,\"openPages\":[]}");
		assertEquals("ltr", empty.getPageProgressionDirection());
		assertTrue(empty.getOpenPages().isEmpty());
	}

	@Test
	public void openPageRequestSurvivesTheIntentExtra() throws Exception {
		// One request for each factory: idref only, idref with page index, and idref with CFI.
		OpenPageRequest[] requests = {OpenPageRequest.fromIdref("ch1"), OpenPageRequest.fromIdrefAndIndex("ch2", 3),
				OpenPageRequest.fromIdrefAndCfi("ch2", "/4/2[p1]/1:10")};
		for (OpenPageRequest request : requests) {
			String extra = request.toJSON().toString();
			assertEquals(extra, OpenPageRequest.fromJSON(extra).toJSON().toString());
		}
		// The CFI is kept as elementCfi, and org.json escapes its slashes as \/.
		assertEquals("{\"idref\":\"ch2\",\"elementCfi\":\"\\/4\\/2[p1]\\/1:10\"}", requests[2].toJSON().toString());
		// An idref-only request leaves out the page index instead of writing a default one.
		assertFalse(requests[0].toJSON().has("spineItemPageIndex"));
	}

	@Test
	public void openBookIsOneRendererCall() throws Exception {
		// The sample book is written to a file and opened through EpubManager; setRootUrls
		// supplies the rootUrl that the opening call carries.
		File epub = new TestEpub().write(new File(app.getCacheDir(), "t.epub"));
		Package pckg = EpubManager.openEpub(epub.getPath()).getDefaultPackage();
		pckg.setRootUrls("http://127.0.0.1:8080/", null);
		final List<String> calls = new ArrayList<String>();
		// Collects each script instead of running it, so the calls can be counted and parsed.
		ReadiumJSApi api = new ReadiumJSApi(new ReadiumJSApi.JSLoader() {
			@Override
			public void loadJS(String js) {
				calls.add(js);
			}
		});

		api.openBook(pckg, new ViewerSettings(SyntheticSpreadMode.SINGLE, ScrollMode.DOCUMENT, 120, 30),
				OpenPageRequest.fromIdrefAndIndex("ch2", 1));
		api.openSpineItemPage("ch\"2", 0);

		// The package, the settings and the start page go into the single openBook argument; the
		// second call is openSpineItemPage.
		assertEquals(2, calls.size());
		String prefix = "javascript:ReadiumSDK.reader.openBook(";
		assertTrue(calls.get(0).startsWith(prefix) && calls.get(0).endsWith(")"));
		JSONObject data = new JSONObject(calls.get(0).substring(prefix.length(), calls.get(0).length() - 1));
		assertEquals("http://127.0.0.1:8080/", data.getJSONObject("package").getString("rootUrl"));
		// The second spine item is ch2, with its href relative to the package.
		JSONObject item = data.getJSONObject("package").getJSONObject("spine").getJSONArray("items").getJSONObject(1);
		assertEquals("ch2", item.getString("idref"));
		assertEquals("chapter2.xhtml", item.getString("href"));
		// Document scrolling is sent as "scroll-doc", not as the "document" used in the stored
		// string.
		assertEquals("{\"syntheticSpread\":\"single\",\"scroll\":\"scroll-doc\",\"fontSize\":120,\"columnGap\":30}",
				data.getJSONObject("settings").toString());
		assertEquals("ch2", data.getJSONObject("openPageRequest").getString("idref"));
		assertEquals(1, data.getJSONObject("openPageRequest").getInt("spineItemPageIndex"));
		// The quote inside the idref is escaped as \" so the script's string literal stays closed.
		assertEquals("javascript:ReadiumSDK.reader.openSpineItemPage(\"ch\\\"2\", 0)", calls.get(1));
	}
}
