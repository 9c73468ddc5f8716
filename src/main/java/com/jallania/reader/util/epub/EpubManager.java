/*
 * Prepares EPUB files for the Readium SDK. It can open a book directly or after undoing a byte
 * inversion, import a copy into app storage alongside an XML metadata file, list imported books,
 * and read the OPF file name from an archive. The inversion flips the bits of the leading bytes,
 * and flipping twice restores them, so decryptEpub (copy, then invert) and encryptEpub (rename,
 * then invert) share invertByte. openEpub, openEpubEncrypt and setCachePath each run
 * setEpub3ErrorHandler before calling EPub3. copyEpub ends by starting ExtractCoverService with
 * the copy's file name and id.
 */
package com.jallania.reader.util.epub;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jallania.reader.service.ExtractCoverService;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;

public class EpubManager {
	
	/**
	 * Number of leading bytes invertByte flips; shorter files are capped inside that method.
	 */
	private static int encryptedSize = 4096;//1024*4;
	
	public static Container openEpub(String pathEpub) throws Exception {
		setEpub3ErrorHandler();
		try {
			return EPub3.openBook(pathEpub);
		} catch (Exception e) {
			throw e;
		}
		
	}
	public static Container openEpubEncrypt(String pathEpubEncrypt, String pathEpubCache) throws Exception {
		setEpub3ErrorHandler();
		// The cache copy is inverted back, so the SDK opens a normal archive at pathEpubCache
		// while the stored file stays inverted.
		decryptEpub(pathEpubEncrypt, pathEpubCache);
		try {
			return EPub3.openBook(pathEpubCache);
		} catch (Exception e) {
			throw e;
		}
		
	}
	public static void decryptEpub(String pathEpubEncrypt, String pathEpubCache) throws IOException {		
		File fileEncrypt  =  new File(pathEpubEncrypt);
		File fileCache =  new File(pathEpubCache);
		nioTransferCopy(fileEncrypt, fileCache);
		invertByte(fileCache);
	}
	
	public static void encryptEpub(String pathEpubOriginal, String pathEpubEncrypted, boolean replace) throws IOException {		
		File fileOrigin  =  new File(pathEpubOriginal);
		File fileEncrypt =  new File(pathEpubEncrypted);
		// The original is moved, not copied, and then inverted in place at the new path.
		fileOrigin.renameTo(fileEncrypt);
		invertByte(fileEncrypt);
	}
	
	public static void renameEpubFile(String pathEpubOriginal, String pathEpubNew){
		File fileOrigin  =  new File(pathEpubOriginal);
		File fileNew =  new File(pathEpubNew);
		fileOrigin.renameTo(fileNew);
	}
	
	/**
	 * FileChannel.transferTo may move fewer bytes than asked, so the loop resumes from the count
	 * already transferred until it reaches the source size. I/O errors are logged and not
	 * rethrown, so callers carry on regardless.
	 */
	public static void nioTransferCopy(File source, File target) {
        FileChannel in = null;
        FileChannel out = null;

        try {
            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(target).getChannel();

            long size = in.size();
            long size2 = in.transferTo(0, size, out);
            while(size2 != size){
            	size2  +=in.transferTo(size2, size - size2, out);
            }
        } catch (IOException e) {
        	PubliLog.e("jallaniaReader","" + e.getMessage(), e);
        } finally {
            close(in);
            close(out);
        }
        
    }

    private static void close(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
            	PubliLog.e("jallaniaReader","" + e.getMessage(), e);
            }
        }
    }	
	/**
	 * Dado un epub modificar sus primeros bytes
	 * @param epubFile  
	 * @throws IOException 
	 */
	private static void invertByte(File epubFile) throws IOException{
		
		RandomAccessFile rafRead;
		rafRead = new RandomAccessFile(epubFile, "rw");
	
	  int bytesRead = 0;
	  int buff = 0;
	  int encryptedSizeTested=encryptedSize;
	  // A file no longer than encryptedSize keeps its last byte. A 100-byte file gets bytes 0 to
	  // 98 flipped; a 10000-byte file gets its first 4096 flipped.
	  if(encryptedSizeTested>=epubFile.length()) encryptedSizeTested = (int) (epubFile.length()-1);
	  int[] byteFileArray = new int [encryptedSizeTested];
	
	  rafRead.seek(bytesRead);
	  for(int position=0;position<encryptedSizeTested;position++){
		  buff = rafRead.read();
	      byteFileArray[position] = buff&0xffffffff;
	  }
	  close(rafRead);
	  // All bytes are read first, then the file is reopened and they are written back from offset
	  // 0.
	  rafRead = new RandomAccessFile(epubFile, "rw");
	  rafRead.seek(bytesRead);
	  for(int position=0;position<encryptedSizeTested;position++){
		  // XOR with all ones flips every bit, and write keeps only the low 8 bits. So 0x50 is
		  // written back as 0xAF, and a second run restores 0x50.
		  buff = byteFileArray[position] ^ 0xffffffff;
		  rafRead.write(buff);
	  }
	  close(rafRead);
	}
	
	
	/**
	 * 
	 * @param context
	 * @return jallaniaEpub dir
	 */
	public static String getEpubPath(Context context){
		return context.getFilesDir()+"/jallaniaEpub/";
	}
	
	
	/**
	 * Imports a book. It opens the file through Readium to read its title and unique id, copies it
	 * to the epub directory as <id>.epub (replacing an earlier copy), writes <id>.xml, and then
	 * starts cover extraction. Any exception thrown along the way shows the wrong-epub message
	 * instead.
	 */
	public static void copyEpub(final Context context, String epubFilePath){
		try {
			Container book_container = openEpub(epubFilePath);
			String title = book_container.getDefaultPackage().getTitle();
			// The derived id names both the .epub and .xml files and is sent to the cover service,
			// so importing the same book again overwrites its earlier copy.
			String id = getCopyId(book_container.getDefaultPackage().getUniqueID());
			String urlEpubLocalStr = id+".epub";
			String portadaNameStr = id;
			String metaLocal = id+".xml";
			File urlEpubLocalFile = new File(getEpubPath(context)+urlEpubLocalStr);
			urlEpubLocalFile.getParentFile().mkdirs();
			if(urlEpubLocalFile.exists()){
				urlEpubLocalFile.delete();
			}
			File epubFileOld = new File(epubFilePath);
			EpubManager.nioTransferCopy(epubFileOld, urlEpubLocalFile);
			//meta
			String metaLocalPath = getEpubPath(context) + metaLocal;
			long todayMillis = Calendar.getInstance().getTimeInMillis();
	        Date today = new Date(todayMillis);
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String modDate = sdf.format(today);
	        String cover_url = "";
	        // cover_url and dateModified stay empty. dateAdded is the current time as yyyy-MM-dd
	        // HH:mm:ss, and the title passes through Utils.textToXMLText first.
	        String metaStr = "<book_meta><title>" 
	    			+ Utils.textToXMLText(title)
	    			+ "</title><cover_url>" 
	    			+ cover_url
	    			+ "</cover_url><id>"
	    			+ id
	    			+ "</id><dateModified></dateModified><dateAdded>"
	    			+ modDate
	    			+ "</dateAdded></book_meta>";
	        
	        // Metadata write errors are only logged, so the cover service still starts.
	        try {
	        	File file = new File(metaLocalPath);
	    		if (!file.exists()) {
	    			file.createNewFile();
	    		}
	    			
	    		FileWriter fw = new FileWriter(file.getAbsoluteFile());
	    		BufferedWriter bw = new BufferedWriter(fw);
	    		bw.write(metaStr);
	    		bw.close();

		    } catch (IOException e) {
		    	PubliLog.e("jallaniaReader",e.getMessage(), e);
		    }
	        
	      //Iniciar service
	        Intent intentExtractCover = new Intent(context, ExtractCoverService.class);
	        intentExtractCover.putExtra(ExtractCoverService.FILENAME_EPUB, urlEpubLocalStr);
	        intentExtractCover.putExtra(ExtractCoverService.IDSTR_EPUB, portadaNameStr);
	        context.startService(intentExtractCover);
	        
		} catch (Exception e) {
			// shown on the UI thread: the device import copies on a worker thread
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					IMSManager.showErrorMessage(context, "internal_message_system:error:ims.error.epubwrong", "internal_message_system:error:ims.error.epubwrong.title");
				}
			});
		}
        
	}
	/**
	 * The unique id "urn:uuid:12 34" gives "copy_urnuuid1234". Ids that differ only in the removed
	 * characters map to the same copy.
	 */
	public static String getCopyId(String id){
		String idWithoutSpaces = id.replace(":", "").replace(" ", "").replace("%20", "").replace(".", "").replace("/", "");
		return "copy_" + idWithoutSpaces;
	}
	
	
	/**
	 * Returns the names, not paths, of regular files ending in ".epub". The length check excludes
	 * a file named just ".epub". The directory is created first, and the list is empty when the
	 * directory cannot be listed.
	 */
	public static List<String> getInnerBooks(Context context){
		List<String> bookNames = new ArrayList<String>();
		//Recogemos todas las ultimas versiones de ficheros epubs que esten guardados en el directorio de app
		File epubPath = new File(getEpubPath(context));
		epubPath.mkdirs();
		File [] filesEpub = epubPath.listFiles();
		if(filesEpub != null){
			for(File f : filesEpub){
				if(f.isFile()){
					String name = f.getName();
					if(name.length() > 5){
						String extension = name.substring(name.length()-5);
						if(extension.equals(".epub")){
							bookNames.add(name);
						}
					}
				}
			}
			return bookNames;
		}
		return bookNames;
		
		
	}
	
	
	public static void setCachePath(Context context){
		setEpub3ErrorHandler();
		EPub3.setCachePath(context.getCacheDir().getAbsolutePath());
	}
	
	
	/**
	 * Returns the file-name part of the first full-path value in container.xml; for example,
	 * full-path="OEBPS/content.opf" gives "content.opf". Returns null when the entry is absent or
	 * reading fails, since exceptions are logged and swallowed.
	 */
	public static String getOPFName(String filePath){
		String opfName = null;
		ZipInputStream zipIn = null;
		try {
			FileInputStream fis = new FileInputStream(filePath);
			zipIn = new ZipInputStream(fis);
			
			ZipEntry ze = zipIn.getNextEntry();
			// Entries match by substring, so any path containing container.xml qualifies, normally
			// META-INF/container.xml.
			while (ze != null && !ze.getName().contains("container.xml")) {
				zipIn.closeEntry();
				ze = zipIn.getNextEntry();
			}
			
			if(ze.getName().contains("container.xml")){
				StringBuilder s = new StringBuilder();
		        byte[] buffer = new byte[8192]; // Read 8k at a time
		        int read;
				while ((read = zipIn.read(buffer, 0, buffer.length)) > 0) {
				    s.append(new String(buffer, 0, read));
				}
				String containerFileStr = s.toString();    
				
				containerFileStr = containerFileStr.substring(containerFileStr.indexOf("full-path=\"")+"full-path=\"".length());
				containerFileStr = containerFileStr.substring(0, containerFileStr.indexOf("\""));
				// Drops any directory prefix. A value without a slash is kept whole, because
				// lastIndexOf returns -1.
				containerFileStr = containerFileStr.substring(containerFileStr.lastIndexOf("/")+1);
				opfName = containerFileStr;
			}
				
			
			
		} catch (Exception e) {
			PubliLog.e("jallaniaReader","" + e.getMessage(), e);
		}finally{
			if(zipIn != null){
				try {
					zipIn.close();
				} catch (IOException e) {
					PubliLog.e("jallaniaReader","" + e.getMessage(), e);
				}
			}
		}
		return opfName;
	}
	
	public static void setEpub3ErrorHandler(){
		// Installs the handler only when none is set, so repeated calls keep the first one.
		if(EPub3.m_SdkErrorHandler == null){
			EPub3.setSdkErrorHandler(new JallaniaReadiumSDKErrorHandler());
		}
	}
	
}
