// Stands in for a SimpleEpubList provider (a book provider the reader imports from by its address):
// an HttpHandler added to the StandInServer at a path of its own. It answers the form posts of the
// SimpleEpubList protocol in XML: action=info gives the provider's login type, action=epublist
// (with userName and password when a login is needed) lists the EPUB files of the folder it is
// given; a GET under its path serves one of those files with its length.
package com.jallania.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.readium.sdk.android.Package;
import org.readium.sdk.android.EPub3;

public class SimpleEpubListProvider implements HttpHandler {

	private final File folder;
	private final String provider;
	private final String userName;
	private final String password;

	/**
	 * @param folder the EPUB files it holds
	 * @param provider its name, sent in the header
	 * @param userName the login it asks for, null for none
	 * @param password the password that goes with userName
	 */
	public SimpleEpubListProvider(File folder, String provider, String userName, String password) {
		this.folder = folder;
		this.provider = provider;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if ("GET".equals(exchange.getRequestMethod())) {
			serveEpub(exchange);
			return;
		}
		Map<String, String> form = readForm(exchange.getRequestBody());
		String action = form.get("action");
		String result;
		if ("info".equals(action)) {
			result = "<result><loginType>" + (userName == null ? "none" : "login") + "</loginType></result>";
		} else if ("epublist".equals(action)) {
			if (userName != null && (!userName.equals(form.get("userName")) || !password.equals(form.get("password")))) {
				answer(exchange, "error-2", "");
				return;
			}
			result = "<result>" + epubList(exchange) + "</result>";
		} else {
			answer(exchange, "error-1", "");
			return;
		}
		answer(exchange, "ok", result);
	}

	private void answer(HttpExchange exchange, String status, String result) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><simpleEpubList><header><serviceName>SimpleEpubList</serviceName>"
				+ "<status>" + status + "</status><provider>" + text(provider) + "</provider></header>" + result + "</simpleEpubList>";
		StandInServer.respond(exchange, 200, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** One epub entry per EPUB file of the folder, read from its package document. */
	private String epubList(HttpExchange exchange) throws IOException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath() + "/";
		StringBuilder list = new StringBuilder();
		File[] files = folder.listFiles();
		if (files == null) {
			return "";
		}
		Arrays.sort(files);
		for (File file : files) {
			if (!file.isFile() || !file.getName().endsWith(".epub")) {
				continue;
			}
			Package pack = EPub3.openBook(file.getPath()).getDefaultPackage();
			list.append("<epub><epubId>").append(text(pack.getUniqueID())).append("</epubId>")
					.append("<title>").append(text(pack.getTitle())).append("</title>")
					.append("<url>").append(text(base + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"))).append("</url>")
					.append("<modificationDate>").append(text(pack.getModificationDate())).append("</modificationDate></epub>");
		}
		return list.toString();
	}

	private void serveEpub(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(Math.min(path.length(), exchange.getHttpContext().getPath().length() + 1));
		File file = new File(folder, name);
		if (name.isEmpty() || name.contains("/") || !file.isFile()) {
			StandInServer.respond(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		StandInServer.respond(exchange, 200, "application/epub+zip", Files.readAllBytes(file.toPath()));
	}

	private static Map<String, String> readForm(InputStream body) throws IOException {
		return StandInServer.form(new String(body.readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
	}

	private static String text(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
