package com.jallania.reader.util.file;

/**
 * Called on the thread running downloadFile, with a whole percent.
 */
public interface FileDownloaderListener {

	/**
	 * Method for update progress on File downloading
	 * @param progress value from 0 to 100
	 */
	void updateProgress(int progress);
	
}
