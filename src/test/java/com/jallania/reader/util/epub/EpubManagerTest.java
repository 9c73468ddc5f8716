/*
 * Exercises the EPUB helper's static operations on books that TestEpub builds in the app's cache.
 * The tests cover opening a book with the Readium SDK, copying it into the library with its
 * metadata file and cover extraction, rejecting a file that is not an EPUB, and encrypting a book
 * then opening it again. Copying needs the library folder, so those tests call getInnerBooks
 * first. Cover extraction runs as a service that the test starts by hand, and the test then polls
 * for the PNG.
 */
package com.jallania.reader.util.epub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.jallania.reader.TestEpub;
import com.jallania.reader.service.ExtractCoverService;
import com.jallania.reader.webservice.bean.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.sdk.android.Container;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class EpubManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void openEpubReadsTheBook() throws Exception {
		File epub = new TestEpub().write(new File(app.getCacheDir(), "t.epub"));
		Container container = EpubManager.openEpub(epub.getPath());
		assertEquals("Test Book", container.getDefaultPackage().getTitle());
		assertEquals("Ann Author", container.getDefaultPackage().getAuthors());
		// The default TestEpub has two spine items.
		assertEquals(2, container.getDefaultPackage().getSpineItems().size());
	}

	@Test
	public void copyEpubWritesCopyMetaAndExtractsCover() throws Exception {
		TestEpub book = new TestEpub();
		book.cover = true;
		File epub = book.write(new File(app.getCacheDir(), "in.epub"));
		EpubManager.getInnerBooks(app); // the library folder, as the start makes it
		EpubManager.copyEpub(app, epub.getPath());
		// The copy's file names come from getCopyId applied to the book's unique identifier, so
		// the test derives the same id to find the .epub, .xml and later .png files.
		String id = EpubManager.getCopyId("urn:uuid:test-book-1");
		File dir = new File(EpubManager.getEpubPath(app));
		assertTrue(new File(dir, id + ".epub").exists());
		Book meta = Book.getBookFromMeta(new String(Files.readAllBytes(new File(dir, id + ".xml").toPath()), "UTF-8"));
		assertEquals("Test Book", meta.getTitle());
		assertEquals(id, meta.getId());
		// A book without a publisher gets an empty string in the metadata, not null.
		assertEquals("", meta.getPublisher());

		Intent extract = shadowOf(app).getNextStartedService();
		assertEquals(ExtractCoverService.class.getName(), extract.getComponent().getClassName());
		// Robolectric only records the started service, so the test builds it and calls
		// onStartCommand itself. The PNG is written asynchronously, hence the poll.
		Robolectric.buildService(ExtractCoverService.class, extract).create().get().onStartCommand(extract, 0, 1);
		TestEpub.waitFor(() -> new File(dir, id + ".png").exists());
	}

	@Test
	public void fileThatIsNoEpubFailsAsCallersExpect() throws Exception {
		File notEpub = new File(app.getCacheDir(), "not.epub");
		Files.write(notEpub.toPath(), "just text".getBytes("UTF-8"));
		try {
			EpubManager.openEpub(notEpub.getPath());
			// Any exception is accepted; the test only requires that opening does not succeed.
			fail("no EPUB opened");
		} catch (Exception expected) {
		}
		// An activity is passed here because the error is shown as a dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EpubManager.getInnerBooks(activity);
		EpubManager.copyEpub(activity, notEpub.getPath());
		shadowOf(android.os.Looper.getMainLooper()).idle(); // the error shows on the UI thread
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("This file is not a valid EPUB.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// A rejected copy leaves the library folder empty and starts no cover service.
		assertEquals(0, new File(EpubManager.getEpubPath(app)).list().length);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void encryptThenOpenEncryptGivesTheBookBack() throws Exception {
		TestEpub book = new TestEpub();
		byte[] noise = new byte[6000]; // the book is larger than the 4096 bytes that are inverted
		new Random(1).nextBytes(noise);
		book.extra.put("OEBPS/noise.bin", noise);
		File original = book.write(new File(app.getCacheDir(), "plain.epub"));
		byte[] plain = Files.readAllBytes(original.toPath());
		File encrypted = new File(app.getFilesDir(), "book.epub");
		// Passing true makes encryptEpub remove the source file, as the next assertion checks.
		EpubManager.encryptEpub(original.getPath(), encrypted.getPath(), true);
		assertFalse(original.exists());
		try {
			// The stored bytes are no longer a readable book, so a plain open must throw.
			EpubManager.openEpub(encrypted.getPath());
			fail("the encrypted file opened as an EPUB");
		} catch (Exception expected) {
		}
		File cache = new File(app.getCacheDir(), "open.epub");
		// openEpubEncrypt writes the restored bytes to the cache path and opens that copy. The
		// cache copy equals the original byte for byte, while the encrypted file still differs
		// from it.
		Container container = EpubManager.openEpubEncrypt(encrypted.getPath(), cache.getPath());
		assertEquals("Test Book", container.getDefaultPackage().getTitle());
		assertTrue(Arrays.equals(plain, Files.readAllBytes(cache.toPath())));
		assertFalse(Arrays.equals(plain, Files.readAllBytes(encrypted.toPath())));
	}
}
