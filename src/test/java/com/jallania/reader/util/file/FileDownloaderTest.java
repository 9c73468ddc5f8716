package com.jallania.reader.util.file;

import static org.junit.Assert.*;

import com.jallania.reader.TestEpub;
import com.jallania.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	@Test
	public void downloadsAFileWithItsLengthAndRefusesOneWithout() throws Exception {
		Path folder = Files.createTempDirectory("standin");
		File epub = new TestEpub().write(folder.resolve("books/a.epub").toFile());
		StandInServer server = new StandInServer(folder);
		server.start();
		server.addHandler("/nolength", exchange -> {
			exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(Files.readAllBytes(epub.toPath()));
			}
		});
		try {
			File dir = RuntimeEnvironment.getApplication().getCacheDir();
			File local = new File(dir, "dl/a.epub");
			// The dl folder does not exist beforehand, so a successful download must create the
			// parent folders.
			assertTrue(new FileDownloader().downloadFile(server.url() + "/books/a.epub", local.getPath()));
			assertArrayEquals(Files.readAllBytes(epub.toPath()), Files.readAllBytes(local.toPath()));

			File refused = new File(dir, "dl/b.epub");
			// A refused download returns false and leaves no partial file behind.
			assertFalse(new FileDownloader().downloadFile(server.url() + "/nolength", refused.getPath()));
			assertFalse(refused.exists());
		} finally {
			server.stop();
		}
	}
}
