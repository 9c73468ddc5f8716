// Stand-in for the outside HTTP services the reader talks to (its service: users, books,
// analytics; the files it links: EPUBs, covers, flexicontent XML; a SimpleEpubList provider; the
// dictionary API). One small JDK-only server, started in-process on 127.0.0.1 by the tests and
// the start command. This base serves the files of a folder with their length (the reader's
// FileDownloader refuses a download whose length is unknown); the services add their handlers.
package com.jallania.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {

	private final Path folder;
	private HttpServer server;

	/** @param folder the files served at "/" (e.g. folder/books/a.epub at /books/a.epub) */
	public StandInServer(Path folder) {
		this.folder = folder.toAbsolutePath().normalize();
	}

	/** Listens on 127.0.0.1, on a free port. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serveFile);
		server.start();
	}

	/** The base URL, e.g. "http://127.0.0.1:41234" (no trailing slash). */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Handles the requests whose path starts with {@code path} (before the files at "/"). */
	public void addHandler(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	/** Reads a URL-encoded form or query ("a=1&b=2", null for none) in the given charset. */
	public static Map<String, String> form(String encoded, Charset charset) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), charset), URLDecoder.decode(pair.substring(equals + 1), charset));
			}
		}
		return form;
	}

	/** Sends a whole reply with its Content-Length. */
	public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			respond(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
		if (file.getFileName().toString().endsWith(".epub")) {
			type = "application/epub+zip";
		}
		respond(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
	}
}
