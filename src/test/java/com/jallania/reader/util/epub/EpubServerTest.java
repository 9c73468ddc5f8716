/*
 * Starts the local HTTP server over a Readium package, then fetches one chapter and one missing
 * path with HttpURLConnection. A pre-processor records the MIME type it receives and, for XHTML
 * items, injects a script tag into the head. The response therefore shows that served bytes pass
 * through the pre-processor and that Content-Length is taken from the processed body. The server
 * is stopped in finally, so a failing assertion does not leave it running.
 */
package com.jallania.reader.util.epub;

import static org.junit.Assert.*;

import com.jallania.reader.TestEpub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.Package;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EpubServerTest {

	@Test
	public void servesAChapterThroughThePreProcessorAndNotFoundForAMissingEntry() throws Exception {
		File epub = new TestEpub().write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.epub"));
		Package pckg = EPub3.openBook(epub.getPath()).getDefaultPackage();
		// A one-element array, so that the anonymous class can store the MIME type it was given.
		final String[] seenMime = new String[1];
		EpubServer.DataPreProcessor injector = new EpubServer.DataPreProcessor() {
			@Override
			public byte[] handle(byte[] data, String mime, String uriPath, ManifestItem item) {
				seenMime[0] = mime;
				// as the reader does: == on the MIME literals
				if (mime == "application/xhtml+xml" && item != null) {
					return HTMLUtil.htmlByInjectingIntoHead(new String(data, StandardCharsets.UTF_8), "<script src=\"/x.js\"> </script>").getBytes(StandardCharsets.UTF_8);
				}
				return null;
			}
		};
		int port;
		// Binding port 0 picks a free port. The socket is closed right away so that the EPUB
		// server can bind the same port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		EpubServer server = new EpubServer("127.0.0.1", port, pckg, injector);
		server.startServer();
		try {
			HttpURLConnection chapter = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/chapter1.xhtml").openConnection();
			assertEquals(200, chapter.getResponseCode());
			assertEquals("application/xhtml+xml", chapter.getContentType());
			// assertSame checks identity: the pre-processor compares with ==, so the server must
			// pass on the very String held in MIME_TYPES.
			assertSame(EpubServer.MIME_TYPES.get("xhtml"), seenMime[0]);
			byte[] body;
			try (InputStream in = chapter.getInputStream()) {
				body = in.readAllBytes();
			}
			// The length must be the length of the body after injection, not of the chapter as
			// stored.
			assertEquals(body.length, chapter.getContentLength());
			String html = new String(body, StandardCharsets.UTF_8);
			assertTrue(html, html.contains("<head><script src=\"/x.js\"> </script><title>Chapter One</title>"));

			HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/missing.xhtml").openConnection();
			// A path with no entry in the package is answered with 404.
			assertEquals(404, missing.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
