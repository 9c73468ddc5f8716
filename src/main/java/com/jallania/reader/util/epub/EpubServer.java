package com.jallania.reader.util.epub;

import com.jallania.reader.util.logs.PubliLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.Package;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the files of the open book over HTTP (the reader gives 127.0.0.1:8080); a URL path is
 * a path relative to the package's folder. Each body goes through the DataPreProcessor, whose
 * non-null result is served instead.
 */
public class EpubServer {

	private static final String TAG = "EpubServer";

	/**
	 * MIME types by lower-case file extension. The reader compares them with ==, so the values
	 * are these literals, and the mime handed to the DataPreProcessor is always one of them
	 * (or an interned string).
	 */
	public static final Map<String, String> MIME_TYPES;

	static {
		Map<String, String> types = new HashMap<String, String>();
		types.put("html", "text/html");
		types.put("htm", "text/html");
		types.put("xhtml", "application/xhtml+xml");
		types.put("xht", "application/xhtml+xml");
		types.put("xml", "application/xml");
		types.put("opf", "application/oebps-package+xml");
		types.put("ncx", "application/x-dtbncx+xml");
		types.put("smil", "application/smil+xml");
		types.put("css", "text/css");
		types.put("js", "text/javascript");
		types.put("txt", "text/plain");
		types.put("png", "image/png");
		types.put("jpg", "image/jpeg");
		types.put("jpeg", "image/jpeg");
		types.put("gif", "image/gif");
		types.put("svg", "image/svg+xml");
		types.put("ttf", "application/x-font-ttf");
		types.put("otf", "application/vnd.ms-opentype");
		types.put("woff", "application/font-woff");
		types.put("mp3", "audio/mpeg");
		types.put("m4a", "audio/mp4");
		types.put("mp4", "video/mp4");
		types.put("webm", "video/webm");
		MIME_TYPES = Collections.unmodifiableMap(types);
	}

	/** Changes a served body; the server sends the original when it returns null. */
	public interface DataPreProcessor {
		byte[] handle(byte[] data, String mime, String uriPath, ManifestItem item);
	}

	private final Package mPackage;
	private final DataPreProcessor dataPreProcessor;
	private final NanoHTTPD httpd;

	public EpubServer(String host, int port, Package pckg, DataPreProcessor dataPreProcessor) {
		this.mPackage = pckg;
		this.dataPreProcessor = dataPreProcessor;
		this.httpd = new NanoHTTPD(host, port) {
			@Override
			public Response serve(IHTTPSession session) {
				return serveFile(session.getUri());
			}

			@Override
			protected boolean useGzipWhenAccepted(Response r) {
				return false; // always sent with its Content-Length
			}
		};
	}

	/** Starts listening; a failure (e.g. the port is taken) is logged. */
	public void startServer() {
		try {
			httpd.start();
		} catch (IOException e) {
			PubliLog.e(TAG, "Cannot start the server: " + e.getMessage(), e);
		}
	}

	public void stop() {
		httpd.stop();
	}

	private NanoHTTPD.Response serveFile(String uri) {
		String path = uri.startsWith("/") ? uri.substring(1) : uri;
		byte[] data = null;
		InputStream in = mPackage.getInputStream(path, false);
		if (in != null) {
			try {
				data = readAll(in);
			} catch (IOException e) {
				PubliLog.e(TAG, "Cannot read " + path + ": " + e.getMessage(), e);
			}
		}
		if (data == null) {
			return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found: " + path);
		}

		ManifestItem item = mPackage.getManifestItem(path);
		String mime = null;
		int dot = path.lastIndexOf('.');
		if (dot >= 0 && dot > path.lastIndexOf('/')) {
			mime = MIME_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ENGLISH));
		}
		if (mime == null && item != null && item.getMediaType() != null && item.getMediaType().length() > 0) {
			mime = item.getMediaType().intern();
		}
		if (mime == null) {
			mime = "application/octet-stream";
		}

		if (dataPreProcessor != null) {
			byte[] processed = dataPreProcessor.handle(data, mime, path, item);
			if (processed != null) {
				data = processed;
			}
		}
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new ByteArrayInputStream(data), data.length);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
