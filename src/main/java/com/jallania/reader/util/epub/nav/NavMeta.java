/*
 * Describes one nav element as a NavManager key: its id, heading name and epub:type. The type is
 * kept only when it is toc, page-list or landmarks.
 */
package com.jallania.reader.util.epub.nav;

public class NavMeta {
	public static String EPUB_TYPE_TOC = "toc";
	public static String EPUB_TYPE_PAGELIST = "page-list";
	public static String EPUB_TYPE_LANDMARKS = "landmarks";
	
	private String id = null;
	private String name = "";
	private String epubType = null;
	
	public boolean isEpubType(){
		return epubType != null;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getEpubType(){
		return epubType;
	}
	
	/**
	 * For null or any other value, such as "lot", it returns false and leaves the current type
	 * unchanged.
	 */
	public boolean setEpubType(String epubType) {
		if(epubType != null && (epubType.equals(EPUB_TYPE_TOC) || epubType.equals(EPUB_TYPE_PAGELIST) || epubType.equals(EPUB_TYPE_LANDMARKS) )){
			this.epubType = epubType;
			return true;
		}
		return false;
	}
	
	
	
}
