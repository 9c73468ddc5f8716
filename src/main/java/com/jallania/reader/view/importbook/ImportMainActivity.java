/*
 * Offers two ways to import: the local button opens ImportActivity, and the URL button runs a
 * two-step exchange with a SimpleEpubList server. The first task posts action=info and returns the
 * login type from the XML reply. Its onPostExecute shows an error key, runs the list task at once
 * for none, or asks for credentials for login. The list task posts action=epublist to the same
 * importUrl and parses every epub element. It drops books the library already holds at a same or
 * newer date, then opens URLImportation with the rest and the provider name. Failures travel as
 * internal_message_system error keys passed to IMSManager.
 */
package com.jallania.reader.view.importbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.jallania.reader.R;
import com.jallania.reader.bookutils.importation.ImportInfo;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.android.RessourcesManager;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.readium.sdk.android.Container;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportMainActivity extends Activity
{	
	/**
	 * Address entry; getURL reads it on each URL button press.
	 */
	private EditText urlEditText;
	// The address the info request was sent to; the list request goes to the same one.
	private String importUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_main);
		
		urlEditText = (EditText)findViewById(R.id.urlimport);
		
		Button btImportLocal = (Button)findViewById(R.id.localimport_button);
		btImportLocal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), ImportActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		Button btImportURL = (Button)findViewById(R.id.urlimport_button);
		btImportURL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Stored in the field before the task starts, so the later list request, which
				// takes no URL argument, posts to the same address.
				importUrl = getURL();
				new LongRunningGetURLInfo().execute(importUrl);
			}
		});
	}
	
	/**
	 * Reads the entered URL, adding the http protocol when none is given
	 * 
	 * @return the URL to query
	 */
	private String getURL()
	{
		String url = urlEditText.getText().toString();
		if(!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		return url;
	}
	
	/**
	 * Queries the server's info action and returns one string: an error key, the loginType text
	 * from the reply, or an empty string.
	 */
	private class LongRunningGetURLInfo extends AsyncTask<String,Void,String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			if(params == null
					|| params.length == 0
					|| params[0] == null
					|| params[0].equals(""))
				return "internal_message_system:error:ims.error.bad_url_server_down";
			
			String url = params[0];
			
			String responseStr = "";
			
			String responseType = "";
			String status = "";
			try 
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("action", "info"));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse response = httpClient.execute(httpPost);				
				// Only XML or JSON content types go on; any other returns bad_result_type before
				// the body is read. The test uses contains, so a type carrying a charset parameter
				// still matches.
				HttpEntity entity = response.getEntity();
				
				//test result type
				if(entity.getContentType().getValue().contains("application/xml"))
				{
					responseType = "xml";
				}
				else  if(entity.getContentType().getValue().contains("application/json"))
				{
					responseType = "json";
				}
				else
				{
					return "internal_message_system:error:ims.error.bad_result_type";
				}
				
				// A JSON body is read and then rejected with the server-down key, so only XML
				// reaches the parsing below.
				responseStr = Utils.getASCIIContentFromEntity(entity);
				
				if(responseType.equals("xml"))
				{
					//receive xml
				}
				else if(responseType.equals("json"))
				{
					return "internal_message_system:error:ims.error.bad_url_server_down";
				}
				
			} 
			catch (Exception e) 
			{
				PubliLog.e("jallaniaReader", e.getMessage(), e);
				return "internal_message_system:error:ims.error.bad_url_server_down";
			}
			
			if(responseType.equals("xml"))
			{
				try
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities from the server response
					try
					{
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch(ParserConfigurationException e)
					{
						// feature not supported by this parser
					}
					
					InputStream is = new ByteArrayInputStream(responseStr.getBytes("UTF-8"));
					
					DocumentBuilder builder = factory.newDocumentBuilder();
			
					Document dom = builder.parse(is);
					
					//extract info
					
					NodeList nlHeader = dom.getElementsByTagName("header");
					// Exactly one header element is required; zero or several give
					// header_not_found.
					if(nlHeader.getLength() != 1)
						return "internal_message_system:error:ims.error.header_not_found";
					
					Node nHeader = nlHeader.item(0);
					// Scans the header's direct children: a serviceName other than SimpleEpubList
					// ends at once with service_not_found, and status keeps the last status text.
					// Without a serviceName element no service check happens; without a status
					// element, status stays empty and getError maps it to unknow_status.
					for(int j = 0; j < nHeader.getChildNodes().getLength(); j++)
					{
						Node child = nHeader.getChildNodes().item(j);
					
						if(child.getNodeName().equals("serviceName"))
						{
							if(!child.getTextContent().equals("SimpleEpubList"))
								return "internal_message_system:error:ims.error.service_not_found";
						}
						else if(child.getNodeName().equals("status"))
						{
							status = child.getTextContent();
						}
					}
					
					if(status.equals("ok"))
					{
						//provider infos
						NodeList nlrResult = dom.getElementsByTagName("result");
						// Exactly one result element is required. Its last loginType child gives
						// the return value; with none it stays empty, which onPostExecute treats
						// as server down because it is neither none nor login.
						if(nlrResult.getLength() != 1)
							return "internal_message_system:error:ims.error.result_not_found";
						
						Node nRResult = nlrResult.item(0);
						String loginType = "";
						
						for(int i = 0; i < nRResult.getChildNodes().getLength(); i++)
						{
							Node child = nRResult.getChildNodes().item(i);
							
							if(child.getNodeName().equals("loginType"))
							{
								loginType = child.getTextContent();
							}
						}
						
						return loginType;
					}
					else
					{
						return getError(status);
					}
				}
				catch(Exception e)
				{
					// Parse failures, malformed XML included, map to the server-down key.
					return "internal_message_system:error:ims.error.bad_url_server_down";
				}
			}
			return "";
		}
		
		/**
		 * Runs on the UI thread: error keys are shown, none fetches the list without credentials,
		 * login asks for them first, and any other text is shown as server down.
		 */
		protected void onPostExecute(String response)
		{
			if(IMSManager.isError(response))
			{
				IMSManager.showErrorMessage(ImportMainActivity.this, response);
			}
			else if(response.equals("none"))
			{
				new LongRunningPrepareEpubList().execute();
			}
			else if(response.equals("login"))
			{
				// The dialog's login button dismisses it and passes name and password as the two
				// params, which the list task sends only when exactly two are given.
				final Dialog loginDialog = new Dialog(ImportMainActivity.this);
				loginDialog.setContentView(R.layout.dialog_login_importation);
				loginDialog.setTitle(RessourcesManager.getStringFromName(ImportMainActivity.this, "login"));
				
				final EditText editTextLogin = (EditText)loginDialog.findViewById(R.id.dialog_import_login_username);
				final EditText editTextPassword = (EditText)loginDialog.findViewById(R.id.dialog_import_login_password);

				Button btnClose = (Button)loginDialog.findViewById(R.id.dialog_import_login_cancel);
				btnClose.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						loginDialog.dismiss();
					}
				});
				
				Button btnLogin = (Button)loginDialog.findViewById(R.id.dialog_import_login_login);
				btnLogin.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						loginDialog.dismiss();
						new LongRunningPrepareEpubList().execute(editTextLogin.getText().toString(),editTextPassword.getText().toString());
					}
				});
				
				loginDialog.show();
			}
			else
			{
				IMSManager.showErrorMessage(ImportMainActivity.this, "internal_message_system:error:ims.error.bad_url_server_down");
			}
		}
	}
	
	/**
	 * Fetches the book list and returns an Object array: either one element holding an error key,
	 * or two elements with the book list, or the default error key, first and the provider text
	 * second.
	 */
	private class LongRunningPrepareEpubList extends AsyncTask<String,Void,Object[]>
	{
		@Override
		protected Object[] doInBackground(String... params)
		{
			String url = importUrl;
			// Default two-slot result: when parsing succeeds, slot 0 becomes the list and slot 1
			// the provider text. For a JSON reply no parsing happens, and this default error key
			// is what gets returned.
			Object[] result = new Object[]{"internal_message_system:error:ims.error.bad_url_server_down",""};
			HttpResponse httpResponse = null;
			String response = "";
			
			String responseType = "";
			
			try 
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", "epublist"));
				
				// Credentials are added only for exactly two params; the no-argument call after a
				// none reply sends just the action.
				if(params != null
						&& params.length == 2)
				{
					nameValuePairs.add(new BasicNameValuePair("userName", params[0].toString()));
					nameValuePairs.add(new BasicNameValuePair("password", params[1].toString()));
				}
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				httpResponse = httpClient.execute(httpPost);				
				HttpEntity entity = httpResponse.getEntity();
				
				//test result type
				if(entity.getContentType().getValue().contains("application/xml"))
				{
					responseType = "xml";
				}
				else  if(entity.getContentType().getValue().contains("application/json"))
				{
					responseType = "json";
				}
				else
				{
					response = Utils.getASCIIContentFromEntity(entity);
					result = new Object[]{"internal_message_system:error:ims.error.bad_result_type"};
					return result;
				}
				
				response = Utils.getASCIIContentFromEntity(entity);
			} 
			catch (Exception e) 
			{
				PubliLog.e("jallaniaReader", e.getMessage(), e);
				result = new Object[]{"internal_message_system:error:ims.error.bad_url_server_down"};
				return result;
			}
				
			// Same library stem list as ImportActivity builds: copy_x.epub gives copy_x.
			ArrayList<String> libraryIds = new ArrayList<String>();
			
			for(String fileName : EpubManager.getInnerBooks(ImportMainActivity.this))
			{
				if(fileName.startsWith("copy_") && fileName.contains(".epub"))
				{
					libraryIds.add(fileName.replace(".epub", ""));
				}
			}
			
			ArrayList<ImportInfo> importInfos = new ArrayList<ImportInfo>();
			String status = "";
			
			if(responseType.equals("xml"))
			{
				try
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities from the server response
					try
					{
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch(ParserConfigurationException e)
					{
						// feature not supported by this parser
					}
					
					InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
					
					DocumentBuilder builder = factory.newDocumentBuilder();
			
					Document dom = builder.parse(is);
					
					//extract info
					
					//test header
					NodeList nlHeader = dom.getElementsByTagName("header");
					if(nlHeader.getLength() != 1)
						return new Object[]{"internal_message_system:error:ims.error.header_not_found"};
					
					Node nHeader = nlHeader.item(0);
					// Header children are read in document order: provider fills result[1], and a
					// status other than ok returns its mapped error at once. Status is checked
					// only when present, so a header with no status element still lets the list be
					// parsed; a serviceName after a failing status is never checked.
					for(int j = 0; j < nHeader.getChildNodes().getLength(); j++)
					{
						Node child = nHeader.getChildNodes().item(j);
					
						if(child.getNodeName().equals("serviceName"))
						{
							if(!child.getTextContent().equals("SimpleEpubList"))
								return new Object[]{"internal_message_system:error:ims.error.service_not_found"};
						}
						else if(child.getNodeName().equals("provider"))
						{
							result[1] = child.getTextContent();
						}
						else if(child.getNodeName().equals("status"))
						{
							status = child.getTextContent();
								
							if(!status.equals("ok"))
								return new Object[]{getError(status)};
						}
					}
					
					// getElementsByTagName searches the whole document, so epub elements anywhere
					// in the reply are taken.
					NodeList nlEppubs = dom.getElementsByTagName("epub");

					for(int i = 0; i < nlEppubs.getLength(); i++)
					{
						ImportInfo importInfo = new ImportInfo();
						NodeList epubNLNodes = nlEppubs.item(i).getChildNodes();

						// Only epubId, title, url and modificationDate children are read; other
						// tags are ignored, and a missing one leaves that field as the no-argument
						// constructor set it.
						for (int j = 0; j < epubNLNodes.getLength(); j++)
						{
							Node epubTagEl = epubNLNodes.item(j);
							if (epubTagEl.getNodeName().equals("epubId"))
							{
								importInfo.setId(epubTagEl.getTextContent());
							}
							else if (epubTagEl.getNodeName().equals("title"))
							{
								importInfo.setTitle(epubTagEl.getTextContent());
							}
							else if (epubTagEl.getNodeName().equals("url"))
							{
								importInfo.setPath(epubTagEl.getTextContent());
							}
							else if (epubTagEl.getNodeName().equals("modificationDate"))
							{
								importInfo.setModificationDate(epubTagEl.getTextContent());
							}
						}
						
						boolean addItem = true;
						
						String copyID = EpubManager.getCopyId(importInfo.getId());
						
						// A book is dropped when the library copy's modification date is equal or
						// later in string order, as in ImportActivity; with no library copy it is
						// always kept.
						if(libraryIds.contains(copyID))
						{
							Container libraryContainerObject = EpubManager.openEpub(EpubManager.getEpubPath(ImportMainActivity.this)+EpubManager.getCopyId(importInfo.getId())+".epub");
							if(libraryContainerObject != null
									&& libraryContainerObject.getDefaultPackage().getModificationDate().compareTo(importInfo.getModificationDate()) >= 0)
							{
								addItem = false;
							}
						}
						
						if(addItem == true)
						{
							importInfos.add(importInfo);
						}
					}
					// An empty list is still stored as a list, so onPostExecute opens
					// URLImportation with an empty array.
					result[0] = importInfos;
				}
				catch(Exception e)
				{
					result = new Object[]{"internal_message_system:error:ims.error.bad_url_server_down"};
				}
			}
			else if(!responseType.equals("json"))
			{
				result = new Object[]{"internal_message_system:error:ims.error.result_not_found"};
			}
			return result;
		}
		
		protected void onPostExecute(Object[] result)
		{
			// A one-element result always holds an error key, shown when IMSManager.isError
			// accepts it; a list in slot 0 also needs the second slot, which every list result
			// has.
			if(result.length > 0)
			{
				if (result[0] instanceof String)
				{
					String first = result[0].toString();
					if(IMSManager.isError(first))
					{
						IMSManager.showErrorMessage(ImportMainActivity.this, first);
					}
				}
				else if(result.length > 1)
				{
					if(result[0] instanceof ArrayList<?>)
					{
						@SuppressWarnings("unchecked")
						ArrayList<ImportInfo> importInfos = (ArrayList<ImportInfo>)result[0];
						String provider = "";
						if(result[1] instanceof String)
							provider = (String)result[1];
						
						// Converted to an array for the intent extra; the provider stays empty
						// when slot 1 is not a string.
						ImportInfo[] importInfoTable = importInfos.toArray(new ImportInfo[importInfos.size()]);
						
						Intent intent = new Intent(ImportMainActivity.this, URLImportation.class);
						intent.putExtra("extra_import_info", importInfoTable);
						intent.putExtra("extra_provider", provider);
						ImportMainActivity.this.startActivity(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Takes the part after the first dash as the code: status x-2 splits into x and 2 and gives
	 * login_wrong. Code 1 gives bad_action and 3 gives bad_result_type; no dash, an empty status
	 * or any other code gives unknow_status.
	 */
	private String getError(String statusStr)
	{
		String statusId = "";
		
		String[] splitStatus = statusStr.split("-");
		if(splitStatus.length >= 2)
			statusId = splitStatus[1];
		
		if(statusId.equals("1"))
			return "internal_message_system:error:ims.error.bad_action";
		else if(statusId.equals("2"))
			return "internal_message_system:error:ims.error.login_wrong";
		else if(statusId.equals("3"))
			return "internal_message_system:error:ims.error.bad_result_type";
		else
			return "internal_message_system:error:ims.error.unknow_status";
	}
}
