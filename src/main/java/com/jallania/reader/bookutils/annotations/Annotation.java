/*
 * Holds one reader annotation (a highlight, note or public note) and writes it out as XML or JSON
 * text. setType and setCode keep the type string and the numeric code in step. The data field
 * holds a CFI-style location string. getIdRef reads an idref from it, the static comparison
 * helpers use it to order two annotations, and compareAnnotationsSync decides whether two
 * annotations are the same one.
 */
package com.jallania.reader.bookutils.annotations;

import android.content.Context;
import android.os.Build;

import com.jallania.reader.R;
import com.jallania.reader.util.Utils;

import org.json.JSONObject;

public class Annotation {

	//XMLAnnotation data
	public static final String PARAM_MODIFIED = "modified";
	public static final String PARAM_CREATED = "created";
	public static final String PARAM_CODE = "code";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_CTYPE = "ctype";
	public static final String PARAM_DATA = "data";
	public static final String PARAM_KEY = "key";
	public static final String PARAM_TEXT = "text";
	public static final String PARAM_ISPUBLIC = "ispublic";
	public static final String PARAM_PUBLICUSERNAME = "publicusername";
	public static final String PARAM_USERTEXT = "usertext";
	public static final String PARAM_DATE = "date";
	public static final String PARAM_DATETYPE = "datetype";
	public static final String PARAM_IDREF = "idref";
	public static final String PARAM_ID = "id";
	public static final String PARAM_CATEGORY = "category";

	//JSON REQUESTS
	public static final String JSON_PARAM_CREATED = "created";
	public static final String JSON_PARAM_MODIFIED = "modified";
	public static final String JSON_PARAM_DELETED = "deleted";

	//Types
	public static final String TYPE_HIGHLIGHT = "highlight";
	public static final String TYPE_NOTE = "note";
	public static final String TYPE_PUBLICNOTE = "publicnote";

	//Codes
	public static final int CODE_HIGHLIGHT = 0;
	public static final int CODE_NOTE = 1;
	public static final int CODE_PUBLICNOTE = 2;

	/**
	 * Holds 0, 1 or 2 as in the CODE_ constants. Set it through setCode or setType so that type
	 * stays matched.
	 */
	private int code;
	private String type;
	private String cType;
	private String data;
	private String text;
	private String userText;
	private String created;
	private String modified;
	private String idRef;
	private String key;
	private int category;

	private boolean isPublic;
	private String publicUserName;
	
	private long id;

	public Annotation(){
	}

	/**
	 * Fields are stored as given; unlike setType and setCode, the constructor does not reconcile
	 * code and type.
	 */
	public Annotation(int code, String type, String cType, int category, String data, String key,
			String text, boolean isPublic, String publicUserName, String userText,
			String created, String modified, String dateType, String idRef, long id) {
		super();
		this.code = code;
		this.type = type;
		this.cType = cType;
		this.category = category;
		this.data = data;
		this.key = key;
		this.text = text;
		this.isPublic = isPublic;
		this.publicUserName = publicUserName;
		this.userText = userText;
		this.created = created;
		this.modified = modified;
		this.idRef = idRef;
		this.id = id;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;

		// Any type other than note or highlight, including an unknown one, gives CODE_PUBLICNOTE.
		// A null type throws.
		if(type.equals(TYPE_NOTE)){
			this.code = CODE_NOTE;
		}else if(type.equals(TYPE_HIGHLIGHT)){
			this.code = CODE_HIGHLIGHT;
		}else{
			this.code = CODE_PUBLICNOTE;
		}
	}
	public String getText() {
		// Below API 19 the returned text has its newlines removed; getRawText returns the stored
		// value unchanged.
		if (Build.VERSION.SDK_INT < 19) {
			return text.replace("\n", "");
		}
		return text;
	}
	public String getRawText(){
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getUserText() {
		if (Build.VERSION.SDK_INT < 19) {
			return userText.replace("\n", "");
		}
		return userText;
	}
	public String getRawUserText(){
		return userText;
	}
	public void setUserText(String userText) {
		this.userText = userText;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getModified() {
		return modified;
	}
	public void setModified(String modified) {
		this.modified = modified;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;

		// Mirrors setType: any code other than 0 or 1 becomes a public note.
		switch (code) {
		case CODE_NOTE:
			this.type = TYPE_NOTE;
			break;

		case CODE_HIGHLIGHT:
			this.type = TYPE_HIGHLIGHT;
			break;
			
		default:
			this.type = TYPE_PUBLICNOTE;
			break;
		}
	}

	public String getcType() {
		return cType;
	}

	public void setcType(String cType) {
		this.cType = cType;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public String getPublicUserName() {
		return publicUserName;
	}

	public void setPublicUserName(String publicUserName) {
		this.publicUserName = publicUserName;
	}

	/**
	 * Always reports "modified", matching the datetype that getXML writes; setDateType stores
	 * nothing.
	 */
	public String getDateType() {
		return PARAM_MODIFIED;
	}

	public void setDateType(String dateType) {
	}

	public String getIdRef(){
		
		// With no stored idref, one is taken from data. The first rule takes the text between the
		// first "{" and the next "}", so "x{chap1}y" gives "chap1". Otherwise the bracketed part
		// before "!" is used, so "epubcfi(/6/4[ch01]!/4/2)" gives "ch01". When neither rule
		// matches, null is returned.
		if(idRef == null){
			if(data.contains("{") && data.contains("}")){
				if(data.split("\\{").length > 0 &&
						data.split("\\{")[1].split("\\}").length > 0 ){
					return data.split("\\{")[1].split("\\}")[0];
				}
			}
			if(data.contains("!")){
				String dataStart = data.substring(0, data.indexOf("!"));
				if(dataStart.split("\\[").length > 1 &&
						dataStart.split("\\[")[1].split("\\]").length > 0){
					return dataStart.split("\\[")[1].split("\\]")[0];
				}
			}
		}

		return idRef;
	}

	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Only text and usertext are escaped through Utils.textToXMLText; other values go in as they
	 * are, and a null field is written as the word null. Opening tags are literals while closing
	 * tags come from the PARAM_ constants, so both must change together.
	 */
	public String getXML(){
		String xmlAnnotation = "";

		xmlAnnotation += "<annotation>";
		xmlAnnotation += "<code>"+code+"</"+PARAM_CODE+">";
		xmlAnnotation += "<type>"+type+"</"+PARAM_TYPE+">";
		xmlAnnotation += "<ctype>"+cType+"</"+PARAM_CTYPE+">";
		xmlAnnotation += "<category>"+category+"</"+PARAM_CATEGORY+">";
		xmlAnnotation += "<data>"+data+"</"+PARAM_DATA+">";
		xmlAnnotation += "<key>"+key+"</"+PARAM_KEY+">";
		xmlAnnotation += "<text>"+(text == null ? null : Utils.textToXMLText(text))+"</"+PARAM_TEXT+">";
		xmlAnnotation += "<ispublic>"+isPublic+"</"+PARAM_ISPUBLIC+">";
		xmlAnnotation += "<publicusername>"+publicUserName+"</"+PARAM_PUBLICUSERNAME+">";
		xmlAnnotation += "<usertext>"+(userText == null ? null : Utils.textToXMLText(userText))+"</"+PARAM_USERTEXT+">";
		xmlAnnotation += "<created>"+created+"</"+PARAM_CREATED+">";
		xmlAnnotation += "<modified>"+modified+"</"+PARAM_MODIFIED+">";
		
		xmlAnnotation += "<date>"+modified+"</date>";
	    xmlAnnotation += "<datetype>modified</datetype>";
		
		xmlAnnotation += "<idref>"+idRef+"</"+PARAM_IDREF+">";
		xmlAnnotation += "<id>"+id+"</"+PARAM_ID+">";
		xmlAnnotation += "</annotation>";

		return xmlAnnotation;
	}

	/**
	 * The key is written under "id". text and usertext are quoted by JSONObject.quote and left out
	 * when null. type, data and modified are placed between quotes without escaping.
	 */
	public String getJSON(){
		String jsonAnnotation = "";

		jsonAnnotation += "{";
		jsonAnnotation += "\""+PARAM_TYPE+"\":\""+type+"\"";
		jsonAnnotation += ",\""+PARAM_ID+"\":\""+key+"\"";
		if(text != null) jsonAnnotation += ",\""+PARAM_TEXT+"\":"+JSONObject.quote(text);
		if(userText != null) jsonAnnotation += ",\""+PARAM_USERTEXT+"\":"+JSONObject.quote(userText);
		jsonAnnotation += ",\""+PARAM_DATA+"\":\""+data+"\"";
		jsonAnnotation += ",\""+PARAM_MODIFIED+"\":\""+modified+"\"";
		jsonAnnotation += "}";

		return jsonAnnotation;
	}

/**
 * 	Categories 2 to 5 map to their own colour, any other category to the default colour
 * */
	public static int getColorReference(int category, Context context){
		int color = 0;

		switch (category) {
		case 2:
			color = context.getResources().getColor(R.color.annotation_category1);
			break;
		case 3:
			color = context.getResources().getColor(R.color.annotation_category2);
			break;
		case 4:
			color = context.getResources().getColor(R.color.annotation_category3);
			break;
		case 5:
			color = context.getResources().getColor(R.color.annotation_category4);
			break;

		default:
			color = context.getResources().getColor(R.color.annotation_category0);
			break;
		}

		return color;
	}

	// 1 anno1 is bigger than anno2 , 0 are equal, -1 anno 2 is bigger than anno1
	public static int compareCFIPlacement(Annotation annotation1, Annotation annotation2){

		// Both data strings are turned into number tables by cfiToIntTable and then compared
		// element by element.
		int[] cfiNumber1 = cfiToIntTable(annotation1.getData());
		int[] cfiNumber2 = cfiToIntTable(annotation2.getData());

		return compareIntTable(cfiNumber1, cfiNumber2);
	}

	// 1 anno1 is bigger than anno2 , 0 are equal, -1 anno 2 is bigger than anno1
	private static int compareIntTable(int[] table1, int[] table2){
		// The comparison is lexicographic: the first differing number decides. When one table is a
		// prefix of the other, the shorter one is smaller, so [4,2] against [4,2,1] gives -1.
		// Identical or empty tables give 0.
		int result = 0;

		int maxSize = table1.length;
		if(maxSize < table2.length) maxSize = table2.length;
		for (int i = 0; i < maxSize; i++) {

			if((table1.length-1)< i){
				return -1;
			}
			else if((table2.length-1)< i){
				return 1;
			}
			else if(table1[i] < table2[i]){
				return -1;
			}
			else if(table1[i] > table2[i]){
				return 1;
			}

		}

		return result;
	}

	//Change cfi String to int table to compare it
	private static int[] cfiToIntTable(String data){
		int[] result = null;

		// Only the part after "!" is used, or the whole string if there is no "!". Bracketed
		// assertions made of letters, digits, "_" and "-" are removed. For
		// "epubcfi(/6/4[ch01]!/4/2/1:3)" the rest is "/4/2/1:3)". The ")" is dropped and ":"
		// becomes "/", giving pieces "", "4", "2", "1", "3" and the table [0,4,2,1,3].
		String dataCFINumbers = data.substring(data.indexOf("!")+1);
		dataCFINumbers = dataCFINumbers.replaceAll("\\[[a-zA-Z0-9_-]*\\]","");

		// Drop the part between {} before parsing the numbers
		if(dataCFINumbers.contains("{") && dataCFINumbers.contains("}")){
			// For example, "/4/2{abc}/1:3" becomes "/4/2" followed by "/1:3".
			String dataCFINumbersChunk1 = dataCFINumbers.split("\\{")[0];
			// The limit -1 keeps the empty piece when nothing follows "}".
			String dataCFINumbersChunk2 = dataCFINumbers.split("\\{")[1].split("\\}", -1)[1];

			dataCFINumbers = dataCFINumbersChunk1 + dataCFINumbersChunk2;
		}

		String[] strCFINumbers = dataCFINumbers.replace("jscfi(",  "").replace("epubcfi(",  "").replace(")",  "").replace(",","").replace(":","/").split("/");

		result = new int[strCFINumbers.length];

		for (int i = 0; i < strCFINumbers.length; i++) {

			// A piece that is not a number, such as the empty piece before the first "/", counts
			// as 0.
			int strNumber = 0;
			try{
				strNumber = Integer.parseInt(strCFINumbers[i]);
			}catch(NumberFormatException e){
			}
			result[i] = strNumber;
		}

		return result;
	}
	
	public static boolean compareAnnotationsSync(Annotation anno1, Annotation anno2){
		
		// Annotations match for sync when any one of id (0: not synced yet), key or data is equal. A null key on anno1
		// throws.
		if((anno1.getId() != 0 && anno1.getId() == anno2.getId())
				|| anno1.getKey().equals(anno2.getKey())
				|| anno1.getData().equals(anno2.getData())) return true;
		else return false;
	}
}
