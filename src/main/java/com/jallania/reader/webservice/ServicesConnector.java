package com.jallania.reader.webservice;

import android.content.Context;

import com.jallania.reader.util.Utils;
import com.jallania.reader.util.android.SystemServiceUtils;
import com.jallania.reader.util.logs.PubliLog;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends one ServicesModel call to the server and returns the response body as a string. Offline
 * and failure cases come back as "internal_message_system:" marker strings instead of exceptions.
 */
public class ServicesConnector {

	// Model for call to server side service
	private ServicesModel servicesModel = null;
	
	// Context of Activity for system utils methods
	private Context context = null;
	
	public ServicesConnector(ServicesModel servicesModel, Context context) {
		this.servicesModel = servicesModel;
		this.context = context;
	}
	
	/**
	 * Without a context, the connectivity check is skipped and the request is always attempted.
	 */
	public ServicesConnector(ServicesModel servicesModel) {
		this(servicesModel, null);
	}
	
	/**
	 * Connect via get method to server side
	 * services
	 * @return Server response
	 */
	public String getResponse() {
		// Uses GET, with parameter values URI-encoded in the address.
		return getResponse(true, false);
	}
	
	/**
	 * Connect via post or get method to server side
	 * services
	 * @return Server response
	 */
	public String getResponse(boolean post) {
		return getResponse(true, post);
	}
	
	/**
	 * Method that connect with web server and return response
	 * @param encodeUrl true will encode parameters before requesting web service
	 * @param postMethod TRUE to send service call via post method
	 * @return String with web service response
	 */
	public String getResponse(boolean encodeUrl, boolean postMethod) {		
		
		// If context diferent to null check if device is connected to
		// Internet
		if (context != null) {
			//  Check network connectivity
		    SystemServiceUtils systemServiceUtils = new SystemServiceUtils(context);
		    boolean connected = systemServiceUtils.isDeviceConnectedToInternet();
		    if (!connected) {
		    	// This marker is returned in place of a server body, and no request is made.
		    	return "internal_message_system:warning:ims.warning.internet_required";
		    }
		}
	    
	    HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpResponse resp = null;
		String responseStr = "";
		try {
			
			// Analize type of post
			if (postMethod) {			
			
				HttpPost post = new HttpPost(this.servicesModel.getPostAddress());
				   
				List<NameValuePair> params = this.servicesModel.getPostValues();
				// Only the parameter names and values go in the form body. The moreParams entries
				// travel in the post address instead.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				post.setEntity(entity);
				
				resp = httpClient.execute(post);
			}
			else {
				
				// Prepare connection
				HttpGet httpGet = new HttpGet(	
						this.servicesModel.getAddress(encodeUrl));
						resp = httpClient.execute(httpGet, localContext);
			}

			// Read response content
			HttpEntity httpEntity = resp.getEntity();
			responseStr = Utils.getASCIIContentFromEntity(httpEntity);
		} 
		catch (Exception ex) {
			// Any exception while building, sending or reading the request is logged and replaced
			// by the connection error marker.
			PubliLog.e("jallaniaReader", ex.getMessage(), ex);
			responseStr = "internal_message_system:error:ims.error.connection";
		} 
		return responseStr;
	}
	
}
