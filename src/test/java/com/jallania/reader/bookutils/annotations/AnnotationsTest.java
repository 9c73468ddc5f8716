package com.jallania.reader.bookutils.annotations;

import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** An annotation as the reader makes it from the page's call (id 0: not known to the server yet). */
	private static Annotation annotation(int code, String key, String data, String text, String userText, String date) {
		Annotation annotation = new Annotation();
		annotation.setCode(code);
		annotation.setCategory(2);
		annotation.setKey(key);
		annotation.setData(data);
		annotation.setText(text);
		annotation.setUserText(userText);
		annotation.setCreated(date);
		annotation.setModified(date);
		return annotation;
	}

	private static String describe(Annotation a) {
		return a.getKey() + "|" + a.getType() + "|" + a.getCategory() + "|" + a.getText() + "|" + a.getUserText() + "|" + a.getModified() + "|" + a.getId();
	}

	@Test
	public void annotationsFileRoundTrip() throws Exception {
		BookAnnotationsManager manager = new BookAnnotationsManager(app, 12);
		Annotation highlight = annotation(Annotation.CODE_HIGHLIGHT, "k1", "epubcfi(/6/4[ch1]!/4/2/1:0)", "Salt & <b>pepper</b>", null, "2020-01-01 10:00:00");
		highlight.setIdRef("ch1");
		manager.addAnnotation(highlight);
		manager.addAnnotation(annotation(Annotation.CODE_NOTE, "k2", "epubcfi(/6/6[ch2]!/4/2/1:3)", "Second", "My \"note\"\nline 2", "2020-01-02 10:00:00"));

		BookAnnotationsManager reopened = new BookAnnotationsManager(app, 12);
		List<Annotation> all = reopened.getAnnotations();
		assertEquals(2, all.size());
		assertEquals("k1|highlight|2|Salt & <b>pepper</b>|null|2020-01-01 10:00:00|0", describe(all.get(0)));
		assertEquals("k2|note|2|Second|My \"note\"\nline 2|2020-01-02 10:00:00|0", describe(all.get(1)));
		assertEquals("k2", reopened.getAnnotationsOfPage("ch2").get(0).getKey()); // page from the CFI
		assertEquals("My \"note\"\nline 2", new JSONObject(all.get(1).getJSON()).getString("usertext")); // as sent to the server
	}

	@Test
	public void anUnreadableFileGivesWayToTheNextAnnotation() throws Exception {
		File file = new File(app.getFilesDir(), "annotations/general/annot_7.annot");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "<annotations><annotation>".getBytes());
		new BookAnnotationsManager(app, 7).addAnnotation(annotation(Annotation.CODE_HIGHLIGHT, "k1", "epubcfi(/6/4!/4/2)", "one", null, "2020-01-01 10:00:00"));
		assertEquals("one", new BookAnnotationsManager(app, 7).getAnnotationWithKeyID("k1", 0).getText());
	}

	@Test
	public void placementInTheBook() {
		// a braced page id may end the data
		Annotation first = annotation(Annotation.CODE_HIGHLIGHT, "k1", "epubcfi(/6/4!/4/2/1:0){ch1}", "one", null, null);
		Annotation second = annotation(Annotation.CODE_HIGHLIGHT, "k2", "epubcfi(/6/4!/4/2/1:9){ch1}", "two", null, null);
		assertEquals(-1, Annotation.compareCFIPlacement(first, second));
	}

	@Test
	public void syncRules() {
		BookAnnotationsManager manager = new BookAnnotationsManager(app, 5);
		manager.addAnnotation(annotation(Annotation.CODE_HIGHLIGHT, "k1", "epubcfi(/6/4!/4/2)", "one", null, "2020-01-01 10:00:00"));
		manager.addAnnotation(annotation(Annotation.CODE_HIGHLIGHT, "k2", "epubcfi(/6/4!/4/8)", "two", null, "2020-01-01 10:00:00"));
		// editing the second one (both still have id 0) leaves the first alone
		Annotation second = manager.getAnnotationWithKeyID("k2", 0);
		second.setCategory(3);
		assertFalse(manager.modifyAnnotation(second));
		assertEquals("one", new BookAnnotationsManager(app, 5).getAnnotationWithKeyID("k1", 0).getText());

		// the server's newer copy of k1 replaces the local one and gives it its id
		Annotation remote = annotation(Annotation.CODE_HIGHLIGHT, "k1", "epubcfi(/6/4!/4/2)", "one", null, null);
		remote.setId(41);
		assertFalse(manager.modifyAnnotation(remote, "2020-02-01 00:00:00"));
		// an older server copy loses against the local one: nothing changes, true asks to send the local one
		Annotation older = annotation(Annotation.CODE_HIGHLIGHT, "k1", "epubcfi(/6/4!/4/2)", "stale", null, null);
		older.setId(41);
		assertTrue(manager.modifyAnnotation(older, "2019-12-31 00:00:00"));
		// a known id added again is modified, not duplicated
		Annotation again = annotation(Annotation.CODE_HIGHLIGHT, "k1", "epubcfi(/6/4!/4/2)", "one", null, "2020-03-01 00:00:00");
		again.setId(41);
		again.setCategory(5);
		manager.addAnnotation(again);
		BookAnnotationsManager reopened = new BookAnnotationsManager(app, 5);
		assertEquals(2, reopened.getAnnotations().size());
		assertEquals("k1|highlight|5|one|null|2020-03-01 00:00:00|41", describe(reopened.getAnnotationWithKeyID(null, 41)));
		assertEquals(3, reopened.getAnnotationWithKeyID("k2", 0).getCategory());

		// deleted on the server: removed by id (key and id only, as the page reports it)
		manager.deleteAnnotation(41, null, "k1");
		// deleted here before any sync: removed by its data or key
		manager.deleteAnnotation(0, "epubcfi(/6/4!/4/8)", "k2");
		assertTrue(manager.getAnnotations().isEmpty());
		assertTrue(new BookAnnotationsManager(app, 5).getAnnotations().isEmpty());
	}
}
