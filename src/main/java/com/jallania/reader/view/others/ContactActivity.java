/*
 * Collects feedback from a form (name, email, message and a type), marks each field good or bad by
 * its background colour, and sends the composed message by mail on an AsyncTask. The send button
 * calls sendFeedBack, which validates the fields, builds the subject and the body through
 * formatFeedbackMessage, shows a wait dialog and starts LongRunningSendEmail. Its onPostExecute
 * closes that dialog and then shows either a warning or error, or an information message whose
 * button hides the keyboard and finishes the activity. The spinner listener sets the visibility of
 * the free-text type field, and sendFeedBack reads that visibility to decide where the type comes
 * from.
 */
package com.jallania.reader.view.others;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.jallania.reader.R;
import com.jallania.reader.util.android.SystemServiceUtils;
import com.jallania.reader.util.ims.IMSInformationInterface;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.util.web.EmailUtil;
import com.jallania.reader.util.web.GMailSender;

public class ContactActivity extends Activity {

	/**
	 * Free-text type field, visible only while spinner position 2 is selected; its visibility is
	 * the flag that sendFeedBack checks.
	 */
	private EditText feddbackTypeOther;
	private Spinner feedbackSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		Button sendButton = (Button) findViewById(R.id.contact_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFeedBack(v);

			}
		});

		feddbackTypeOther = (EditText) findViewById(R.id.contactFeedBackTypeOther);
		feedbackSpinner = (Spinner) findViewById(R.id.contactFeedBackType);
		feedbackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Other positions use INVISIBLE rather than GONE, so the field keeps its space in
				// the layout.
				if (position == 2) {
					feddbackTypeOther.setVisibility(View.VISIBLE);
				} else {
					feddbackTypeOther.setVisibility(View.INVISIBLE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	private void sendFeedBack(View view) {
		EditText v = (EditText) findViewById(R.id.contactName);
		String name = v.getText().toString();

		v = (EditText) findViewById(R.id.contactMail);
		String email = v.getText().toString();

		v = (EditText) findViewById(R.id.contactMessage);
		String message = v.getText().toString();

		// The spinner's text is the default type and is replaced by the free-text field when that
		// field is visible. For example, position 2 with "reader crash" typed in gives the type
		// "reader crash".
		String type = feedbackSpinner.getSelectedItem().toString();
		boolean other = false;
		if (feddbackTypeOther.getVisibility() == View.VISIBLE) {
			other = true;
		}

		if (other) {
			type = feddbackTypeOther.getText().toString();
		}
		// Each field is checked separately with no early exit, so one pass highlights every
		// invalid field.
		boolean fieldsOk = true;

		// Only an empty string fails; a name made only of spaces passes.
		if (name == null || name.equals("")) {
			fieldsOk = false;
			EditText editText = (EditText) findViewById(R.id.contactName);
			editText.setBackgroundColor(getResources().getColor(R.color.fields_bad));
		} else {
			EditText editText = (EditText) findViewById(R.id.contactName);
			editText.setBackgroundColor(getResources().getColor(R.color.fields_ok));

		}
		if (email == null || email.equals("")
				|| !EmailUtil.isEmailValid(email)) {
			fieldsOk = false;
			EditText editText = (EditText) findViewById(R.id.contactMail);
			editText.setBackgroundColor(getResources()
					.getColor(R.color.fields_bad));
		} else {
			EditText editText = (EditText) findViewById(R.id.contactMail);
			editText.setBackgroundColor(getResources()
					.getColor(R.color.fields_ok));

		}

		if (message == null || message.equals("")) {
			fieldsOk = false;
			EditText editText = (EditText) findViewById(R.id.contactMessage);
			editText.setBackgroundColor(getResources().getColor(R.color.fields_bad));
		} else {
			EditText editText = (EditText) findViewById(R.id.contactMessage);
			editText.setBackgroundColor(getResources().getColor(R.color.fields_ok));

		}

		// The type result is always shown on the free-text field, whatever supplied the type, so a
		// spinner choice turns that field the ok colour.
		if (type == null || type.equals("")) {
			fieldsOk = false;
			EditText editText = (EditText) findViewById(R.id.contactFeedBackTypeOther);
			editText.setBackgroundColor(getResources().getColor(R.color.fields_bad));
		} else {
			EditText editText = (EditText) findViewById(R.id.contactFeedBackTypeOther);
			editText.setBackgroundColor(getResources().getColor(R.color.fields_ok));

		}

		if (!fieldsOk) {
			return;
		}

		String subject = "Android feedback - ( " + email + " )";
		String body = formatFeedbackMessage(type, name, message, email);

		IMSManager.showWaitDialogWithId(this);
		// The argument order (subject, body, email) must match indices 0, 1 and 2 in
		// doInBackground.
		new LongRunningSendEmail().execute(subject, body, email);

	}

	/**
	 * The annotation only silences the API-level lint check; the runtime version check below is
	 * what keeps Html.escapeHtml off older devices.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private String formatFeedbackMessage(String type, String name,
			String message, String email) {
		String strFeedbackMsg = "";

		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// The plain-text part comes first: the device ANDROID_ID, the name, the type, the message,
		// the email and a fixed marker line. On newer APIs a tagged track block with HTML-escaped
		// values is appended after it.
		strFeedbackMsg += "Android_id: " + android_id + "\n\n";
		strFeedbackMsg += "Name: " + name + "\n";
		strFeedbackMsg += "Type: " + type + "\n\n";
		strFeedbackMsg += message + "\n\n\n";
		strFeedbackMsg += email + "\n\n\n";
		strFeedbackMsg += "\n\nidentification_line_for_mail_filter:android_app_feedback_filter\n\n\n\n";

		// Html.escapeHtml is only available from API 16
		if (Build.VERSION.SDK_INT > 15) {
			strFeedbackMsg += "<track><name>" + Html.escapeHtml(name)
					+ "</name><email>" + Html.escapeHtml(email)
					+ "</email><type>" + Html.escapeHtml(type) + "</type>";
			strFeedbackMsg += "<message>" + Html.escapeHtml(message)
					+ "</message></track>";
		}

		return strFeedbackMsg;
	}

	/**
	 * Runs the connectivity check and the send off the UI thread and returns either "ok" or an IMS
	 * key string, which onPostExecute sorts by kind.
	 */
	private class LongRunningSendEmail extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// get the params

			String subject = params[0];
			String message = params[1];
			String email = params[2];

			SystemServiceUtils systemServiceUtils =  new SystemServiceUtils(ContactActivity.this);
			boolean deviceConnected = systemServiceUtils.isDeviceConnectedToInternet();
			// Offline, it returns the warning key without trying to send.
			if (!deviceConnected) {
				return "internal_message_system:warning:ims.warning.internet_required";
			}

			try {
				GMailSender gMailSender = new GMailSender("sender@mail.example", "YOUR_PASSWORD_HERE");
				gMailSender.sendMail(subject,message,email, "sender@mail.example");
			} catch (Exception e) {
				// Any exception is logged and mapped to the error key, so a failure reaches
				// onPostExecute as a result rather than a crash.
				PubliLog.e("jallaniaReader", ""+e.getMessage(), e);
				return "internal_message_system:error:ims.error.message_not_send";
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {

				boolean isError = false;

				if (IMSManager.isWarning(result)) {
					IMSManager.showWarningMessage(ContactActivity.this, result);
					isError = true;
				}

				if (IMSManager.isError(result)){
					IMSManager.showErrorMessage(ContactActivity.this, result);
					isError = true;
				}
				// Closes the dialog opened by showWaitDialogWithId in sendFeedBack; this runs
				// after any warning or error has been shown.
				IMSManager.closeAllIdAlertDialog();

				// "ok" is neither a warning nor an error, so only a successful send reaches the
				// confirmation.
				if (!isError){
					IMSManager.showInformationMessage(ContactActivity.this, "internal_message_system:information:ims.information.feedback_send", 
							new IMSInformationInterface() {
						@Override
						public void buttonClicked() {
							// Hides the keyboard before finishing, using the window token of the
							// free-text field.
							InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(feddbackTypeOther.getWindowToken(), 0);
							ContactActivity.this.finish();
						}
					}
							);
				}
			}
		}
	}

}
