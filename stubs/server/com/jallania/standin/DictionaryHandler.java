// Stand-in for the dictionary API the reader asks for a selected word's definition (the address
// set by the system property jallania.dictionary.url). It knows the few words of a small data
// file, one "word|definition" a line (stubs/server/data/dictionary.txt), and answers the two
// requests the reader makes: "w/api.php?action=query&format=xml&titles=WORD", a page element
// carrying missing="" when the word is not known, and "wiki/WORD", the word's page.
package com.jallania.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DictionaryHandler implements HttpHandler {

	private final Map<String, String> definitions = new HashMap<String, String>();

	/** @param wordList the "word|definition" lines */
	public DictionaryHandler(Path wordList) throws IOException {
		for (String line : Files.readAllLines(wordList, StandardCharsets.UTF_8)) {
			int bar = line.indexOf('|');
			if (bar > 0) {
				definitions.put(line.substring(0, bar).trim().toLowerCase(Locale.ROOT), line.substring(bar + 1).trim());
			}
		}
	}

	/** Serves the dictionary API at the server's root (the address the reader is given). */
	public void addTo(StandInServer server) {
		server.addHandler("/w/api.php", this);
		server.addHandler("/wiki/", this);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/w/api.php")) {
			String word = word(StandInServer.form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8).get("titles"));
			String page = "<page ns=\"0\" title=\"" + escape(word) + "\"" + (definitions.containsKey(word) ? "" : " missing=\"\"") + " />";
			StandInServer.respond(exchange, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\"?><api><query><pages>" + page
					+ "</pages></query></api>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String word = word(path.substring("/wiki/".length()));
		String definition = definitions.get(word);
		if (definition == null) {
			StandInServer.respond(exchange, 404, "text/plain", ("No page for " + word).getBytes(StandardCharsets.UTF_8));
			return;
		}
		StandInServer.respond(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + escape(word)
				+ "</title></head><body><h1>" + escape(word) + "</h1><p>" + escape(definition) + "</p></body></html>")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** The word as the data file has it: the reader sends it in lower case with "_" for spaces. */
	private static String word(String value) {
		return value == null ? "" : value.replace('_', ' ').trim().toLowerCase(Locale.ROOT);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
