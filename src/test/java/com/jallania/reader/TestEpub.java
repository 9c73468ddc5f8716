/*
 * Writes small EPUB 3 zip files for the tests. The public fields are read only when write() runs,
 * so a test sets them first and may call write() more than once. Entries go out in a fixed order:
 * mimetype, then the built container, package, nav and chapter documents, then the cover image,
 * then the extra entries. The static helpers serve the Robolectric tests: waitFor and idleUntil
 * poll with a 10 s limit, runService uses idleUntil's polling, and network sets the connection
 * that the shadow ConnectivityManager reports.
 */
package com.jallania.reader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small EPUB 3 files for the tests: two chapters, a nav document, an optional cover. */
public class TestEpub {
	/**
	 * Goes into dc:identifier, which the package names as its unique-identifier; OpenEpubTest
	 * derives the library copy's file name from this default.
	 */
	public String id = "urn:uuid:test-book-1";
	public String title = "Test Book";
	public String author = "Ann Author";
	public String rights = "Test Rights";
	public String publisher = "Test Publisher";
	/**
	 * Written as the package's dcterms:modified meta.
	 */
	public String modified = "2020-01-01T00:00:00Z";
	/**
	 * When true, adds a cover-image manifest item and, unless an extra entry supplies it, writes
	 * the PNG below at OEBPS/images/cover.png.
	 */
	public boolean cover = false;
	/** A spine item whose manifest item is missing: a severe EPUB error. */
	public boolean brokenSpine = false;
	/** More entries; one named as a built entry (e.g. OEBPS/nav.xhtml) replaces it. */
	public final Map<String, byte[]> extra = new LinkedHashMap<String, byte[]>();

	/**
	 * Field values are placed into the XML as they are, without escaping. The given file is
	 * returned so that a caller can create and use it in one expression.
	 */
	public File write(File file) throws IOException {
		file.getParentFile().mkdirs();
		// LinkedHashMap keeps insertion order, which becomes the order of the zip entries.
		Map<String, String> entries = new LinkedHashMap<String, String>();
		// The container points readers at OEBPS/content.opf, so the package has to stay at that
		// path.
		entries.put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		// With brokenSpine the spine gains an itemref to "missing", an id that no manifest item
		// has.
		entries.put("OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"bookid\">" + id + "</dc:identifier>"
				+ "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator><dc:rights>" + rights + "</dc:rights>"
				+ "<dc:publisher>" + publisher + "</dc:publisher><dc:language>en</dc:language><meta property=\"dcterms:modified\">" + modified + "</meta></metadata>"
				+ "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
				+ "<item id=\"ch1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"ch2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ (cover ? "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>" : "")
				+ "</manifest><spine><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/>" + (brokenSpine ? "<itemref idref=\"missing\"/>" : "")
				+ "</spine></package>");
		entries.put("OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
				+ "<head><title>Contents</title></head><body><nav epub:type=\"toc\"><h1>Contents</h1><ol>"
				+ "<li><a href=\"chapter1.xhtml\">Chapter One</a></li><li><a href=\"chapter2.xhtml\">Chapter Two</a></li></ol></nav></body></html>");
		entries.put("OEBPS/chapter1.xhtml", chapter("Chapter One", "It was a bright cold day in April."));
		entries.put("OEBPS/chapter2.xhtml", chapter("Chapter Two", "The clocks were striking thirteen."));
		// try-with-resources closes the zip even when a write fails; closing writes the central
		// directory, without which the file cannot be read as a zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The mimetype entry goes first because EPUB containers expect it as the first entry.
			ZipEntry mimetype = new ZipEntry("mimetype");
			zip.putNextEntry(mimetype);
			zip.write("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				// The built entry is dropped here, and its replacement is written in the extra
				// loop, so it moves after the built entries.
				if (extra.containsKey(entry.getKey()))
					continue; // an extra entry of that name replaces it
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
			if (cover && !extra.containsKey("OEBPS/images/cover.png")) {
				zip.putNextEntry(new ZipEntry("OEBPS/images/cover.png"));
				zip.write(PNG);
			}
			// Extras whose names match no built entry, such as SearchTest's OEBPS/index.sqlite,
			// are added as new entries in insertion order.
			for (Map.Entry<String, byte[]> entry : extra.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		return file;
	}

	/**
	 * The title appears both as the document title and as the heading above the single paragraph.
	 */
	private static String chapter(String title, String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
				+ "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
	}

	/** Waits (10 s at most) for work on another thread, such as an IntentService's, to be done. */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 200 polls 50 ms apart, about 10 s. A condition that is already true returns at
		// once without sleeping.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// Checks the condition one last time after the loop and fails with "timed out" if it is
		// still false.
		org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
	}

	/** Runs the main looper until {@code done} (AsyncTasks and services work on other threads). */
	public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Each poll runs the main looper first, so callbacks that background threads post there
		// are executed between checks.
		waitFor(() -> {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			return done.getAsBoolean();
		});
	}

	/** Runs the service the intent names, as the host does, until it stops itself; then the main looper. */
	public static void runService(android.content.Intent intent) throws Exception {
		// The service is created and then started with flags 0 and start id 1, using the given
		// intent.
		android.app.Service service = org.robolectric.Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
				.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1).get();
		waitFor(() -> org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
		// Runs whatever the stopped service posted to the main thread.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the device's network: connected through the given type (ConnectivityManager.TYPE_WIFI
	 * or TYPE_MOBILE), or none for -1.
	 */
	public static void network(int type) {
		android.net.ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.net.ConnectivityManager.class);
		// A negative type yields no NetworkInfo, which means no active network.
		android.net.NetworkInfo info = type < 0 ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED);
		org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(info);
		// The Wi-Fi slot gets the connection only for TYPE_WIFI; for TYPE_MOBILE or -1 it reports
		// no Wi-Fi network.
		org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
				type == android.net.ConnectivityManager.TYPE_WIFI ? info : null);
	}

	/** A 1x1 red PNG. */
	public static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
}
