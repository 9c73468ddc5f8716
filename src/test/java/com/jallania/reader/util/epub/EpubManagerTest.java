package com.jallania.reader.util.epub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import com.jallania.reader.TestEpub;
import com.jallania.reader.service.ExtractCoverService;
import com.jallania.reader.webservice.bean.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.sdk.android.Container;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EpubManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void openEpubReadsTheBook() throws Exception {
		File epub = new TestEpub().write(new File(app.getCacheDir(), "t.epub"));
		Container container = EpubManager.openEpub(epub.getPath());
		assertEquals("Test Book", container.getDefaultPackage().getTitle());
		assertEquals("Ann Author", container.getDefaultPackage().getAuthors());
		assertEquals(2, container.getDefaultPackage().getSpineItems().size());
	}

	@Test
	public void copyEpubWritesCopyMetaAndExtractsCover() throws Exception {
		TestEpub book = new TestEpub();
		book.cover = true;
		File epub = book.write(new File(app.getCacheDir(), "in.epub"));
		EpubManager.getInnerBooks(app); // the library folder, as the start makes it
		EpubManager.copyEpub(app, epub.getPath());
		String id = EpubManager.getCopyId("urn:uuid:test-book-1");
		File dir = new File(EpubManager.getEpubPath(app));
		assertTrue(new File(dir, id + ".epub").exists());
		Book meta = Book.getBookFromMeta(new String(Files.readAllBytes(new File(dir, id + ".xml").toPath()), "UTF-8"));
		assertEquals("Test Book", meta.getTitle());
		assertEquals(id, meta.getId());
		assertEquals("", meta.getPublisher());

		Intent extract = shadowOf(app).getNextStartedService();
		assertEquals(ExtractCoverService.class.getName(), extract.getComponent().getClassName());
		Robolectric.buildService(ExtractCoverService.class, extract).create().get().onStartCommand(extract, 0, 1);
		TestEpub.waitFor(() -> new File(dir, id + ".png").exists());
	}
}
