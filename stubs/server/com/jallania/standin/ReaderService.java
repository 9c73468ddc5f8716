// Stand-in for the reader's own web service: the addresses ServicesModel builds under
// "<base>/services/" (users: login, logout, get, set, changePassword; books: get; analytics:
// records) and the book files it links (EPUBs and covers). It does the real work on a small data
// file (stubs/server/data/service.txt: countries, users with password, contact and address, books
// and who owns them): sessions by deviceId, password checks and changes, stored personal data and
// analytics records, all kept in memory. At start it writes each book's EPUB and cover into the
// folder the StandInServer serves (books/<id>.epub, covers/<id>.png), so they go out with their
// length. JDK only: the JSON it sends is written by hand, and what it reads is parsed simply.
package com.jallania.standin;

import com.jallania.reader.TestEpub;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ReaderService {

	/** The data file shipped beside the server (paths are relative to the project's root). */
	public static final Path DATA = Paths.get("stubs/server/data/service.txt");

	private final String base;
	private final Map<String, String> countries = new LinkedHashMap<String, String>();
	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, String[]> books = new LinkedHashMap<String, String[]>();
	private final List<String[]> owns = new ArrayList<String[]>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

	private static final String[] USER_FIELDS = { "id", "userName", "password", "contactId", "firstName", "lastName",
			"addressId", "street", "postcode", "city", "countryId", "telephone" };

	/**
	 * Reads the data file, writes the books' files into {@code folder} (the one {@code server} serves)
	 * and answers at {@code server.url() + "/services/"}. The server must be started.
	 */
	public ReaderService(StandInServer server, Path folder, Path data) throws IOException {
		base = server.url();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			if (f[0].equals("country")) {
				countries.put(f[1], f[2]);
			} else if (f[0].equals("user")) {
				Map<String, String> user = new HashMap<String, String>();
				for (int i = 0; i < USER_FIELDS.length; i++) {
					user.put(USER_FIELDS[i], f[i + 1]);
				}
				users.put(f[1], user);
			} else if (f[0].equals("book")) {
				books.put(f[1], f);
			} else if (f[0].equals("owns")) {
				owns.add(f);
			}
		}
		Files.createDirectories(folder.resolve("books"));
		Files.createDirectories(folder.resolve("covers"));
		for (String[] book : books.values()) {
			byte[] cover = png(60, 90, Integer.parseInt(book[7], 16));
			Files.write(folder.resolve("covers/" + book[1] + ".png"), cover);
			TestEpub epub = new TestEpub();
			epub.id = "urn:reader-service:" + book[1];
			epub.title = book[2];
			epub.author = book[3];
			epub.publisher = book[4];
			epub.modified = book[5].replace(' ', 'T') + "Z";
			epub.cover = true;
			epub.extra.put("OEBPS/images/cover.png", cover);
			epub.write(folder.resolve("books/" + book[1] + ".epub").toFile());
		}
		server.addHandler("/services/", this::handle);
	}

	/** The service address ServicesModel is given ("jallania.services.url"). */
	public String url() {
		return base + "/services/";
	}

	/** A copy of a user's current fields (see USER_FIELDS), by user name. */
	public synchronized Map<String, String> user(String userName) {
		for (Map<String, String> user : users.values()) {
			if (user.get("userName").equals(userName)) {
				return new HashMap<String, String>(user);
			}
		}
		return null;
	}

	/** The analytics records received so far, each as its parsed JSON object. */
	public synchronized List<Map<String, Object>> records() {
		return new ArrayList<Map<String, Object>>(records);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		// <service>/<method>/<name>=<value>;...;<extra>  (POST: <service>/<method>/<extra>; and a form)
		String[] path = exchange.getRequestURI().getRawPath().substring("/services/".length()).split("/", 3);
		Map<String, String> params = new HashMap<String, String>();
		if (path.length > 2) {
			for (String part : path[2].split(";")) {
				int eq = part.indexOf('=');
				params.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : decode(part.substring(eq + 1)));
			}
		}
		if (exchange.getRequestMethod().equals("POST")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			params.putAll(StandInServer.form(form, StandardCharsets.UTF_8));
		}
		String call = path[0] + "/" + (path.length > 1 ? path[1] : "");
		Map<String, String> user = users.get(sessions.get(params.get("deviceId")));
		String reply;
		if (call.equals("users/changePassword")) {
			String status = user == null ? "LOGIN_REQUIRED"
					: !user.get("password").equals(params.get("current")) ? "REQUEST_DENIED"
					: params.get("new") == null || params.get("new").isEmpty() ? "INVALID_REQUEST" : "OK";
			if (status.equals("OK")) {
				user.put("password", params.get("new"));
			}
			StandInServer.respond(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + status
					+ "</status></response>").getBytes(StandardCharsets.UTF_8));
			return;
		} else if (call.equals("users/login")) {
			reply = status("REQUEST_DENIED");
			for (Map<String, String> candidate : users.values()) {
				if (candidate.get("userName").equalsIgnoreCase(params.getOrDefault("userName", ""))
						&& candidate.get("password").equals(params.get("password")) && params.get("deviceId") != null) {
					sessions.put(params.get("deviceId"), candidate.get("id"));
					reply = "{\"status\":\"OK\",\"result\":{\"id\":" + candidate.get("id") + ",\"userName\":" + quote(candidate.get("userName"))
							+ ",\"contactId\":" + candidate.get("contactId") + ",\"contactStr\":"
							+ quote(candidate.get("firstName") + " " + candidate.get("lastName")) + "}}";
				}
			}
		} else if (call.equals("analytics/records")) {
			reply = status("INVALID_REQUEST");
			try {
				List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
				for (Object record : (List<?>) cast(new Json(params.get("data")).value()).get("data")) {
					received.add(cast(record));
				}
				records.addAll(received);
				reply = status("OK");
			} catch (RuntimeException e) {
				// not the {"data":[...]} the reader sends
			}
		} else if (call.equals("users/logout")) {
			sessions.remove(params.get("deviceId"));
			reply = status("OK");
		} else if (user == null) {
			reply = status("LOGIN_REQUIRED");
		} else if (call.equals("users/get")) {
			StringBuilder json = new StringBuilder("{\"status\":\"OK\",\"result\":").append(userJson(user)).append(",\"countries\":[");
			for (Map.Entry<String, String> country : countries.entrySet()) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(country.getKey())
						.append(",\"name\":").append(quote(country.getValue())).append('}');
			}
			reply = json.append("]}").toString();
		} else if (call.equals("users/set")) {
			reply = status("INVALID_REQUEST");
			try {
				Map<String, Object> sent = cast(new Json(params.get("user")).value());
				Map<String, Object> contact = cast(sent.get("contact"));
				Map<String, Object> address = cast(((List<?>) contact.get("addresses")).get(0));
				if (!user.get("id").equals(sent.get("id"))) {
					reply = status("REQUEST_DENIED");
				} else if (countries.containsKey(address.get("countryId"))) {
					Map<String, String> changed = new HashMap<String, String>(user);
					changed.put("firstName", (String) contact.get("firstName"));
					changed.put("lastName", (String) contact.get("lastName"));
					for (String field : new String[] { "street", "postcode", "city", "countryId", "telephone" }) {
						changed.put(field, (String) address.get(field));
					}
					if (!changed.containsValue(null) && !changed.containsValue("")) {
						user.putAll(changed);
						reply = status("OK");
					}
				}
			} catch (RuntimeException e) {
				// not the user JSON the reader sends
			}
		} else if (call.equals("books/get")) {
			StringBuilder json = new StringBuilder();
			for (String[] own : owns) {
				if (own[1].equals(user.get("id")) && (params.get("id") == null || own[2].equals(params.get("id")))) {
					json.append(json.length() == 0 ? "" : ",").append(bookJson(books.get(own[2]), own));
				}
			}
			reply = json.length() == 0 ? status("ZERO_RESULTS")
					: "{\"status\":\"OK\",\"result\":" + (params.get("id") == null ? "[" + json + "]" : json) + "}";
		} else {
			StandInServer.respond(exchange, 404, "application/json", status("NOT_FOUND").getBytes(StandardCharsets.UTF_8));
			return;
		}
		StandInServer.respond(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
	}

	private String userJson(Map<String, String> user) {
		return "{\"id\":" + user.get("id") + ",\"userName\":" + quote(user.get("userName")) + ",\"contact\":{\"firstName\":"
				+ quote(user.get("firstName")) + ",\"lastName\":" + quote(user.get("lastName")) + ",\"addresses\":[{\"city\":"
				+ quote(user.get("city")) + ",\"countryId\":" + user.get("countryId") + ",\"postcode\":" + quote(user.get("postcode"))
				+ ",\"street\":" + quote(user.get("street")) + ",\"telephone\":" + quote(user.get("telephone")) + ",\"id\":"
				+ user.get("addressId") + "}],\"id\":" + user.get("contactId") + "}}";
	}

	private String bookJson(String[] book, String[] own) {
		String json = "{\"id\":" + book[1] + ",\"strPublishers\":" + quote(book[4]) + ",\"modified\":" + quote(book[5])
				+ ",\"description\":{\"en\":{\"title\":" + quote(book[2]) + ",\"cover\":{\"url\":" + quote(base + "/covers/" + book[1] + ".png")
				+ "}}},\"bookData\":{\"version\":" + book[6] + ",\"url\":" + quote(base + "/books/" + book[1] + ".epub") + "}";
		if (own.length > 3 && !own[3].isEmpty()) {
			json += ",\"lastReadBookmark\":{\"data\":" + quote(own[3]) + ",\"id\":" + (owns.indexOf(own) + 1) + ",\"modified\":"
					+ quote(own[4]) + ",\"created\":" + quote(own[4]) + ",\"bookmarkType\":1}";
		}
		return json + "}";
	}

	private static String status(String status) {
		return "{\"status\":\"" + status + "\"}";
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object object) {
		return (Map<String, Object>) object;
	}

	/** A JSON string, with everything outside printable ASCII escaped (the reader reads replies as ASCII). */
	static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	/** Reads JSON simply: objects as maps, arrays as lists, strings and other values as strings (null as null). */
	static final class Json {
		private final String text;
		private int at;

		Json(String text) {
			this.text = text;
		}

		/**
		 * Unlike a standard JSON reader, which gives numbers and booleans, this one returns
		 * numbers, true and false as their text; only the bare word null becomes null. That is why
		 * users/set compares the sent id with the stored id string, and looks countryId up in
		 * countries, by string. Any run of characters up to the next delimiter (comma, colon,
		 * closing bracket or whitespace) is taken as a bare value, without checking that it is
		 * valid JSON.
		 */
		Object value() {
			skip();
			char c = text.charAt(at);
			if (c == '{' || c == '[') {
				at++;
				Map<String, Object> object = new LinkedHashMap<String, Object>();
				List<Object> array = new ArrayList<Object>();
				skip();
				if (text.charAt(at) == (c == '{' ? '}' : ']')) {
					at++;
				} else {
					do {
						if (c == '{') {
							String key = (String) value();
							skip();
							if (text.charAt(at++) != ':') {
								throw new IllegalArgumentException("':' expected at " + at);
							}
							object.put(key, value());
						} else {
							array.add(value());
						}
						skip();
					} while (text.charAt(at++) == ',');
					if (text.charAt(at - 1) != (c == '{' ? '}' : ']')) {
						throw new IllegalArgumentException("unclosed at " + at);
					}
				}
				return c == '{' ? object : array;
			}
			if (c == '"') {
				StringBuilder out = new StringBuilder();
				while ((c = text.charAt(++at)) != '"') {
					if (c == '\\') {
						c = text.charAt(++at);
						if (c == 'u') {
							out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
							at += 4;
						} else {
							out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
						}
					} else {
						out.append(c);
					}
				}
				at++;
				return out.toString();
			}
			int start = at;
			while (at < text.length() && ",:]} \t\r\n".indexOf(text.charAt(at)) < 0) {
				at++;
			}
			String word = text.substring(start, at);
			if (word.isEmpty()) {
				throw new IllegalArgumentException("value expected at " + at);
			}
			return word.equals("null") ? null : word;
		}

		private void skip() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
		}
	}

	/** A PNG of one solid colour. */
	private static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (OutputStream deflate = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) {
				deflate.write(0);
				for (int x = 0; x < width; x++) {
					deflate.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
