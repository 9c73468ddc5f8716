/*
 * Collects a user's contact and address details in a form, prefilled from the launching intent,
 * and sends them to the users service. onCreate parses the country list into a name-to-id map,
 * fills the fields and the country spinner, and wires the update button. The button runs the form
 * through isEditTextValid, and only when all six fields pass does it start
 * LongRunningUpdateAccount. That task builds the user JSON with getJSONUser on a worker thread,
 * posts it with the device id, and on an OK reply shows a toast and opens MainActivity2.
 */
package com.jallania.reader.view.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.jallania.reader.MainActivity2;
import com.jallania.reader.R;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.webservice.ServicesConnector;
import com.jallania.reader.webservice.ServicesModel;
import com.jallania.reader.webservice.bean.LoginBean;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PersonnalDataActivity extends Activity {

	private Context context;
	private String android_id;
	/**
	 * Maps each country name to its numeric id. It feeds the spinner's labels and turns the chosen
	 * label back into an id in getJSONUser.
	 */
	private HashMap<String, Integer> mapCountries;
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText cityEdit;
	private EditText postCodeEdit;
	private EditText streetEdit;
	private EditText phoneEdit;
	private Spinner spinner;
	private String addressId;
	
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_personnaldata);
		context = this;
		android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
		
		//récupére les informations de l'utilisateur le cas echeant
		Intent intent = getIntent();
		// Each entry must be "id;name", for example "12;France", which becomes the entry France ->
		// 12. A null list, a missing ';' or a non-numeric id throws here. A repeated name keeps
		// the last id read.
		ArrayList<String> contrys = intent.getStringArrayListExtra("contrylist");
		mapCountries = new HashMap<String, Integer>();
		for(String str : contrys){
			int id = Integer.parseInt(str.split(";")[0]);
			String country = str.split(";")[1];
			mapCountries.put(country, id);
		}
		// The spinner shows names only, in sorted order. So an adapter position matches nothing
		// but a name, and the id has to be found again through mapCountries.
		String[] countries = mapCountries.keySet().toArray(new String[0]);
		Arrays.sort(countries);
		
		int idDialog = intent.getIntExtra("dialog_id", -1);
		String firstName = intent.getStringExtra("firstname_info");
		String lastName = intent.getStringExtra("lastname_info");
		String city = intent.getStringExtra("city_info");
		String country = intent.getStringExtra("country_info");
		String postCode = intent.getStringExtra("postcode_info");
		String street = intent.getStringExtra("street_info");
		String phoneNumber = intent.getStringExtra("phone_info");
		addressId = intent.getStringExtra("addressid_info");
		IMSManager.closeAlertDialog(idDialog);	
		//met a jour les informations dans les champs textes
		firstNameEdit = (EditText) findViewById(R.id.edit_first_name);
		lastNameEdit = (EditText) findViewById(R.id.edit_last_name);
		cityEdit = (EditText) findViewById(R.id.edit_city);
		postCodeEdit = (EditText) findViewById(R.id.edit_post_code);
		streetEdit = (EditText) findViewById(R.id.edit_street);
		phoneEdit = (EditText) findViewById(R.id.edit_phone_number);
		firstNameEdit.setText(firstName);
		lastNameEdit.setText(lastName);
		cityEdit.setText(city);
		postCodeEdit.setText(postCode);
		streetEdit.setText(street);
		phoneEdit.setText(phoneNumber);
		//met a jour les informations dans le pays
		spinner = (Spinner) findViewById(R.id.spinner_country);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		// getPosition returns -1 for a country that is not in the list, or for null. In that case
		// the selection is skipped and the spinner stays on its first item.
		int position = dataAdapter.getPosition(country);
		if(position != -1)spinner.setSelection(position);


		Button btnUpdateAccount = (Button) findViewById(R.id.btn_update_account);
	
		btnUpdateAccount.setOnClickListener(new View.OnClickListener() {
			//validation lorsque l'utilisateur clique sur le bouton 
			@Override
			public void onClick(View v) {
			     // Every field is checked one by one, not with a short-circuit test, so all empty
			     // fields get their error marker in a single click.
			     String fieldsNotValid = getString(R.string.field_not_valid);
				 boolean firstNameValid = isEditTextValid(firstNameEdit.getText().toString());
			     if (!firstNameValid) {
			    	 firstNameEdit.setError(fieldsNotValid);
			     }

			     boolean lastNameValid = isEditTextValid(lastNameEdit.getText().toString());
			     if (!lastNameValid) {
			    	 lastNameEdit.setError(fieldsNotValid);
			     }
			     
			     boolean cityValid = isEditTextValid(cityEdit.getText().toString());
			     if (!cityValid) {
			    	 cityEdit.setError(fieldsNotValid);
			     }
			     
			     boolean postCodeValid = isEditTextValid(postCodeEdit.getText().toString());
			     if (!postCodeValid) {
			    	 postCodeEdit.setError(fieldsNotValid);
			     }
			     
			     boolean streetValid = isEditTextValid(streetEdit.getText().toString());
			     if (!streetValid) {
			    	 streetEdit.setError(fieldsNotValid);
			     }
			     
			     boolean phoneValid = isEditTextValid(phoneEdit.getText().toString());
			     if (!phoneValid) {
			    	 phoneEdit.setError(fieldsNotValid);
			     }
			     
			     // The update is sent only when all six fields are non-empty. Text made only of
			     // spaces still passes.
			     if(firstNameValid && lastNameValid && cityValid 
			    		 && postCodeValid && streetValid && phoneValid){
			    	new LongRunningUpdateAccount().execute();
			     }   
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen closes any alert dialogs that IMSManager is still tracking.
		IMSManager.closeAllIdAlertDialog();
	}
	
	/**
	 * Runs the network call off the UI thread. onPostExecute then handles the reply back on the UI
	 * thread.
	 */
	private class LongRunningUpdateAccount extends AsyncTask<Void, Void, String> {
		@Override
	    protected String doInBackground(Void... params) {
			String jsonUser = getJSONUser();
			final String[] parameters = {"deviceId", "user"};
			final String[] parametersValue = {android_id, jsonUser};					
			// Posts deviceId and the user JSON to the "set" action of the "users" service. The
			// order of the names in parameters must match the order of the values in
			// parametersValue.
			ServicesModel userService = new ServicesModel("users", "set", parameters,
					parametersValue, new String[] { "r", "json" });
			ServicesConnector servicesConnector = new ServicesConnector(userService, PersonnalDataActivity.this);
			return servicesConnector.getResponse();
	    }

	    @Override
	    protected void onPostExecute(String response) {
	    	 // A null response does nothing. Warnings are checked before errors. Any reply that is
	    	 // neither of these and does not contain the exact text "status":"OK" with no spaces
	    	 // is also ignored.
	    	 if(response != null){	    		  
	    		  if(IMSManager.isWarning(response)){
	    			 IMSManager.showWarningMessage(PersonnalDataActivity.this, response);
	    		  }
	    		  else if(IMSManager.isError(response)){
	    			 IMSManager.showErrorMessage(PersonnalDataActivity.this, response);
	    		  }
	    		  else if(response.contains("\"status\":\"OK\"")){
	    			  IMSManager.showToastMessage(PersonnalDataActivity.this, "internal_message_system:toast:ims.toast.account_info_changed");
	    		      Intent intent = new Intent(PersonnalDataActivity.this, MainActivity2.class);	    		     
	    		      // FLAG_ACTIVITY_NEW_TASK starts MainActivity2 in a new task. The fade/hold
	    		      // pair then sets the animation for the switch.
	    		      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		      startActivity(intent); 
	    		      overridePendingTransition( R.anim.fade, R.anim.hold);	
	    		  }
	    	  }
	    }
	}

	
	/**
	 * Nests the address inside contact, and contact inside the user. For example it builds
	 * {"id":5,"userName":"...","contact":{"firstName":"Ann",...,"addresses":[{...,"id":7}],"id":3}}.
	 */
	private String getJSONUser(){
		LoginBean loginBean = LoginBean.getSharedLoginBean(context);
		String userId = "" + loginBean.getId();
		String userName = loginBean.getUserName();
		String contactId = "" + loginBean.getContactId();
		String firstName = firstNameEdit.getText().toString();
		String lastName = lastNameEdit.getText().toString();
		String city = cityEdit.getText().toString();
		// The selected label is a key of mapCountries, so the lookup gives the id that was parsed
		// for it, for example France gives 12.
		String countryId = "" + String.valueOf(mapCountries.get(spinner.getSelectedItem().toString()));
		String postcode = postCodeEdit.getText().toString();
		String street = streetEdit.getText().toString();
		String phone = phoneEdit.getText().toString();
		
		// user-typed values are quoted and escaped so they cannot break the JSON
		String jsonUser = "{";
		jsonUser += "\"id\":" + userId + ",";
		jsonUser += "\"userName\":\"" + userName + "\",";
		jsonUser += "\"contact\":{";
		// JSONObject.quote adds the surrounding quotes and escapes special characters, so A"b
		// becomes "A\"b".
		jsonUser += "\"firstName\":" + JSONObject.quote(firstName) + ",";
		jsonUser += "\"lastName\":" + JSONObject.quote(lastName) + ",";
		jsonUser += "\"addresses\":[";
		jsonUser += "{";
		jsonUser += "\"city\":" + JSONObject.quote(city) + ",";
		jsonUser += "\"countryId\":" + countryId + ",";
		jsonUser += "\"postcode\":" + JSONObject.quote(postcode) + ",";
		jsonUser += "\"street\":" + JSONObject.quote(street) + ",";
		jsonUser += "\"telephone\":" + JSONObject.quote(phone) + ",";
		// addressId goes into the text as it was received, with no quotes. This keeps the address
		// id the same as in the intent extra.
		jsonUser += "\"id\":" +  addressId;
		jsonUser += "}";
		jsonUser += "],";
		jsonUser += "\"id\":" + contactId;
		jsonUser += "}";
		jsonUser += "}";
		return jsonUser;
		
	}
	/**
	 * Returns false for null or "". Any other text is accepted, including text made only of
	 * spaces.
	 */
	private boolean isEditTextValid(String text) {
	      return ((text != null) && !text.equals(""));   
	}

}
