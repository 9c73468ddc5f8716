package com.jallania.reader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.jallania.reader.R;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.webservice.bean.Book;
import com.jallania.reader.webservice.bean.LastReadBookmark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The Class Utils.
 */
@SuppressLint("SimpleDateFormat")
public class Utils {

	private static final int IO_BUFFER_SIZE = 1024;
	
	/**
	 * Copy stream.
	 * 
	 * @param inputStream the input stream
	 * @param outputStream the output stream
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream) {
		try {
			final byte[] b = new byte[IO_BUFFER_SIZE];
			int read;
			while ((read = inputStream.read(b, 0, IO_BUFFER_SIZE)) != -1) {
				outputStream.write(b, 0, read);
			}
		} catch (Exception e) {
			PubliLog.e("jallaniaReader", e.getMessage(), e);
		}
	}
	
	/**
	 * Gets the max size bitmap.
	 * 
	 * @param scaleBitmap the scale bitmap
	 * @param maxWidth the max width
	 * @param maxHeight the max height
	 * @return the max size bitmap
	 */
 	public static Bitmap getMaxSizeBitmap(Bitmap scaleBitmap, int maxWidth, int maxHeight) {
		Bitmap myBitmap = null;

		if (scaleBitmap == null) {
			return null;
		}

		double bitmapHeight = scaleBitmap.getHeight();
		double bitmapWidth = scaleBitmap.getWidth();
		double bitmapRatio = 1.0 * bitmapHeight / bitmapWidth;

		bitmapHeight = scaleBitmap.getHeight();
		bitmapWidth = scaleBitmap.getWidth();

		myBitmap = scaleBitmap;

		if (bitmapHeight > maxHeight) {
			bitmapHeight = maxHeight;
			bitmapWidth = (double) Math.round(bitmapHeight / bitmapRatio);

			myBitmap = Utils.getResizedBitmap(myBitmap, (int) bitmapHeight, (int) bitmapWidth);
			bitmapHeight = myBitmap.getHeight();
			bitmapWidth = myBitmap.getWidth();
		}

		if (bitmapWidth > maxWidth) {
			bitmapWidth = maxWidth;
			bitmapHeight = (double) Math.round(bitmapWidth * bitmapRatio);

			myBitmap = Utils.getResizedBitmap(myBitmap, (int) bitmapHeight, (int) bitmapWidth);
			bitmapHeight = myBitmap.getHeight();
			bitmapWidth = myBitmap.getWidth();
		}

		return myBitmap;
	}

 	/**
 	 * Gets the resized bitmap.
 	 * 
 	 * @param bitmap the bitmap
 	 * @param newHeight the new height
 	 * @param newWidth the new width
 	 * @return the resized bitmap
 	 */
 	public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
	}

	/**
	 * Convert bitmap.
	 * 
	 * @param fileName the file name
	 * @return the bitmap
	 */
 	public static Bitmap convertBitmap(String fileName) {
		Bitmap scaleBitmap = null;

		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false; // Disable Dithering mode
		bfOptions.inPurgeable = true; // Tell to gc that whether it needs free
										// memory, the Bitmap can be cleared
		bfOptions.inInputShareable = true; // Which kind of reference will be
											// used to recover the Bitmap data
											// after being clear, when it will
											// be used in the future
		bfOptions.inTempStorage = new byte[32 * 1024];

		File file = new File(fileName);
		FileInputStream fs = null;

		try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			if (fs != null) {
				scaleBitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
			}
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return scaleBitmap;
	}

	/**
	 * Clean books.
	 * 
	 * @param context
	 *            the context
	 */
	public static void cleanBooks(Context context) {
		cleanBooks(context, ".epubdl");
	}
	/**
	 * Whether the file is one of the book's own: named by its id with one extension (the EPUB,
	 * its .xml sidecar, its cover), so that ids which are prefixes of others stay apart.
	 */
	public static boolean isFileOfBook(String fileName, String id) {
		return fileName.replaceFirst("\\.[^.]*$", "").equals(id);
	}

	/**
	 * Clean books unfinished download.
	 * 
	 * @param context the context
	 * @param extension the extension marking an unfinished download
	 */
	public static void cleanBooks(Context context, String extension) {
		File f = new File(EpubManager.getEpubPath(context));
		ArrayList<String> filesName = new ArrayList<String>();

		for (File file : f.listFiles()) {
			if (file.getName().contains(extension)) {
				filesName.add(file.getName().replace(extension, ""));

			}

		}

		for (String name : filesName) {
			for (File file : f.listFiles()) {
				if (isFileOfBook(file.getName(), name)) {
					file.delete();
				}
			}
		}

	}

	/**
	 * Dp to pixel.
	 * 
	 * @param dp the dp
	 * @param activity the activity
	 * @return the number of pixels
	 */
	public static int dpToPixel(Activity activity, int dp) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		float logicalDensity = displayMetrics.density;
		return (int) Math.ceil(dp * logicalDensity);
	}

	/**
	 * Unzip the single file contained in the incoming zipFileString and writes
	 * in the outputFileString.
	 * */
	public static void unzipSingleFile(String zipFileString, String outputFileString, String fileToExtract) {

		try {
			FileInputStream fin = new FileInputStream(zipFileString);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				String entryFileName = ze.getName().substring(ze.getName().lastIndexOf("/") + 1);

				if (entryFileName.equals(fileToExtract)) {
					// unzip

					FileOutputStream fout = new FileOutputStream(outputFileString);
					byte[] buffer = new byte[4096];
					int length;
					while ((length = zin.read(buffer)) > 0) {
						fout.write(buffer, 0, length);
					}
					zin.closeEntry();
					fout.close();

					zin.close();
					return;
				}
			}
			zin.close();
		} catch (Exception e) {
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
		}

	}

	public static void dirChecker(String dir) {
		File f = new File(dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * Creates a document builder factory that does not resolve external entities.
	 * 
	 * @return the document builder factory
	 */
	private static DocumentBuilderFactory newSafeDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/**
	 * Gets the cover form epub.
	 * 
	 * @param context
	 *            the context
	 * @param file
	 *            the file
	 * @param fileName
	 *            the file name
	 */
	public static void getCoverFormEpub(Context context, String file, String fileName) {

		boolean coverFound = false;
		String tmpPath = context.getCacheDir().getAbsolutePath() + "/tmpJallaniaReader/";
		Utils.dirChecker(tmpPath);

		String contentLocation = context.getCacheDir().getAbsolutePath() + "/tmpJallaniaReader/" + "content.xml";
		String containerLocation = context.getCacheDir().getAbsolutePath() + "/tmpJallaniaReader/" + "container.xml";

		File contentLocationFile = new File(contentLocation);
		if (contentLocationFile.exists()) {
			contentLocationFile.delete();
		}

		File containerLocationFile = new File(containerLocation);
		if (containerLocationFile.exists()) {
			containerLocationFile.delete();
		}

		Utils.unzipSingleFile(EpubManager.getEpubPath(context) + file, containerLocation, "container.xml");

		// get the opf name
		String opfName = "";

		try {
			DocumentBuilderFactory domFactory = newSafeDocumentBuilderFactory();
			InputStream is = new FileInputStream(containerLocation);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document dom = builder.parse(is);
			is.close();
			NodeList rootfileList = dom.getElementsByTagName("rootfile");
			for (int index = 0; index < rootfileList.getLength(); index++) {
				Element rootfile = (Element) rootfileList.item(index);
				String fullPath = rootfile.getAttribute("full-path");
				if (fullPath.contains(".opf")) {
					opfName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
					break;
				}
			}
		} catch (Exception e) {
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
		}

		try {
			if (!opfName.equals("")) {
				// Unzip the opf to retrieve the cover from the manifest
				Utils.unzipSingleFile(EpubManager.getEpubPath(context) + file, contentLocation, opfName);

				DocumentBuilderFactory domFactory = newSafeDocumentBuilderFactory();

				InputStream is = new FileInputStream(contentLocation);
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				Document dom = builder.parse(is);
				is.close();
				NodeList itemList = dom.getElementsByTagName("item");
				for (int index = 0; index < itemList.getLength(); index++) {
					// files of the manifest
					Node item = itemList.item(index);
					NamedNodeMap itemAttributs = item.getAttributes();
					Node propertiesNode = itemAttributs.getNamedItem("properties");
					if (propertiesNode != null && propertiesNode.getTextContent().equals("cover-image")) {
						Node hrefNode = itemAttributs.getNamedItem("href");
						if (hrefNode != null) {
							String hrefCover = hrefNode.getTextContent();
							String sExtension = hrefCover.substring(hrefCover.lastIndexOf("."));

							File coverFile = new File(EpubManager.getEpubPath(context) + fileName + sExtension);

							if (!coverFile.exists()) {
								Utils.unzipSingleFile(EpubManager.getEpubPath(context) + file, EpubManager.getEpubPath(context) + fileName
										+ sExtension, hrefCover.substring(hrefCover.lastIndexOf("/") + 1));

								// broadcast
								Intent intentBroadcat = new Intent("com.jallania.reader.downloadfinish");
								context.sendBroadcast(intentBroadcat);
							}
							coverFound = true;
							break;
						}
					}
				}
			}

			if (!coverFound) {
				File bufferFile = new File(EpubManager.getEpubPath(context) + fileName + ".png_buffer");
				File destinationFile = new File(EpubManager.getEpubPath(context) + fileName + ".png");

				// we don't have a cover, copy default cover
				if (!bufferFile.exists() && !destinationFile.exists()) {

					Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_cover);

					OutputStream outStream = new FileOutputStream(bufferFile);

					bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
					outStream.close();

					bufferFile.renameTo(destinationFile);
				}
				// broadcast
				Intent intentBroadcat = new Intent("com.jallania.reader.downloadfinish");
				context.sendBroadcast(intentBroadcat);
			}
		} catch (Exception e) {
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
		}
	}

	/**
	 * Gets the number of occrurences.
	 * 
	 * @param text
	 *            the text
	 * @param searchedText
	 *            the searched text
	 * @return the number of occrurences
	 */
	public static int getNumberOfOccrurences(String text, String searchedText) {
		int last = 0;
		int counter = 0;
		while (last != -1) {
			last = text.indexOf(searchedText, last);
			if (last != -1) {
				counter++;
				last += searchedText.length();
			}
		}
		return counter;
	}

	/**
	 * This mimics the behavior of Javascript's encodeURIComponent().
	 * 
	 * @param s
	 *            - The string to be encoded.
	 * @return The string encoded for a URI, or the original string if the
	 *         character set specified was bogus.
	 * 
	 */
	public static String encodeURIComponent(String s) {
		String result = null;
		try {
			result = URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")").replaceAll("\\%7E", "~");

		} catch (UnsupportedEncodingException e) {
			result = s;
		}
		return result;
	}


	/**
	 * Copy file.
	 * 
	 * @param src
	 *            the src
	 * @param dst
	 *            the dst
	 * @throws IOException
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (src == null || dst == null || !src.exists()) {
			return;
		}

		if (dst.exists()) {
			dst.delete();
		}

		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[2048];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	public static String getDateUTC() {
		return getDateUTC("yyyy-MM-dd HH:mm:ss");
	}

	public static String getDateUTC(String format) {

		Date date = new Date();
		SimpleDateFormat isoFormat = new SimpleDateFormat(format);
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return isoFormat.format(date);
	}

	/**
	 * Get IP address from first non-localhost interface
	 * 
	 * @param useIPv4
	 *            true=return ipv4, false=return ipv6
	 * @return address or empty string
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase(new Locale("en"));
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop ip6 zone
																// suffix
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) { } // exceptions are ignored
		return "";
	}

	/**
	 * Convert text to xml text.
	 *
	 * @param text the text
	 * @return the text to xml text
	 */
	public static String textToXMLText(String text){
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}
	/**
	 * Gets the last read bookmarks from json.
	 * 
	 * @param jsonString
	 *            the json string
	 * @return the last read bookmarks from json
	 * @throws JSONException
	 *             the jSON exception
	 */
	public static ArrayList<LastReadBookmark> getLastReadBookmarksFromJSON(String jsonString) throws JSONException{
		ArrayList<LastReadBookmark> lastReadBookmarks = new ArrayList<LastReadBookmark>();

		JSONObject jsonResponse = new JSONObject(jsonString);
		// get the status response
		if (jsonResponse.getString("status").equals("OK")) {
			if (jsonResponse.has("result")) {
				// result can be an array of object or an object
				Object objResult = jsonResponse.get("result");
				if (objResult instanceof JSONArray) {
					JSONArray jsonResults = jsonResponse.getJSONArray("result");

					for (int index = 0; index < jsonResults.length(); index++) {
						if (jsonResults.get(index) instanceof JSONObject) {
							JSONObject jsonResult = (JSONObject) jsonResults.get(index);
							if (jsonResult.has("lastReadBookmark")) {
								String bookId = String.valueOf(jsonResult.getLong("id"));

								JSONObject jsonCurrentProgres = jsonResult.getJSONObject("lastReadBookmark");
								LastReadBookmark lastreadBookmark = LastReadBookmark.fromJSON(bookId,jsonCurrentProgres);
								lastReadBookmarks.add(lastreadBookmark);
							}
						}
					}
				} else {
					if (objResult instanceof JSONObject) {
						JSONObject jsonResult = (JSONObject) objResult;
						if (jsonResult.has("lastReadBookmark")) {
							String bookId = String.valueOf(jsonResult.getLong("id"));

							JSONObject jsonCurrentProgres = jsonResult.getJSONObject("lastReadBookmark");
							LastReadBookmark lastreadBookmark = LastReadBookmark.fromJSON(bookId,jsonCurrentProgres);
							lastReadBookmarks.add(lastreadBookmark);
						}
					}
				}
			}
		}
		return lastReadBookmarks;
	}
	/**
	 * Gets the books from json.
	 * 
	 * @param jsonString
	 *            the json string
	 * @return the books from json
	 * @throws JSONException
	 *             the jSON exception
	 */
	public static ArrayList<Book> getBooksFromJson(String jsonString) throws JSONException {
		ArrayList<Book> books = new ArrayList<Book>();

		JSONObject jsonResponse = new JSONObject(jsonString);
		// get the status response
		if (jsonResponse.getString("status").equals("OK")) {
			if (jsonResponse.has("result")) {
				// result can be an array of object or an object
				Object objResult = jsonResponse.get("result");
				if (objResult instanceof JSONArray) {
					JSONArray jsonResults = jsonResponse.getJSONArray("result");

					for (int index = 0; index < jsonResults.length(); index++) {
						String publisher = "";
						String id = "";
						String dateModified = "";
						String dateAdded = "";
						String fileName = "";
						String coverURL = "";
						String title = "";
						String version = "";
						if (jsonResults.get(index) instanceof JSONObject) {
							JSONObject jsonResult = (JSONObject) jsonResults.get(index);
							id = String.valueOf(jsonResult.getLong("id"));
							if (jsonResult.has("strPublishers")) {
								publisher = jsonResult.getString("strPublishers");
							}

							dateModified = jsonResult.getString("modified");
							JSONObject jsonDescription = jsonResult.getJSONObject("description");
							Iterator<String> keyIteratorDesc = jsonDescription.keys();
							if (keyIteratorDesc.hasNext()) {
								/* Get the first dynamic key */
								String currentDynamicKey = keyIteratorDesc.next();
								/* Get the value of the dynamic key */
								JSONObject jsonFirstLang = jsonDescription.getJSONObject(currentDynamicKey);
								title = jsonFirstLang.getString("title");

								if (jsonFirstLang.has("cover") && !jsonFirstLang.isNull("cover")) {
									JSONObject jsonCover = jsonFirstLang.getJSONObject("cover");
									coverURL = jsonCover.getString("url");
								}
							}

							JSONObject jsonBookData = jsonResult.getJSONObject("bookData");
							if(jsonBookData.has("version")) {
								version = jsonBookData.getString("version");
							} else {
								version = "1";
							}
							fileName = jsonBookData.getString("url");

							long dtgDateNow = Calendar.getInstance().getTimeInMillis();
							Date dateNow = new Date(dtgDateNow);

							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							dateAdded = simpleDateFormat.format(dateNow);

							Book book = new Book(title, coverURL, id, fileName, dateModified, dateAdded, publisher, version);

							books.add(book);

						}
					}
				} else {
					if (objResult instanceof JSONObject) {
						String publisher = "";
						String id = "";
						String dateModified = "";
						String dateAdded = "";
						String fileName = "";
						String coverURL = "";
						String title = "";
						String version = "";

						JSONObject jsonResult = (JSONObject) objResult;
						id = String.valueOf(jsonResult.getLong("id"));
						if (jsonResult.has("strPublishers")) {
							publisher = jsonResult.getString("strPublishers");
						}

						dateModified = jsonResult.getString("modified");

						JSONObject jsonDescription = jsonResult.getJSONObject("description");
						Iterator<String> keyIteratorDesc = jsonDescription.keys();
						if (keyIteratorDesc.hasNext()) {
							/* Get the first dynamic key */
							String currentDynamicKey = keyIteratorDesc.next();
							/* Get the value of the dynamic key */
							JSONObject jsonFirstLang = jsonDescription.getJSONObject(currentDynamicKey);
							title = jsonFirstLang.getString("title");

							if (jsonFirstLang.has("cover") && !jsonFirstLang.isNull("cover")) {
								JSONObject jsonCover = jsonFirstLang.getJSONObject("cover");
								coverURL = jsonCover.getString("url");
							}
						}
						// bookData
						JSONObject jsonBookData = jsonResult.getJSONObject("bookData");
						if(jsonBookData.has("version")){
							version = jsonBookData.getString("version");
						} else {
							version = "1";
						}
						fileName = jsonBookData.getString("url");

						long dtgDateNow = Calendar.getInstance().getTimeInMillis();
						Date dateNow = new Date(dtgDateNow);

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						dateAdded = simpleDateFormat.format(dateNow);

						Book book = new Book(title, coverURL, id, fileName, dateModified, dateAdded, publisher, version);

						books.add(book);
					}
				}
			}
		}
		return books;
	}

	public static String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		StringBuffer out = new StringBuffer();
		int n = 1;
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);

			if(n>0) out.append(new String(b, 0, n));
		}
		return out.toString();
	}

	@SuppressLint("TrulyRandom")
	public static String encodeString (String password, String passPhrase) throws Exception {

		String encodedPs = "";

		DESKeySpec keySpec = new DESKeySpec(passPhrase.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(keySpec);

		byte[] cleartext = password.getBytes("UTF8");

		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		encodedPs = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);

		return encodedPs;
	}

	public static String decryptString(String codedString, String passPhrase) throws Exception {

		String decodedPassword = "";

		DESKeySpec keySpec = new DESKeySpec(passPhrase.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(keySpec);

		byte[] encrypedPwdBytes = Base64.decode(codedString, Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance("DES");

		cipher.init(Cipher.DECRYPT_MODE, key);

		byte[] plainTextPwdBytes = cipher.doFinal(encrypedPwdBytes);
		decodedPassword = new String(plainTextPwdBytes, "UTF8");

		return decodedPassword;
	}

	/**
	 * Gets the document from input stream xml.
	 * 
	 * @param is
	 * @return the document from input stream xml
	 * @throws Exception
	 */
	public static Document getDocumentFromInputStreamXML(InputStream is) throws Exception {
		StringBuilder inputStringBuilder = new StringBuilder();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line = bufferedReader.readLine();
		while (line != null) {
			inputStringBuilder.append(line);
			inputStringBuilder.append('\n');
			line = bufferedReader.readLine();
		}

		// remove potential utf 8 byte order mark
		String xmlContent = inputStringBuilder.toString();
		xmlContent = xmlContent.substring(xmlContent.indexOf("<"));

		DocumentBuilderFactory factory = newSafeDocumentBuilderFactory();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource inputSource = new InputSource(new StringReader(xmlContent));
		return builder.parse(inputSource);
	}

	/**
	 * Prints the stack trace to string.
	 * 
	 * @param tr
	 *            the tr
	 * @return the string
	 */
	public static String printStackTraceToString(Throwable tr) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		tr.printStackTrace(printWriter);
		return result.toString();
	}
}
