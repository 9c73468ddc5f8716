/*
 * Downloads a URL to a local file, streaming bytes to disk and passing rough progress to an
 * optional listener. Callers can probe a URL with testConnection first. downloadFile creates any
 * missing parent folders, then copies the stream chunk by chunk. The volatile flag lets another
 * thread stop the loop through setContinueDownload, and the flag keeps its last value for later
 * downloads on the same instance.
 */
package com.jallania.reader.util.file;

import com.jallania.reader.util.logs.PubliLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

	private volatile boolean continueDownload = true;

	public FileDownloader() {

		continueDownload = true;
	}

	public boolean testConnection(String url) {

		URL nurl;

		try {
			nurl = new URL(url);

			HttpURLConnection urlConnect = (HttpURLConnection) nurl.openConnection();
			// Both timeouts are one second, and any failure, including a malformed URL or a
			// connection that is not HTTP, returns false.
			urlConnect.setReadTimeout(1000);
			urlConnect.setConnectTimeout(1000);
			
			urlConnect.getContent();
			urlConnect.disconnect();
		
		} catch (Exception e2) {
			return false;
		}

		return true;
	}

	public boolean downloadFile(String sURL, String nomeLocalFile) {

		return downloadFile(sURL, nomeLocalFile, null);

	}

	public boolean downloadFile(String sURL, String nomeLocalFile, FileDownloaderListener fileDownloaderListener) {

		boolean result = true;

		URL url;
		InputStream input = null;
		BufferedReader dis = null;
		FileOutputStream fos = null;

		try {

			url = new URL(sURL);

			URLConnection urlConn = url.openConnection();
			urlConn.setReadTimeout(100000);
			urlConn.setConnectTimeout(100000);
			
			// Controllo che ci sia un file effettivo in remoto
			int fileLenght = urlConn.getContentLength();

			// A length of -1 means the server sent no size, so nothing is written and false is
			// returned.
			if (fileLenght == -1) {
				PubliLog.e("jallaniaReader", "file lenght = -1");
				result = false;
				return result;
			}

			// The total is kept in kilobytes so it matches the kilobyte count taken in the loop.
			fileLenght = fileLenght / 1024;

			// Utilizzo lo stream per scaricare i dati
			input = urlConn.getInputStream();
			dis = new BufferedReader(new InputStreamReader(input));
			// Encoded spaces in the local name become real spaces before folders and the file are
			// created.
			nomeLocalFile = nomeLocalFile.replace("%20", " ");
			createLocalPath(nomeLocalFile);
			fos = new FileOutputStream(nomeLocalFile);
			byte[] buff = new byte[50000];
			int bytesRead = input.read(buff);
			int sizeDownloaded = 0;
			int percent;
			// The listener is told only on passes 1, 21, 41 and so on, and never when the file is
			// under 1 KB, since its kilobyte total is then zero.
			int cntLoop = 1;

			// Ends at end of stream or after setContinueDownload(false); a stopped download still
			// returns true.
			while (bytesRead > 0 && continueDownload) {
				// Counts the kilobytes written before this chunk, capped at the total; for
				// 2,048,000 bytes the total is 2000 KB, and after 1,000,000 bytes it reports
				// 976*100/2000 = 48.
				percent = sizeDownloaded / 1024;

				if (percent > fileLenght)
					percent = fileLenght;

				// Qui scrivo sul file
				fos.write(buff, 0, bytesRead);
				sizeDownloaded = sizeDownloaded + bytesRead;

				// Update the progress bar
				if (fileDownloaderListener != null && cntLoop % 20 == 1 && fileLenght > 0)
					fileDownloaderListener.updateProgress(percent * 100 / fileLenght);

				bytesRead = input.read(buff);

				cntLoop++;
			}

		} catch (Exception e) {

			PubliLog.e("zuzuzu", "" + e.getMessage(), e);
			// Any failure from URL parsing to writing yields false; the finally block still closes
			// the streams.
			result = false;
		} finally {

			if (fos != null) {
				try {
					fos.flush();
					fos.close();

				} catch (Exception e2) {
				}
			}

			try {

				dis.close();
			} catch (Exception e) {
			}
		}

		return result;

	}

	private void createLocalPath(String file) {

		// Backslashes are checked before forward slashes, and only the part before the last
		// separator becomes folders; a bare name creates none.
		if (file.indexOf("\\") != -1) {
			String path = file.substring(0, file.lastIndexOf("\\"));

			File fileObject = new File(path);

			if (!fileObject.exists())
				fileObject.mkdirs();

		} else if (file.indexOf("/") != -1) {
			String path = file.substring(0, file.lastIndexOf("/"));

			File fileObject = new File(path);

			if (!fileObject.exists())
				fileObject.mkdirs();
		}

	}

	public void setContinueDownload(boolean continueDownload) {

		this.continueDownload = continueDownload;
	}

}
