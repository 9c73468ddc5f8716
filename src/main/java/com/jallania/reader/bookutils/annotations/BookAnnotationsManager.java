package com.jallania.reader.bookutils.annotations;

import android.content.Context;

import com.jallania.reader.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class permettant de gérer les annotations d'un livre donné.
 *  A partir d'un Context donnée et d'un book, il est possible de d'ajouter/supprimer/modifier des annotations pour ce book.
 * Aussi il est possible de recuperer tous les annotations de ce livre, ainsi tous obtenir les annotations d'une page donnée. 
 * 
 * @ see {@link Annotation}
 * @ see {@link AnnotationsFileManager}
 */

public class BookAnnotationsManager {

	private int bookId;
	private Context context;
	private ArrayList<Annotation> bookAnnotations = new ArrayList<Annotation>();

	/**
	 * Construction d'un gestionnaire d'annotations associé à un livre donné identifié par la valeur de bookId.
	 *  
	 * @param context the context of the annotations
	 * @param bookId
	 */
	public BookAnnotationsManager(Context context, int bookId){

		this.context = context;
		this.bookId = bookId;
		// An unreadable file gives an empty list, so the book starts over with none.
		this.bookAnnotations = AnnotationsFileManager.loadCurrentAnnotations(context, bookId);
	}

	/**
	 * Récuperation d'une liste d'annotations associés à une page donnée d'un livre. 
	 *
	 *
	 * @param idRef Identifiant de reference d'une page 
	 * @return Liste d'annotations qui est associé à idRef
	 * @ see {@link Annotation}
	 */
	public ArrayList<Annotation> getAnnotationsOfPage(String idRef){

		ArrayList<Annotation> annotationsOfPage = new ArrayList<Annotation>();
		
		@SuppressWarnings("unchecked")
		ArrayList<Annotation> annotations = (ArrayList<Annotation>) bookAnnotations.clone();
		for (Annotation annotation : annotations) {
			if(annotation.getIdRef()!= null && annotation.getIdRef().equals(idRef))
				annotationsOfPage.add(annotation);
			else
			{
				String data = annotation.getData();
				// Without a matching idRef, the page is taken from data. For example, "x{chap2}y"
				// gives "chap2". Empty braces are skipped.
				if(data.contains("{") && data.contains("}"))
				{
					if(data.split("\\{").length>1 && data.split("\\{")[1].split("\\}").length>0)
					{
						String idRefFromData = data.split("\\{")[1].split("\\}")[0];
						if(idRefFromData.equals(idRef))
							annotationsOfPage.add(annotation);
					}
				}
				else
				{
					if(data.contains("!"))
					{
						// Otherwise the page is read between "[" and "]" before the first "!". For
						// example, "/6/4[chap2]!/4" gives "chap2".
						String dataStart = data.substring(0, data.indexOf("!"));
						if(dataStart.split("\\[").length>1 && dataStart.split("\\[")[1].split("\\]").length>0)
						{
							String idRefFromData = dataStart.split("\\[")[1].split("\\]")[0];
							if(idRefFromData.equals(idRef))
								annotationsOfPage.add(annotation);
						}
					}
					
				}
			}
		}

		return annotationsOfPage;
	}
	
	/**
	 * Ajout d'une annotation dans un livre donné. Si l'id de l'annotation ajouté a déjà été utilisée, 
	 * la fonction modifyAnnotation {@link #modifyAnnotation(Annotation, String)} sera appélée.
	 * 
	 * @param annotation annotation à ajouter
	 * @ see {@link Annotation}
	 */
	public void addAnnotation(Annotation annotation){

		// The lookup is by id only, and only ids above 0 can match. An annotation with id 0 or a
		// negative id is always added as new.
		if(getAnnotationWithKeyID(null, annotation.getId()) != null) {
			modifyAnnotation(annotation, annotation.getModified());
		}
		else {
			bookAnnotations.add(annotation);
			AnnotationsFileManager.addAnnotations(context, bookId, annotation);
		}
	}

	/**
	 * Supprime une annotation du livre dont les informations sont données en paramètres. 
	 * 
	 * @param id l'identifiant de l'annotation à supprimer
	 * @param data les informations de l'annotation à supprimer
	 * @param key la clé de l'annotation à supprimer
	 * @ see {@link Annotation}
	 * @see {@link AnnotationsFileManager}
	 */
	public void deleteAnnotation(long id, String data, String key){
		// The in-memory list is changed first, then the file is changed with the same arguments.
		if(id == 0){
			for (Annotation annotation : bookAnnotations) {
				if(annotation.getData().equals(data) || annotation.getKey().equals(key)){
					bookAnnotations.remove(annotation);
					break;
				}
			}
			AnnotationsFileManager.deleteAnnotation(context, bookId, id, data, key);
		}
		else{
			for (Annotation annotation : bookAnnotations) {
				if(annotation.getId() == id){
					bookAnnotations.remove(annotation);
					break;
				}
			}
			AnnotationsFileManager.deleteAnnotation(context, bookId, id, data, key);
		}
	}

	/**
	 * Modifie une annotation dont la date de modification vaut la date actuel. 
	 * 
	 * @param newAnnotation l'annotation à modifier
	 * @return true si la date de l'annotation n'est pas modifié étant donné que la modification de l'annotation est avorté 
	 * par l'existance d'une annotation plus récente.
	 * @ see {@link Annotation}
	 */
	public boolean modifyAnnotation(Annotation newAnnotation){
		return modifyAnnotation(newAnnotation, Utils.getDateUTC());
	}

	/**
	 * Modifie une annotation dont la date de modification sera la valeur de «date »
	 *  
	 * 
	 * @param newAnnotation l'annotation à modifier
	 * @param date la nouvelle date de l'annotation
	 * @return true si la date de l'annotation n'est pas modifié étant donné que la modification de l'annotation est avorté 
	 * par l'existance d'une annotation plus récente.
	 * @ see {@link Annotation}
	 */
	public boolean modifyAnnotation(Annotation newAnnotation, String date){
		if(newAnnotation == null) return false;
		// The date is set before comparing, so the check tests the given date.
		newAnnotation.setModified(date);
		for (Annotation annotation : bookAnnotations) {
			if(Annotation.compareAnnotationsSync(annotation,newAnnotation)){
				// Dates are compared as strings, so their format must sort in time order. A stored
				// annotation that is strictly newer wins, and true reports that nothing was
				// changed. Equal dates replace it.
				if(newAnnotation.getModified().compareTo(annotation.getModified()) < 0)
					return true;
				bookAnnotations.remove(annotation);
				break;
			}
		}
		bookAnnotations.add(newAnnotation);
		AnnotationsFileManager.modifyAnnotation(context, bookId, newAnnotation);
		return false;
	}


	/**
	 * Gets all annotations of all pages of the book
	 * @return map of annotations by pages
	 * @ see {@link Annotation}
	 */
	public HashMap<String, ArrayList<Annotation>> getAnnotationsByPages(){

		HashMap<String, ArrayList<Annotation>> annotationsByPages = new HashMap<String, ArrayList<Annotation>>();
		for (Annotation annotation : bookAnnotations) {
			String idRef = annotation.getIdRef();

			// Annotations without an idRef are grouped under the null key. The data fallback of
			// getAnnotationsOfPage is not used here.
			if(annotationsByPages.containsKey(idRef))
				annotationsByPages.get(idRef).add(annotation);
			else{
				ArrayList<Annotation> newArray = new ArrayList<Annotation>();
				newArray.add(annotation);
				annotationsByPages.put(idRef, newArray);
			}
		}
		return annotationsByPages;
	}


	/**
	 * Gets all annotations of this book.
	 * @return annotations of the book
	 * @ see {@link Annotation}
	 */
	public ArrayList<Annotation> getAnnotations(){
		// Returns the live list. Changes made through it are not written to the file.
		return bookAnnotations;
	}

	/**
	 * Gets an annotation for a given id or a given key.
	 * 
	 * @param key
	 * @param id
	 * @return The searched annotation, null otherwise
	 * @see {@link Annotation}
	 */
	public Annotation getAnnotationWithKeyID(String key, long id) {

		// Id takes precedence over key.
		if (id > 0) {
			for (Annotation annotation : bookAnnotations)
				if (annotation.getId() == id)
					return annotation;
		}

		if (key != null) {
			for (Annotation annotation : bookAnnotations)
				if (annotation.getKey().equals(key))
					return annotation;
		}
		return null;
	}

	/**
	 * Replaces the annotations having the same key or the same non-zero id as the given one
	 * @param toSetAnnotation the annotation to set
	 * @see {@link Annotation}
	 */
	public void setTempAnnotation(Annotation toSetAnnotation) {
		
		// Every matching entry is replaced, not only the first. The change stays in memory and is
		// not saved.
		for (int i = 0; i < bookAnnotations.size(); i++) {
			Annotation annotation = bookAnnotations.get(i);
			if (annotation.getKey().equals(toSetAnnotation.getKey())
					|| (annotation.getId() == toSetAnnotation.getId() && toSetAnnotation.getId() != 0))
				bookAnnotations.set(i, toSetAnnotation);
		}
	}

}
