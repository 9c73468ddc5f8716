/*
 * Builds Readium navigation tables from a parsed navigation document. setNavigationTables reads
 * the body's data-change-nav value. For each nav element it records the epub:type, id and leading
 * h1 text in a NavMeta, and fills a NavigationTable from the first ol via the recursive
 * getNavigationPointFromOL. The tables sit in a HashMap keyed by NavMeta. NavMeta does not
 * override equals or hashCode, so keys match by identity, and the lookups by name, id or type
 * return the first hit in the map's iteration order, not document order.
 */
package com.jallania.reader.util.epub.nav;

import com.jallania.reader.util.logs.PubliLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.readium.sdk.android.components.navigation.NavigationPoint;
import org.readium.sdk.android.components.navigation.NavigationTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavManager {
	public final static String FLEXICONTENT_DATA_CHANGE_NAV = "flexicontent";
	public final static String DEFAULT_DATA_CHANGE_NAV="default";
	/**
	 * Keeps its previous value when a document's body lacks data-change-nav.
	 */
	private String dataChangeNav = DEFAULT_DATA_CHANGE_NAV;
	private HashMap<NavMeta, NavigationTable> navigationTables;
	
	public NavManager() {
		navigationTables = new HashMap<NavMeta, NavigationTable>();
	}
	
	public void setNavigationTables(Document navDoc, String base){
		Element bodyElement = (Element) navDoc.getElementsByTagName("body").item(0);
		if(bodyElement.hasAttribute("data-change-nav")){
			dataChangeNav = bodyElement.getAttribute("data-change-nav");
		}
		NodeList navElements = navDoc.getElementsByTagName("nav");
		for(int i=0; i < navElements.getLength(); i++){
			Element navElement = (Element) navElements.item(i);
			String epubType = null;
			String id = null;
			String name = "";
			if(navElement.hasAttribute("epub:type")){
				epubType = navElement.getAttribute("epub:type");
			}
			if(navElement.hasAttribute("id")){
				id = navElement.getAttribute("id");
			}
			
			// Skips text and comment nodes to reach the first element child. If that element is
			// not an h1, the name stays empty.
			Node node = navElement.getFirstChild();
			while(node != null && node.getNodeType() != Node.ELEMENT_NODE){
				node = node.getNextSibling();
			}
			Element child = (Element)node;
			if(child.getNodeName().equals("h1")){
				name = child.getTextContent();
			}
			
			NavMeta navMeta = new NavMeta();
			// NavMeta keeps only toc, page-list and landmarks, so any other type is null in the
			// key while the table still gets the raw attribute value.
			navMeta.setEpubType(epubType);
			navMeta.setId(id);
			navMeta.setName(name);
			
			
			
			NavigationTable navigationTable = new NavigationTable(epubType==null?"":epubType, name, base);
			Element rootOL = (Element) navElement.getElementsByTagName("ol").item(0);
			ArrayList<NavigationPoint> navigationPoints = getNavigationPointFromOL(rootOL);
			for(NavigationPoint navigationPoint : navigationPoints){
				navigationTable.appendChild(navigationPoint);
			}
			
			// Each nav gets a fresh NavMeta key, so identical navs add separate entries instead of
			// replacing one.
			navigationTables.put(navMeta, navigationTable);
		}
		
	}
	
	/**
	 * Turns each li into one point. An a or span child supplies the label, with whitespace runs
	 * collapsed to single spaces, plus its href, which is empty for a span because DOM
	 * getAttribute returns "" for a missing attribute. A nested ol becomes that point's children,
	 * so it must follow the label element inside the li.
	 */
	private ArrayList<NavigationPoint> getNavigationPointFromOL(Element rootOL){
		ArrayList<NavigationPoint> navigationPoints = new ArrayList<NavigationPoint> ();
		NodeList rootChildrens = rootOL.getChildNodes();
		for(int i = 0; i < rootChildrens.getLength(); i++){
			Node item = rootChildrens.item(i);
			if(item.getNodeType() == Element.ELEMENT_NODE){
				Element rootChild = (Element) item;
				if(rootChild.getNodeName().equals("li")){
					NavigationPoint navigationPoint = null;
					NodeList elementChildrens = rootChild.getChildNodes();
					for(int j = 0; j < elementChildrens.getLength(); j++){
						item = elementChildrens.item(j);
						if(item.getNodeType() == Element.ELEMENT_NODE){
							Element element = (Element)item;
							// a heading without a link (span) has no content
							if(element.getNodeName().equals("a") || element.getNodeName().equals("span")){
								navigationPoint = new NavigationPoint( element.getTextContent().trim().replaceAll("\\s+"," "), element.getAttribute("href"));
							}else if(element.getNodeName().equals("ol")){
								ArrayList<NavigationPoint> navigationPointsChildren = getNavigationPointFromOL(element);
								for(NavigationPoint navigationPointChildren : navigationPointsChildren){
									navigationPoint.appendChild(navigationPointChildren);
								}
							}
						}
						
					}
					navigationPoints.add(navigationPoint);
				}
			}
		}
		return navigationPoints;
		
	}
	
	public NavigationTable getFirstNavigationTableFromName(String name){
		NavigationTable navigationTable = null;
		for(NavMeta navMeta : navigationTables.keySet()){
			if(navMeta.getName().equals(name)){
				navigationTable = navigationTables.get(navMeta);
				break;
			}
		}
		return navigationTable;

	}
	
	public NavigationTable getNavigationTableFromId(String id){
		NavigationTable navigationTable = null;
		for(NavMeta navMeta : navigationTables.keySet()){
			if(navMeta.getId()!=null && navMeta.getId().equals(id)){
				navigationTable = navigationTables.get(navMeta);
				break;
			}
		}
		return navigationTable;

	}
	
	/**
	 * Matches by identity, so only key instances taken from getNavigationTables find a table.
	 */
	public NavigationTable getNavigationTableNavMeta(NavMeta navMeta){
		return navigationTables.get(navMeta);
	}
	
	public NavigationTable getNavigationTableFromEpubType(String epubType){
		NavigationTable navigationTable = null;
		for(NavMeta navMeta : navigationTables.keySet()){
			if(navMeta.getEpubType()!=null && navMeta.getEpubType().equals(epubType)){
				navigationTable = navigationTables.get(navMeta);
				break;
			}
		}
		return navigationTable;
	}
	
	public HashMap<NavMeta, NavigationTable> getNavigationTables(){
		return navigationTables;
	}
	
	public String getDataChangeNav() {
		return dataChangeNav;
	}
	
	public void setDataChangeNav(String dataChangeNav) {
		this.dataChangeNav = dataChangeNav;
	}
	
	public void setNavigationTables(HashMap<NavMeta, NavigationTable> navigationTables) {
		this.navigationTables = navigationTables;
	}

	/**
	 * HashMap keySet and values iterate in the same order, so an index from
	 * getIndexOfNavigationTable addresses this list while the map is unchanged.
	 */
	public ArrayList<NavigationTable> getNavigationTablesList() {
		return new ArrayList<NavigationTable>(navigationTables.values());
	}
	
	/**
	 * Returns the position of the first key matching any non-null criterion. For example, epubType
	 * "toc" with null id and name gives the first toc key's index. If nothing matches, it logs the
	 * elapsed time and returns -1.
	 */
	public int getIndexOfNavigationTable(String epubType, String id, String name){
		long time = System.currentTimeMillis();
		int index = 0;
		for(NavMeta navMeta : navigationTables.keySet()){
			if(epubType!=null && epubType.equals(navMeta.getEpubType())
				|| id!=null && id.equals(navMeta.getId()) 
				|| name!=null && name.equals(navMeta.getName())){
				return index;
			}
			index++;
		}
		long time2 = System.currentTimeMillis();
		PubliLog.d("zuzuzu", "time: "+(time2-time));
		return -1;
	}
	
	
}
