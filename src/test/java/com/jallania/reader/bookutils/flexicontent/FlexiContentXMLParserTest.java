/*
 * Feeds FlexiContentXMLParser documents built from button elements and checks the modules it
 * returns, both for whole documents and for a single module.
 */
package com.jallania.reader.bookutils.flexicontent;

import static org.junit.Assert.*;

import com.jallania.reader.bookutils.flexicontent.moduleV1.Action;
import com.jallania.reader.bookutils.flexicontent.moduleV1.Module;
import com.jallania.reader.bookutils.flexicontent.moduleV1.button.ModuleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlexiContentXMLParserTest {
	private final FlexiContentXMLParser parser = new FlexiContentXMLParser(RuntimeEnvironment.getApplication());

	/**
	 * The action type and value are taken as given, so each Action constant can be tried.
	 */
	private static String button(String id, String text, String type, String value) {
		return "<button id=\"" + id + "\"><design><text>" + text + "</text></design><action type=\"" + type + "\"><value>" + value + "</value></action></button>";
	}

	/**
	 * Casts to ModuleButton, so it only suits modules parsed from button elements.
	 */
	private static String describe(Module module) {
		Action action = ((ModuleButton) module).getAction();
		return module.getModuleType() + "|" + module.getId() + "|" + action.getActionType() + "|" + action.getActionValue();
	}

	@Test
	public void buttonsBecomeModulesWithTheirActionsTheRestIsIgnored() {
		// The document mixes white space, a video element and a third button that has an action
		// but no design block.
		String xml = "<flexicontent version=\"1\">\n <head><external>none</external></head>\n <modules>\n  "
				+ button("2", "Site", Action.ACTION_URL, "http://127.0.0.1/page.html") + "\n  <video id=\"5\"><value>x</value></video>\n  "
				+ button("1", "Chapter two", Action.ACTION_IDREF, "ch2") + "\n  <button id=\"3\"><action type=\"code\"><value>next()</value></action></button>\n </modules>\n</flexicontent>";
		List<Module> modules = parser.parseFlexiContentXML(xml);
		// The text-less button still counts, so only the video element and the white space are
		// left out.
		assertEquals(3, modules.size()); // the video element and white space are not modules
		// Modules keep document order, not id order: id 2 comes before id 1.
		assertEquals("1|2|url|http://127.0.0.1/page.html", describe(modules.get(0)));
		assertEquals("1|1|idref|ch2", describe(modules.get(1)));
		assertEquals("1|3|code|next()", describe(modules.get(2)));

		// a single module as the page adds it
		assertEquals("1|7|nav|next", describe(parser.getModuleFromXml(button("7", "Next", Action.ACTION_NAV, "next"))));
		// A single element that is not a button gives null.
		assertNull(parser.getModuleFromXml("<video id=\"1\"/>"));
		// another version gives no modules; a bad id drops them all
		assertTrue(parser.parseFlexiContentXML(xml.replace("version=\"1\"", "version=\"2\"")).isEmpty());
		assertNull(parser.parseFlexiContentXML(xml.replace("id=\"3\"", "id=\"three\"")));
	}
}
