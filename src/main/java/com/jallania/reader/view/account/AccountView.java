/*
 * Chooses between two layouts each time its view is created: the sign-in form when the saved
 * LoginBean has id -1, otherwise the signed-in buttons. The sign-in, profile and sign-out requests
 * run in AsyncTasks that call the users web service with this device's id. Each task checks the
 * reply for warning or error markers with showIMS, then parses its JSON status. A change of
 * signed-in user is made by saving a LoginBean and then calling resetView, which detaches and
 * reattaches the fragment so onCreateView picks the matching layout again.
 */
package com.jallania.reader.view.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jallania.reader.MainActivity2;
import com.jallania.reader.R;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.webservice.ServicesConnector;
import com.jallania.reader.webservice.ServicesModel;
import com.jallania.reader.webservice.bean.LoginBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account page of MainActivity2's pager. Signed out, it is the sign-in form ("users/login");
 * signed in (a LoginBean is saved), it opens the account's books, the password change and the
 * personal data, and signs out ("users/logout").
 */
public class AccountView extends Fragment implements MainActivity2.ViewPagerListener
{
	/**
	 * Set in onCreateView; checkLogout, showIMS and the tasks rely on it having been set there.
	 */
	private Context context;
	/**
	 * Sent as the deviceId parameter of every users request.
	 */
	private String android_id;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();
		android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		View rootView;
		// getSharedLoginBean reads id -1 when no user is saved.
		if (LoginBean.getSharedLoginBean(context).getId() == -1)
		{
			rootView = inflater.inflate(R.layout.activity_account_login, container, false);
			final EditText email = (EditText) rootView.findViewById(R.id.txt_email);
			final EditText password = (EditText) rootView.findViewById(R.id.txt_password);
			rootView.findViewById(R.id.btn_sign_in).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					int idDialog = IMSManager.showWaitDialogWithId(context);
					// The fields are read here on the UI thread, before the task starts. The
					// dialog id travels as the first parameter so that onPostExecute can close
					// that dialog.
					new LongRunningSignIn().execute(idDialog, email.getText().toString(), password.getText().toString());
				}
			});
		}
		else
		{
			rootView = inflater.inflate(R.layout.activity_account_logged, container, false);
			rootView.findViewById(R.id.btn_list_ebook).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					startActivity(new Intent(context, ListEbookActivity.class));
				}
			});
			rootView.findViewById(R.id.btn_change_account_password).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					startActivity(new Intent(context, ChangePasswordActivity.class));
				}
			});
			rootView.findViewById(R.id.btn_manage_account).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// PersonnalDataActivity closes this wait dialog by the id it is given.
					int idDialog = IMSManager.showWaitDialogWithId(context);
					new LongRunningGetUser().execute(idDialog);
				}
			});
			rootView.findViewById(R.id.btn_sign_out).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					new LongRunningSignOut().execute();
				}
			});
		}
		return rootView;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Back from ListEbookActivity after the service asked for a new sign-in.
		if (checkLogout())
		{
			resetView();
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		IMSManager.closeAllIdAlertDialog();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /*DO NOTHING*/ }

	@Override
	public void onPageSelected(int position, boolean changed) 
	{
		// Runs on every selection relayed by MainActivity2, whichever page was chosen and whether
		// or not it changed, so a pending sign-out flag is noticed as soon as the user moves
		// between pages.
		if (checkLogout())
		{
			resetView();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) { /*DO NOTHING*/ }

	
	/**** UTILS METHODS & CLASSES ****/

	/**
	 * ListEbookActivity writes "logout_boolean" when the service answers LOGIN_REQUIRED: the flag
	 * is consumed and the saved user cleared.
	 * @return true when the user was signed out here
	 */
	private boolean checkLogout()
	{
		SharedPreferences preferences = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
		if (preferences.getBoolean("logout_boolean", false))
		{
			// The flag is cleared before anything else, so a later check finds false and the view
			// is reset only once for each sign-out request.
			preferences.edit().putBoolean("logout_boolean", false).commit();
			clearLogin();
			return true;
		}
		return false;
	}

	private void clearLogin()
	{
		// The values getSharedLoginBean reads when no user is saved.
		new LoginBean(-1, "", -1, "").saveInSharedPreferences(context);
	}

	private void resetView()
	{
		// Detaching and reattaching runs onCreateView again, which picks the form for the saved
		// user. A reply can come after the page was left, hence the state loss allowance.
		if (isAdded())
		{
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.detach(this);
			ft.attach(this);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Shows a warning or error marker of ServicesConnector.
	 * @return true when the response was one
	 */
	private boolean showIMS(String response)
	{
		if (IMSManager.isWarning(response))
		{
			IMSManager.showWarningMessage(context, response);
			return true;
		}
		else if (IMSManager.isError(response))
		{
			IMSManager.showErrorMessage(context, response);
			return true;
		}
		return false;
	}

	/**
	 * Called only from doInBackground, so the request stays off the UI thread. The name and value
	 * arrays are built by the callers in matching order, name i with value i.
	 */
	private static String call(Context context, String method, String[] parameters, String[] parametersValue)
	{
		ServicesModel usersService = new ServicesModel("users", method, parameters, parametersValue);
		ServicesConnector servicesConnector = new ServicesConnector(usersService, context);
		return servicesConnector.getResponse();
	}

	private class LongRunningSignIn extends AsyncTask<Object, Void, String> 
	{
		private int idDialog = -1;

		@Override
		protected String doInBackground(Object... params) 
		{
			// The parameters follow the order built in the sign-in click handler: dialog id,
			// email, password.
			idDialog = (Integer) params[0];
			String[] parameters = {"deviceId", "userName", "password"};
			String[] parametersValue = {android_id, params[1].toString(), params[2].toString()};
			return call(context, "login", parameters, parametersValue);
		}

		@Override
		protected void onPostExecute(String response) 
		{
			// Closed first, so the dialog goes away on every outcome, including markers and parse
			// failures.
			IMSManager.closeAlertDialog(idDialog);
			if (showIMS(response))
			{
				return;
			}
			try
			{
				// A body that is not JSON, or a missing key, throws and ends in the catch below,
				// which shows the unknown status message.
				JSONObject object = new JSONObject(response);
				String status = object.getString("status");
				if (status.equals("OK"))
				{
					JSONObject user = object.getJSONObject("result");
					// As long as the returned id is not -1, getSharedLoginBean will then report a
					// signed-in user, so the resetView that follows shows the signed-in layout.
					LoginBean loginBean = new LoginBean(user.getLong("id"), user.getString("userName"), 
														user.getLong("contactId"), user.getString("contactStr"));
					loginBean.saveInSharedPreferences(context);
					resetView();
				}
				else if (status.equals("REQUEST_DENIED"))
				{
					IMSManager.showErrorMessage(context, 
												"internal_message_system:error:ims.error.login_wrong", 
												"internal_message_system:error:ims.error.login_wrong.title");
				}
				else
				{
					IMSManager.showErrorMessage(context, "internal_message_system:error:ims.error.unknow_status");
				}
			}
			catch (Exception e)
			{
				PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
				IMSManager.showErrorMessage(context, "internal_message_system:error:ims.error.unknow_status");
			}
		}
	}

	private class LongRunningGetUser extends AsyncTask<Integer, Void, String> 
	{
		private int idDialog = -1;

		@Override
		protected String doInBackground(Integer... params) 
		{
			idDialog = params[0];
			return call(context, "get", new String[] {"deviceId"}, new String[] {android_id});
		}

		@Override
		protected void onPostExecute(String response) 
		{
			try
			{
				if (!showIMS(response))
				{
					JSONObject object = new JSONObject(response);
					String status = object.getString("status");
					if (status.equals("OK"))
					{
						JSONObject contact = object.getJSONObject("result").getJSONObject("contact");
						// Only the first address is used; an empty addresses array throws, which
						// is logged, and the dialog is closed below.
						JSONObject address = contact.getJSONArray("addresses").getJSONObject(0);
						// PersonnalDataActivity reads the countries as "id;name" and the country by
						// its name.
						ArrayList<String> countries = new ArrayList<String>();
						String country = "";
						JSONArray jsonCountries = object.getJSONArray("countries");
						for (int i = 0; i < jsonCountries.length(); i++)
						{
							JSONObject jsonCountry = jsonCountries.getJSONObject(i);
							// Example: a country with id 12 and name France becomes "12;France",
							// and also becomes country when the address's countryId is 12. Without
							// countryId, the -1 default matches no id and country stays empty.
							countries.add(jsonCountry.getLong("id") + ";" + jsonCountry.getString("name"));
							if (jsonCountry.getLong("id") == address.optLong("countryId", -1))
							{
								country = jsonCountry.getString("name");
							}
						}
						Intent intent = new Intent(context, PersonnalDataActivity.class);
						intent.putStringArrayListExtra("contrylist", countries);
						intent.putExtra("dialog_id", idDialog);
						intent.putExtra("firstname_info", contact.getString("firstName"));
						intent.putExtra("lastname_info", contact.getString("lastName"));
						intent.putExtra("city_info", address.getString("city"));
						intent.putExtra("country_info", country);
						intent.putExtra("postcode_info", address.getString("postcode"));
						intent.putExtra("street_info", address.getString("street"));
						intent.putExtra("phone_info", address.getString("telephone"));
						intent.putExtra("addressid_info", String.valueOf(address.getLong("id")));
						startActivity(intent);
						// Returning here skips the closeAlertDialog below and leaves the dialog
						// open for the started activity.
						return;
					}
					else if (status.equals("LOGIN_REQUIRED"))
					{
						// The saved user is dropped and the page goes back to the sign-in form.
						// Any other status only closes the dialog.
						clearLogin();
						resetView();
					}
				}
			}
			catch (Exception e)
			{
				PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
			}
			// Reached on markers, on statuses other than OK, and on exceptions.
			IMSManager.closeAlertDialog(idDialog);
		}
	}

	private class LongRunningSignOut extends AsyncTask<Void, Void, String> 
	{
		@Override
		protected String doInBackground(Void... params) 
		{
			return call(context, "logout", new String[] {"deviceId"}, new String[] {android_id});
		}

		@Override
		protected void onPostExecute(String response) 
		{
			// Offline, the user stays signed in: the service would keep this device's session.
			if (!showIMS(response))
			{
				clearLogin();
				resetView();
			}
		}
	}
}
