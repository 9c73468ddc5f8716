/*
 * Builds button modules from flexicontent XML. parseFlexiContentXML reads a document whose root is
 * flexicontent, and for version "1" checks head/external for a URL. When that URL is present, it
 * downloads a replacement document through getExternalXML and reads modules from that instead.
 * Each button child of the first modules element becomes a ModuleButton holding design text,
 * design image and an Action built from the type attribute and value element. getModuleFromXml
 * builds one ModuleButton from a document whose root is button. Both parse with
 * newDocumentBuilderFactory, log any exception and then return null.
 */
package com.jallania.reader.bookutils.flexicontent;

import android.content.Context;

import com.jallania.reader.bookutils.flexicontent.moduleV1.Action;
import com.jallania.reader.bookutils.flexicontent.moduleV1.Module;
import com.jallania.reader.bookutils.flexicontent.moduleV1.button.ModuleButton;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.android.SystemServiceUtils;
import com.jallania.reader.util.logs.PubliLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlexiContentXMLParser {

	/**
	 * All these names are matched exactly, case included, by getNodeName comparisons, so XML with
	 * different casing produces no modules.
	 */
	private final String ATTR_VERSION = "version";
	private final String TAG_ROOT = "flexicontent";
	private final String TAG_HEAD = "head";
	private final String TAG_EXTERNAL = "external";
	/**
	 * External text equal to this marker, like empty text, means no download and the local
	 * document supplies the modules.
	 */
	private final String EMPTY_TAG = "none";
	private final String TAG_MODULES = "modules";
	private final String ATTR_MODULE_ID = "id";
	private final String TAG_BUTTON = "button";
	private final String TAG_DESIGN = "design";
	private final String TAG_TEXT = "text";
	private final String TAG_IMAGE = "image";
	private final String TAG_ACTION = "action";
	private final String ATTR_ACTION_TYPE = "type";
	private final String TAG_VALUE = "value";
	
	
	/**
	 * Context is passed to every ModuleButton and used for the connectivity check. When it is
	 * null, getExternalXML skips that check.
	 */
	private Context context;

	
	/**
	 * Only this version has parsing logic. Any other version string leaves the empty list
	 * allocated before parsing as the result.
	 */
	private final String VERSION_1 = "1";
	
	public FlexiContentXMLParser(Context context) {
		this.context = context;
	}
	
	// Factory that does not resolve external entities, where the parser supports it
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Both features are set inside one try block, so if the parser rejects the first, the
			// second is never attempted.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Parser does not know these features
		}
		return dbFactory;
	}
	
	/**
	 * The result is null for null or empty input, for a root not named flexicontent, or for any
	 * exception. For a flexicontent root without version "1", the result is an empty list.
	 */
	public ArrayList<Module> parseFlexiContentXML(String xml) {
		ArrayList<Module> modules = null;
		
		if (xml == null || xml.equals("")) {
			return modules;
		}
		else {
			modules = new ArrayList<Module>();
			ArrayList<ModuleButton> modulesButton = new ArrayList<ModuleButton>();
			
			String version = null;
			boolean haveExternal = true;
			String urlExternalContent = "";
			Document dom = null;
			
			try {
				DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
				InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				DocumentBuilder db = dbFactory.newDocumentBuilder();
				dom = db.parse(is);
				
				// Element.getAttribute returns "" rather than null for a missing attribute. So
				// version stays null only when the root name differs, and a missing version gives
				// "" and then an empty list.
				if (dom.getDocumentElement().getNodeName().equals(TAG_ROOT)) {
					version = dom.getDocumentElement().getAttribute(ATTR_VERSION);
				}
				
				if (version == null) {
					modules = null;
				}
				else {
					if (version.equals(VERSION_1)) {
						// item(0) is null when head or external is absent; the following call then
						// throws NullPointerException, which the catch turns into a null result.
						Element headElement = (Element) dom.getElementsByTagName(TAG_HEAD).item(0);
						Element externalElement = (Element) headElement.getElementsByTagName(TAG_EXTERNAL).item(0);
						
						// For example, both <external>none</external> and <external></external>
						// set haveExternal to false.
						if (!externalElement.getTextContent().equals("") && !externalElement.getTextContent().equals(EMPTY_TAG)) {
							urlExternalContent = externalElement.getTextContent();
						}
						else {
							haveExternal = false;
						}
						
						if (haveExternal) {
							// Obtener XML externo
							String externalXML = getExternalXML(urlExternalContent);
							
							// A null download (offline or failed request) or an empty one keeps
							// the local dom. Only a non-empty body replaces it, and a parse
							// failure there makes the whole result null.
							if (externalXML != null) {
								if (!externalXML.equals("")) {
									dbFactory = newDocumentBuilderFactory();
									is = new ByteArrayInputStream(externalXML.getBytes("UTF-8"));
									db = dbFactory.newDocumentBuilder();
									dom = db.parse(is);
								}
							}
						}
						
						// Only direct children of the first modules element are scanned.
						// Whitespace text nodes and non-button elements fail the name check and
						// are skipped.
						Node nodeModules = dom.getElementsByTagName(TAG_MODULES).item(0);
						NodeList moduleList = nodeModules.getChildNodes();
						
						for (int i=0; i<moduleList.getLength();i++) {
							Node module = moduleList.item(i);
							if (module.getNodeName().equals(TAG_BUTTON)) {
								NamedNodeMap buttonAttributes = module.getAttributes();
								// The id defaults to "-1", giving -1 from parseInt when the
								// attribute is missing. A non-numeric id throws, and the whole
								// list comes back null. Text and image stay null if absent, and
								// for repeated design or action children the last one wins.
								String id = "-1";
								String design_text = null;
								String design_image = null;
								String action_type = "";
								String action_value = "";
								
								for (int a=0; a<buttonAttributes.getLength();a++) {
									Node attribute = buttonAttributes.item(a);
									if (attribute.getNodeName().equals(ATTR_MODULE_ID)) {
										id = attribute.getTextContent();	
									}
								}
								
								NodeList buttonChildList = module.getChildNodes();
								
								for(int j=0; j<buttonChildList.getLength();j++) {
									Node buttonChild = buttonChildList.item(j);
									
									if (buttonChild.getNodeName().equals(TAG_DESIGN)) {
										NodeList designChildList = buttonChild.getChildNodes();
										
										for (int k=0; k<designChildList.getLength();k++) {
											Node designChild = designChildList.item(k);
											if (designChild.getNodeName().equals(TAG_TEXT)) {
												design_text = designChild.getTextContent();
											}
											else if (designChild.getNodeName().equals(TAG_IMAGE)) {
												design_image = designChild.getTextContent();
											}
										}
									}
									else if (buttonChild.getNodeName().equals(TAG_ACTION)) {
										NodeList actionChildList = buttonChild.getChildNodes();
										
										for (int k=0; k<actionChildList.getLength();k++) {
											Node actionChild = actionChildList.item(k);
											if (actionChild.getNodeName().equals(TAG_VALUE)) {
												action_value = actionChild.getTextContent();
											}
										}
										
										NamedNodeMap actionAttributes = buttonChild.getAttributes();
										
										for (int a=0; a<actionAttributes.getLength();a++) {
											Node actionAttribute = actionAttributes.item(a);
											if (actionAttribute.getNodeName().equals(ATTR_ACTION_TYPE)) {
												action_type = actionAttribute.getTextContent();	
											}
										}
									}
								}
								
								// Buttons are kept in document order, so the returned list follows
								// the order in the XML.
								ModuleButton newButton = new ModuleButton(context, design_text, design_image, new Action(action_type, action_value), Integer.parseInt(id));
								modulesButton.add(newButton);
							}
						}
						
						
						// Guardamos los modulos en el array a devolver:
						modules = new ArrayList<Module>();
						modules.addAll(modulesButton);
						
					}
					else if (version.equals("otherVersion")) {
					}
				}
				
			} 
			catch (Exception e) {
				// getMessage may be null; concatenating with "" yields the string "null" instead
				// of passing null to the logger.
				PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
				modules = null;
			}
		}
		
		
		return modules;
	}

	/**
	 * Unlike parseFlexiContentXML there is no null or empty check here. A null xml throws inside
	 * the try and returns null. The id is read from the root's attributes before the root name is
	 * checked, and a root not named button also returns null.
	 */
	public Module getModuleFromXml (String xml) {
		Module resultModule = null;
		
		try {
			DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			DocumentBuilder db = dbFactory.newDocumentBuilder();
			Document dom = db.parse(is);
			
			NamedNodeMap buttonAttributes = dom.getDocumentElement().getAttributes();
			String id = "-1";
			String design_text = null;
			String design_image = null;
			String action_type = "";
			String action_value = "";
			
			for (int a=0; a<buttonAttributes.getLength();a++) {
				Node attribute = buttonAttributes.item(a);
				if (attribute.getNodeName().equals(ATTR_MODULE_ID)) {
					id = attribute.getTextContent();	
				}
			}
			
			// The child handling repeats the per-button logic of parseFlexiContentXML, so changes
			// to the button format must be made in both places.
			if (dom.getDocumentElement().getNodeName().equals(TAG_BUTTON)) {
				NodeList buttonChildList = dom.getDocumentElement().getChildNodes();
				
				for(int j=0; j<buttonChildList.getLength();j++) {
					Node buttonChild = buttonChildList.item(j);
					
					if (buttonChild.getNodeName().equals(TAG_DESIGN)) {
						NodeList designChildList = buttonChild.getChildNodes();
						
						for (int k=0; k<designChildList.getLength();k++) {
							Node designChild = designChildList.item(k);
							if (designChild.getNodeName().equals(TAG_TEXT)) {
								design_text = designChild.getTextContent();
							}
							else if (designChild.getNodeName().equals(TAG_IMAGE)) {
								design_image = designChild.getTextContent();
							}
						}
					}
					else if (buttonChild.getNodeName().equals(TAG_ACTION)) {
						NodeList actionChildList = buttonChild.getChildNodes();
						
						for (int k=0; k<actionChildList.getLength();k++) {
							Node actionChild = actionChildList.item(k);
							if (actionChild.getNodeName().equals(TAG_VALUE)) {
								action_value = actionChild.getTextContent();
							}
						}
						
						NamedNodeMap actionAttributes = buttonChild.getAttributes();
						
						for (int a=0; a<actionAttributes.getLength();a++) {
							Node actionAttribute = actionAttributes.item(a);
							if (actionAttribute.getNodeName().equals(ATTR_ACTION_TYPE)) {
								action_type = actionAttribute.getTextContent();	
							}
						}
					}
				}
				
				ModuleButton newButton = new ModuleButton(context, design_text, design_image, new Action(action_type, action_value), Integer.parseInt(id));
				resultModule = newButton;
			}
		} catch (Exception e) {
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
			resultModule = null;
		}
		
		return resultModule;
	}
	
	
	/**
	 * Returns the response body of a GET to the URL, or null when a context is present and the
	 * device reports no connection, or when the request throws. Without a context, the request is
	 * attempted anyway.
	 */
	private String getExternalXML(String urlExternalContent) {
		if (context != null) {

			SystemServiceUtils mSystemUtils = new SystemServiceUtils(context);
			boolean connected = mSystemUtils.isDeviceConnectedToInternet();
			if (!connected) {
				return null;
			}

		}


		// A new client is created per call. The finally block shuts its connection manager down
		// after both success and failure, so nothing is reused between calls.
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		String externalContent = null;
		HttpEntity entity = null;
		try {

			HttpGet httpGet = new HttpGet(urlExternalContent);

			HttpResponse response = httpClient.execute(httpGet, localContext);
			entity = response.getEntity();

			// The body is converted only after execute returns, so any exception during the
			// request or the read leaves externalContent null.
			externalContent = Utils.getASCIIContentFromEntity(entity);
		} 
		catch (Exception e) { 
			PubliLog.e("jallaniaReader", e.getMessage(), e);
			externalContent = null;
		} 
		finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return externalContent;
	}
}
