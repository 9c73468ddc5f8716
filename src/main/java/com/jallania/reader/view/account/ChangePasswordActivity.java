/*
 * Lets the user change the account password. A button click checks that the new and retyped fields
 * match, then starts an AsyncTask that sends the device ID, the current password and the new
 * password to the "users"/"changePassword" service off the UI thread. onPostExecute runs on the UI
 * thread and either shows warning or error replies directly, or parses the XML reply's status
 * element. "OK" shows a toast and opens MainActivity2, and "REQUEST_DENIED" shows a wrong-password
 * error.
 */
package com.jallania.reader.view.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jallania.reader.MainActivity2;
import com.jallania.reader.R;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.webservice.ServicesConnector;
import com.jallania.reader.webservice.ServicesModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ChangePasswordActivity extends Activity {

	private EditText editCurrentPassword;
	private EditText editNewPassword;
	private EditText editRetypePassword;
	private Button btnChangePassword;
	
	/**
	 * Read once in onCreate from Settings.Secure.ANDROID_ID and sent as the "deviceId" service
	 * parameter.
	 */
	private String android_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_change_password);

		android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		editCurrentPassword = (EditText) findViewById(R.id.edit_current_password);
		editNewPassword = (EditText) findViewById(R.id.edit_new_password);
		editRetypePassword = (EditText) findViewById(R.id.edit_retype_password);
		
		btnChangePassword = (Button) findViewById(R.id.btn_change_password);
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A mismatch is only reported when the new password is non-empty, so an empty new
				// password goes to the server whatever the retype field holds.
				if(!editNewPassword.getText().toString().equals(editRetypePassword.getText().toString()) 
						&& !editNewPassword.getText().toString().equals("")) {
					IMSManager.showWarningMessage(ChangePasswordActivity.this, "internal_message_system:warning:ims.warning.password_not_equals");
				} else {
					(new LongRunningChangePassword()).execute();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs tracked by IMSManager are closed whenever the activity leaves the foreground.
		IMSManager.closeAllIdAlertDialog();
	}
	
	private class LongRunningChangePassword extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String[] parameters = { "deviceId", "current", "new" };
			// The EditText values are read when the background task runs, not when the button was
			// pressed.
			String[] parametersValue = { android_id, editCurrentPassword.getText().toString(), editNewPassword.getText().toString() };
			ServicesModel generalService = new ServicesModel("users", "changePassword", parameters, parametersValue);
			ServicesConnector servicesConnector = new ServicesConnector(generalService, ChangePasswordActivity.this);
			return servicesConnector.getResponse();
		}

		@Override
		protected void onPostExecute(String response) {
			// A null response produces no message at all.
			if (response != null) {
				if(IMSManager.isWarning(response)) {
					IMSManager.showWarningMessage(ChangePasswordActivity.this, response);
				} else if (IMSManager.isError(response)) {
					IMSManager.showErrorMessage(ChangePasswordActivity.this, response);
				} else {
					try {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				        InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
				        DocumentBuilder builder = factory.newDocumentBuilder();
				        Document doc = builder.parse(is);
				        // Only the first status element is used; if there is none, item(0) returns
				        // null and getTextContent throws, which the catch below only logs.
				        Node node = doc.getElementsByTagName("status").item(0);
				        String statusText = node.getTextContent();
				        // Status values other than "OK" and "REQUEST_DENIED" give the user no
				        // feedback.
				        if (statusText.equals("OK")) {
				        	IMSManager.showToastMessage(ChangePasswordActivity.this,
			                                                   "internal_message_system:toast:ims.toast.password_changed");
			                Intent intent = new Intent(ChangePasswordActivity.this, MainActivity2.class);
			                // This activity is not finished here, so it stays behind the started
			                // MainActivity2.
			                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                startActivity(intent);
			                overridePendingTransition(R.anim.fade, R.anim.hold);
				        } else if (statusText.equals("REQUEST_DENIED")) {
			                IMSManager.showErrorMessage(ChangePasswordActivity.this,
			                                                   "internal_message_system:error:ims.error.wrong_password",
			                                                   "internal_message_system:error:ims.error.wrong_password.title");
				        }
					} catch (Exception e) {
						// Parse errors, encoding errors and a missing status element are logged
						// and not shown to the user.
						PubliLog.e("jallaniaReader", e.getMessage(), e);
					}
				}
			}
		}
	}
}
