package com.jallania.reader.bookutils.annotations;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.webservice.bean.LoginBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class permettant de gérer l'enregistrement, la suppression, le chargement et la modification des annotations. 
 */
public class AnnotationsFileManager {
	
	private static final String FOLDER_ANNOTATION = "annotations";
	
	
	private static final String FILE_NAME = "annot_";
	private static final String FILE_EXTENSION = ".annot";
	private static final String FILE_EXTENSION_TEMPO = ".tmpannot";

	/**
	 * Saves a given list of annotations in a temporary file then rename it to the real file name
	 * 
	 * @param context
	 * @param bookId
	 * @param annotations
	 */
	private static void saveAnnotation(Context context, int bookId, ArrayList<Annotation> annotations) {
		// Every caller in this class is synchronized, so two saves for the same book never overlap
		// on the temporary or the real file.
		File currentFile = new File(getPath(context)+FILE_NAME+bookId+FILE_EXTENSION);
		File currentFileTmp = new File(getPath(context)+FILE_NAME+bookId+FILE_EXTENSION_TEMPO);

		// Clears a temporary file left by an earlier save that stopped before the rename.
		if(currentFileTmp.exists())
			currentFileTmp.delete();

		String xml = "";
		
		xml += "<annotations bookId=\""+bookId+"\">";
		for (Annotation annotation : annotations) {
			xml += annotation.getXML();
		}
		xml += "</annotations>";

		PrintWriter writer;
		try {
			writer = new PrintWriter(currentFileTmp);
			writer.write(xml);
			writer.flush();
			writer.close();
			// PrintWriter keeps its write errors (e.g. a full storage) to itself: they are asked here.
			if (writer.checkError())
				return;
		} catch (FileNotFoundException e) {
			PubliLog.e("jallaniaReader", ""+e.getMessage(), e);
			return;
		}

		// The real file is replaced only after the temporary file was written. A failed write
		// returns before this point and leaves the previous annotations untouched.
		if (currentFile.exists()) //"replacement" part
			currentFile.delete();

		currentFileTmp.renameTo(currentFile);
	}

	/**
	 * Loads all annotations available in the current file of a book from the bookId
	 * 
	 * @param context
	 * @param bookId the id of the book whose annotations we want to get
	 * @return the list of all annotations of the book (empty if no annotations file exists),
	 * 			also empty if the file could not be read
	 */
	public static synchronized ArrayList<Annotation> loadCurrentAnnotations(Context context, int bookId) {

		ArrayList<Annotation> annotations = new ArrayList<Annotation>();
		File currentFile = new File(getPath(context)+FILE_NAME+bookId+FILE_EXTENSION);
		if(currentFile.exists()){
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();

				// Any parse error, including a bad number in code, category or id, leads to the
				// catch below and returns an empty list, as a missing file does.
				org.w3c.dom.Document doc = builder.parse(currentFile);

				NodeList annotationNodeList = doc.getElementsByTagName("annotation");
				for (int i = 0; i < annotationNodeList.getLength(); i++) {

					Annotation annotation = new Annotation();

					Node annotationNode = annotationNodeList.item(i);

					NodeList annotationChild = annotationNode.getChildNodes();

					// Child nodes are read in document order. A later "modified" or "created" node
					// overrides the value set by a "date" node before it.
					for (int j = 0; j < annotationChild.getLength(); j++) {

						Node childNode = annotationChild.item(j);

						if(childNode.getNodeName().equals("code")){
							annotation.setCode(Integer.parseInt(childNode.getTextContent()));
						}else if(childNode.getNodeName().equals("type")){
							// the type node is ignored
						}else if(childNode.getNodeName().equals("ctype")){
							annotation.setcType(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("category")){
							annotation.setCategory(Integer.parseInt(childNode.getTextContent()));
						}else if(childNode.getNodeName().equals("data")){
							annotation.setData(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("key")){
							annotation.setKey(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("text")){
							annotation.setText(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("ispublic")){
							// Only the exact text "true" makes the annotation public. Anything
							// else, including "TRUE", gives false.
							if(childNode.getTextContent().equals("true"))
								annotation.setPublic(true);
							else
								annotation.setPublic(false);
						}else if(childNode.getNodeName().equals("publicusername")){
							annotation.setPublicUserName(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("usertext")){
							annotation.setUserText(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("date")){
							annotation.setModified(childNode.getTextContent());	
							annotation.setCreated(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("modified")){
							annotation.setModified(childNode.getTextContent());	
						}else if(childNode.getNodeName().equals("created")){
							annotation.setCreated(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("datetype")){
							annotation.setDateType(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("idref")){
							annotation.setIdRef(childNode.getTextContent());
						}else if(childNode.getNodeName().equals("id")){
							annotation.setId(Long.parseLong(childNode.getTextContent()));
						}
					}
					annotations.add(annotation);
				}
			} catch (Exception e) {
				PubliLog.e("jallaniaReader", e.getMessage(), e);
				return new ArrayList<Annotation>();
			}
		}
		return annotations;
	}

	/**
	 * Adds a given annotation to the annotations file of a book
	 * 
	 * @param context
	 * @param bookId id of the book we add annotation of
	 * @param newAnnotation the annotation we want to add
	 */
	public static synchronized void addAnnotations(Context context, int bookId, Annotation newAnnotation) {

		File currentFile = new File(getPath(context)+FILE_NAME+bookId+FILE_EXTENSION);
		if(!currentFile.exists()){
			ArrayList<Annotation> newAnnotations = new ArrayList<Annotation>();
			newAnnotations.add(newAnnotation);
			saveAnnotation(context, bookId, newAnnotations);
		}else {
			ArrayList<Annotation> currentAnnotations = loadCurrentAnnotations(context, bookId);
			currentAnnotations.add(newAnnotation);
			saveAnnotation(context, bookId, currentAnnotations);
		}
	}

	/**
	 * Deletes an annotation based on its data or its key if its id is 0, otherwise based on its id
	 * 
	 * @param context
	 * @param bookId id of the book we delete an annotation from
	 * @param id id of the annotation
	 * @param data data of the annotation
	 * @param key key of the annotation
	 */
	public static synchronized void deleteAnnotation(Context context, int bookId, long id, String data, String key) {

		File currentFile = new File(getPath(context)+FILE_NAME+bookId+FILE_EXTENSION);
		if(currentFile.exists()){
			ArrayList<Annotation> currentAnnotations = loadCurrentAnnotations(context, bookId);

			// With id 0, the first annotation whose data or key matches is removed. Otherwise only
			// an equal id matches.
			if(id == 0){
				for (Annotation annotation : currentAnnotations) {
					if(annotation.getData().equals(data) || annotation.getKey().equals(key)){
						// Breaking right after the removal keeps the for-each loop from reading
						// the changed list.
						currentAnnotations.remove(annotation);
						break;
					}
				}
			}else{
				for (Annotation annotation : currentAnnotations) {
					if(annotation.getId() == id){
						currentAnnotations.remove(annotation);
						break;
					}
				}
			}

			saveAnnotation(context, bookId, currentAnnotations);
		}
	}

	/**
	 * Modifies the annotation, if no annotation exists, creates a new on with the given annotation
	 * 
	 * @param context
	 * @param bookId id of the book we modify an annotation on
	 * @param modifiedAnnotation the annotation we want to modify/add
	 */
	public static synchronized void modifyAnnotation(Context context, int bookId, Annotation modifiedAnnotation) {
			File currentFile = new File(getPath(context)+FILE_NAME+bookId+FILE_EXTENSION);
			if (currentFile.exists()) {
				ArrayList<Annotation> currentAnnotations = loadCurrentAnnotations(context, bookId);
				boolean exist = false;
				for (int i = 0; i < currentAnnotations.size(); i++) {
					Annotation annotation = currentAnnotations.get(i);
					
					// Only the first matching annotation is replaced. If none matches, the
					// annotation is appended.
					if (Annotation.compareAnnotationsSync(modifiedAnnotation, annotation)){
						currentAnnotations.set(i, modifiedAnnotation);
						exist = true;
						break;
					}
				}
				if(!exist)
					currentAnnotations.add(modifiedAnnotation);
				
				saveAnnotation(context, bookId, currentAnnotations);
			}else{
				ArrayList<Annotation> currentAnnotations = new ArrayList<Annotation>();
				currentAnnotations.add(modifiedAnnotation);
				saveAnnotation(context, bookId, currentAnnotations);
			}
		
	}

	
	/**
	 * Updates a list of given annotations
	 * @param context
	 * @param bookId
	 * @param annotations
	 */
	public static void updateAnnotations(Context context, int bookId, ArrayList<Annotation> annotations) {
		
		// This method is not synchronized itself. Each annotation causes its own full load and
		// save, so other calls can run between two of them.
		for (Annotation annotation : annotations)
			modifyAnnotation(context, bookId, annotation);
	}

	/**
	 * Gets the path of annotation's file for a given current user
	 * 
	 * @param context
	 * @return
	 */
	private static String getPath(Context context){
		
		// A user id of -1 selects the shared "general" folder. Any other id becomes, for example,
		// "42userId".
		String userId = ""+LoginBean.getSharedLoginBean(context).getId();
		if(userId.equals("-1")) userId = "general";
		else userId += "userId";
		
		String path = context.getFilesDir()+"/"+FOLDER_ANNOTATION+"/"+userId+"/";
		File pathFile = new File(path);
		// The folder is created on every lookup, so callers can write without checking that it
		// exists.
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		return path;
	}
	

	
	
	/**
	 * Gets the fake id stored for a file name, creating and storing a new one if none exists
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	public static int getFakeIdWithFileName(Context context, String filename)
	{
		SharedPreferences sharedPreferenceJallaniaReader 	= context.getSharedPreferences("JallaniaReader", 0);
		String fakeIdsStr = sharedPreferenceJallaniaReader.getString("fakeId", null);

		HashMap<String, String> fakeIdsTable = new HashMap<String, String>();

		
		int fakeId;
		if(fakeIdsStr != null) {
			String[] fakeIdsLinkTable = fakeIdsStr.split("/");
			for (int i = 0; i < fakeIdsLinkTable.length; i++) {
				String fakeIdLink = fakeIdsLinkTable[i];
				// Skips blanks and pieces without ":", such as the empty piece after the trailing
				// "/".
				if(fakeIdLink == null || fakeIdLink.equals("") || !fakeIdLink.contains(":"))
					continue;
				String fileName = fakeIdLink.split(":")[0];
				String id = fakeIdLink.split(":")[1];
				fakeIdsTable.put(fileName, id);
			}
			if(fakeIdsTable.containsKey(filename)) {
				fakeId = Integer.parseInt(fakeIdsTable.get(filename));
				return fakeId;
			}
		}
		
		// New ids count down from the current number of stored entries. For example, an empty
		// table gives -2, and a table with three entries gives -5. Being negative keeps them apart
		// from positive ids.
		fakeId = fakeIdsTable.size()*-1 -2; // fake ids are negative, starting at -2
		fakeIdsTable.put(filename, ""+fakeId);
		
		SharedPreferences.Editor editor = sharedPreferenceJallaniaReader.edit();
		String newFakeIdsStr = "";
		for (String filenameTable : fakeIdsTable.keySet()) {
			String id = fakeIdsTable.get(filenameTable);
			// The stored format is "name:id/" repeated, for example "a.epub:-2/b.epub:-3/". The
			// parser above reads it back in this form.
			newFakeIdsStr+=filenameTable+":"+id+"/";
		}
		editor.putString("fakeId", newFakeIdsStr);
		editor.commit();
		
		return fakeId;
	}
	
}
