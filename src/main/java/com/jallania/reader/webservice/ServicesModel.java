package com.jallania.reader.webservice;

import com.jallania.reader.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Describes one call: the base address, then the service, the method, parallel arrays of parameter
 * names and values, and extra segments.
 */
public class ServicesModel {


	// Webservice entry point
	private static final String SERVICES_ADDRESS = "https://services.reader.example/services/";
	
	/**
	 * Service required
	 */
	private String service = "";
	
	/**
	 * Method of the service (class) required
	 */
	private String method = "";
	
	/**
	 * Parameters of service 
	 */
	private String parameters[] = new String[0];
	
	/**
	 * Parameters values of service
	 */
	private String parametersValue[] = new String[0];
	
	/**
	 * Miscelaneous parameters for service connection
	 */
	private String moreParams[] = new String[0];
	
	public ServicesModel() {
		// Do nothing
	}
	
	/**
	 * Constructor with majority of parameters
	 * @param service
	 * @param method
	 * @param parameters
	 * @param parametersValue
	 */
	public ServicesModel(String service, String method, String[] parameters, 
			String[] parametersValue) {
		// parameters and parametersValue are parallel: value i belongs to name i. parametersValue
		// must be at least as long as parameters, or building the address or post values throws.
		this.service = service;
		this.method = method;
		// The arrays are stored by reference, so later changes by the caller show up in the built
		// address.
		this.parameters = parameters;
		this.parametersValue = parametersValue;
	}
	
	/**
	 * Constructor with majority of parameters
	 * @param service
	 * @param method
	 * @param parameters
	 * @param parametersValue
	 * @param moreParams
	 */
	public ServicesModel(String service, String method, String[] parameters, 
			String[] parametersValue, String[] moreParams) {
		this.service = service;
		this.method = method;
		this.parameters = parameters;
		this.parametersValue = parametersValue;
		this.moreParams = moreParams;
	}

	/**
	 * 
	 * @return String with value of service parameter
	 */
	public String getService() {
		return this.service;
	}
	
	/**
	 * 
	 * @param service Value of service parameter
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * 
	 * @return String with value of method parameter
	 */
	public String getMethod() {
		return method;
	}

	
	/**
	 * 
	 * @param method Value of method parameter
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * 
	 * @return String[] with values of parameters of service
	 */
	public String[] getParameters() {
		return parameters;
	}

	
	/**
	 * 
	 * @param parameters String[] with values of parameters 
	 * of service
	 */
	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	
	/**
	 * 
	 * @return String[] with values of parameters values
	 */
	public String[] getParametersValue() {
		return parametersValue;
	}

	/**
	 * 
	 * @param parametersValue String[] with values of 
	 * parameters values
	 */
	public void setParametersValue(String[] parametersValue) {
		this.parametersValue = parametersValue;
	}

	
	/**
	 * 
	 * @return String[] with miscelaneous parameters
	 */
	public String[] getMoreParams() {
		return moreParams;
	}
	
	
	/**
	 * 
	 * @param moreParams String[] with miscelaneous parameters
	 */
	public void setMoreParams(String[] moreParams) {
		this.moreParams = moreParams;
	}
	
	/**
	 * Method that return formated address for webservice methods
	 * calls
	 * @param encode True to URI encode values coming from parametersValue
	 * @return String with ready address for mobile devices
	 * @throws UnsupportedEncodingException 
	 */
	public String getAddress(boolean encode) throws UnsupportedEncodingException {
		// Example: service "books", method "get", parameters {"a","b"}, values {"1","2"} and
		// moreParams {"x"} give SERVICES_ADDRESS + "books/get/a=1;b=2;x".
		String address = "";
		
		// Webservices entry point
		address += System.getProperty("jallania.services.url", SERVICES_ADDRESS);
		
		// Service required
		address += this.service + "/";
		
		// Function of the service
		address += this.method + "/";
		
		// Adding parameters
		for (int i = 0; i < this.parameters.length; i++) {
			address += this.parameters[i] + "=";
			
			// If parameters must be replaced
			if (encode) {
				// Only values are encoded. Names, service, method and moreParams go into the
				// address as they are.
				address += Utils.encodeURIComponent(this.parametersValue[i]);
			}
			else {
				address += this.parametersValue[i];
			}
			
			
			// If exists more parameters
			if (i < this.parameters.length - 1) {
				// The separator goes only between parameters, never after the last one.
				address += ";";
			}
		}
		
		// Adding more parameters in parameters format 
		for (int i = 0; i < this.moreParams.length; i++) {
			// Each extra entry is prefixed with ';', so with no parameters the path ends in
			// "get/;x".
			address += ";";
			address += this.moreParams[i];
		}
		
		return address;
	}
	
	
	/**
	 * Method that return formated address for webservice methods
	 * calls via post method
	 * @return String with ready address for mobile devices
	 */
	public String getPostAddress() {
		// Example: moreParams {"x","y"} give ".../books/get/x;y;". Unlike getAddress, each entry
		// is followed by ';' and nothing is encoded.
		String address = "";
		
		// Webservices entry point
		address += System.getProperty("jallania.services.url", SERVICES_ADDRESS);
		
		// Service required
		address += this.service + "/";
		
		// Function required
		address += this.method + "/";
		
		// Adding more parameters
		for (int i = 0; i < this.moreParams.length; i++) {
			address += this.moreParams[i] + ";";
		}
		
		
		return address;
	}
	
	
	/**
	 * Method that return list of values for post methods calls
	 * via post method
	 * @return List<NameValuePair> with parameter names and values
	 */
	public List<NameValuePair> getPostValues() {
		List<NameValuePair> postValues = new ArrayList<NameValuePair>();
		
		// Services paramteres
		for (int i = 0; i < this.parameters.length; i++) {
			// Pairs are added in array order, so the form body keeps the order of parameters.
			postValues.add(new BasicNameValuePair(
					this.parameters[i], this.parametersValue[i]));
		}
		
		// More parameters are not sent as post values
		for (int i = 0; i < this.moreParams.length; i++) {
		}
		
		return postValues;
	}
	
}
