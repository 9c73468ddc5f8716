package com.jallania.reader.util.ims;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.jallania.reader.R;
import com.jallania.reader.util.android.RessourcesManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows dialogs and toasts for internal message strings of the form IMS_PREFIX + type + ':' +
 * resource name. Wait dialogs are tracked in static collections so they can be closed later.
 */
public class IMSManager {

	public static final String IMS_PREFIX = "internal_message_system:";
	private static final String IMS_ERROR_PREFIX = IMS_PREFIX + "error:";
	private static final String IMS_WARNING_PREFIX = IMS_PREFIX + "warning:";
	private static final String IMS_INFORMATION_PREFIX = IMS_PREFIX + "information:";
	private static final String IMS_QUESTION_PREFIX = IMS_PREFIX + "question:";
	private static final String IMS_TOAST_PREFIX = IMS_PREFIX + "toast:";

	/**
	 * These values match Toast.LENGTH_SHORT (0) and Toast.LENGTH_LONG (1), so they pass straight
	 * through as the Toast duration.
	 */
	public static final int SHORT_TOAST = 0;
	public static final int LONG_TOAST = 1;
	
	/**
	 * Method that receive an internal message and return the message name
	 * @param message The internal message
	 * @return The part of the message after the last ':'
	 */
	public static String getMessageFromIMS(String message) {
		// Keeps only what follows the last ':', so "internal_message_system:error:foo" gives
		// "foo". A string with no ':' comes back whole, because lastIndexOf returns -1. A null
		// message throws.
		return message.substring(message.lastIndexOf(":") + 1, message.length());
	}

	/**
	 * Method to show an error alert dialog with the given message
	 * @param context The working context
	 * @param messageName The name of the message to show
	 */
	public static void showErrorMessage(Context context, String messageName) {
		showErrorMessage(false, context, messageName);
	}
	
	/**
	 * Method to show an error alert dialog with the given message
	 * @param cancelable If the alert dialog is cancelable
	 * @param context The working context
	 * @param messageName The name of the message to show
	 */
	public static void showErrorMessage(boolean cancelable, Context context, String messageName) {
		showErrorMessage(cancelable, context, messageName, "ims.error.title");
	}

	/**
	 * Method to show an error alert dialog with the given message
	 * @param context The working context
	 * @param messageName The name of the message to show
	 * @param titleName The name of the title to show
	 */
	public static void showErrorMessage(Context context, String messageName, String titleName) {
		showErrorMessage(false, context, messageName, titleName);
	}
	
	/**
	 * Method to show an error alert dialog with the given message
	 * @param cancelable If the alert dialog is cancelable
	 * @param context The working context
	 * @param messageName The name of the message to show
	 * @param titleName The name of the title to show
	 */
	public static void showErrorMessage(boolean cancelable, Context context, String messageName, String titleName) {
		// Input without the error prefix is dropped silently and no dialog is shown. The same
		// holds for the other typed show methods.
		if(isError(messageName)) {
			//Retrieve the error message
			String messageFromIMS = getMessageFromIMS(messageName);
			// A title carrying the error prefix is reduced to its name. Any other title, such as
			// the default "ims.error.title", is used as the resource name exactly as given.
			String title = isError(titleName) ? getMessageFromIMS(titleName) : titleName;
			//Create the alert dialog builder
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ErrorDialogTheme);
			//Set the content of the alert dialog
			builder.setTitle(RessourcesManager.getStringFromName(context, title))
			.setMessage(RessourcesManager.getStringFromName(context, messageFromIMS))
			.setCancelable(cancelable)
			.setNegativeButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			//Show the alert dialog
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Method to show a warning alert dialog with the given message
	 * @param context The working context
	 * @param messageName The message to show
	 */
	public static void showWarningMessage(Context context, String messageName) {
		if(isWarning(messageName)) {
			//Retrieve the warning message
			String messageFromIMS = getMessageFromIMS(messageName);
			//Create the alert dialog builder
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.WarningDialogTheme);
			//Set the content of the alert dialog
			builder.setTitle(RessourcesManager.getStringFromName(context, "ims.warning.title"))
			.setMessage(RessourcesManager.getStringFromName(context, messageFromIMS))
			.setCancelable(true)
			.setNegativeButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			//Show the alert dialog
			AlertDialog alert = builder.create();
			alert.show();
		}
	}


	/**
	 * Method to show an information dialog with the given message
	 * @param context The working context
	 * @param messageName The name of the message to show
	 */
	public static void showInformationMessage(Context context, String messageName) {
		showInformationMessage(context, messageName, null);
	}
	
	/**
	 * Method to show an information dialog with the given message
	 * @param context The working context
	 * @param messageName The name of the message to show
	 * @param imsInformationInterface The callback notified when the button is clicked, may be null
	 */
	public static void showInformationMessage(Context context, String messageName, final IMSInformationInterface imsInformationInterface) {
		if(isInformation(messageName)) {
			//Retrieve the information message
			String messageFromIMS = getMessageFromIMS(messageName);
			//Create the alert dialog builder
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.InformationDialogTheme);
			//Set the content of the alert dialog
			builder.setTitle(RessourcesManager.getStringFromName(context, "ims.information.title"))
			.setMessage(RessourcesManager.getStringFromName(context, messageFromIMS))
			.setCancelable(true)
			.setNegativeButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The callback is optional. When it is present it runs before the dialog is
					// dismissed.
					if(imsInformationInterface!=null)
						imsInformationInterface.buttonClicked();
					dialog.dismiss();
				}
			});
			//Show the alert dialog
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Method to show an information dialog with the given message
	 * @param context The working context
	 * @param messageName The name of the message to show
	 * @param sharedOption The preference key storing whether the message must not be shown again
	 */
	public static void showInformationMessageWithShowOption(Context context, final String messageName, final String sharedOption) {
		// The flag lives in the "JallaniaReader" preferences. It defaults to false, so the
		// message is shown until the user ticks the box.
		final SharedPreferences sharedPreferences = context.getSharedPreferences("JallaniaReader", Context.MODE_PRIVATE);
		boolean notShowMessage = sharedPreferences.getBoolean(sharedOption, false);
		if(!notShowMessage) {
			if(isInformation(messageName)) {
				//Retrieve the information message
				String messageFromIMS = getMessageFromIMS(messageName);
				//Create the dialog
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.dialog_info_notshowagain);
				dialog.setTitle(RessourcesManager.getStringFromName(context, "ims.information.title"));
				// Not cancelable, so the close button is the only way out, and it always writes
				// the preference.
				dialog.setCancelable(false);
				//Set the content of the dialog
				TextView text = (TextView) dialog.findViewById(R.id.text_message);
				text.setText(RessourcesManager.getStringFromName(context, messageFromIMS));
				final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.check_notshowagain);
				Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonClose);
				dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Stores the current box state. Leaving the box unticked writes false, so
						// the message appears again next time. commit writes synchronously before
						// the dialog closes.
						editor.putBoolean(sharedOption, checkBox.isChecked());
						editor.commit();

						dialog.dismiss();
					}
				});
				
				//Show the dialog
				dialog.show();
			}
		}
	}

	public static void showQuestionMessage(Context context, String messageName, final IMSQuestionInterface imsQuestionInterface) {
		showQuestionMessage(context, messageName, "ims.question.title", imsQuestionInterface);
	}
	
	public static void showQuestionMessage(Context context, String messageName, String titleName, final IMSQuestionInterface imsQuestionInterface) {
		// "yes" and "no" are resource names resolved through RessourcesManager, not literal button
		// labels.
		showQuestionMessage(context, messageName, titleName, "yes", "no", imsQuestionInterface);
	}

	public static void showQuestionMessage(Context context, String messageName, String titleName, String positiveButtonName, String negativeButtonName, final IMSQuestionInterface imsQuestionInterface) {
		if(isQuestion(messageName)) {
			//Retrieve the question message
			String messageFromIMS = getMessageFromIMS(messageName);
			// Same title rule as the error dialog, but with the question prefix.
			String title = isQuestion(titleName) ?  getMessageFromIMS(titleName) : titleName;
			//Create the alert dialog builder
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.QuestionDialogTheme);
			//Set the content of the alert dialog
			builder.setTitle(RessourcesManager.getStringFromName(context, title))
			.setMessage(RessourcesManager.getStringFromName(context, messageFromIMS))
			.setCancelable(false)
			.setPositiveButton(RessourcesManager.getStringFromName(context, positiveButtonName), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					imsQuestionInterface.positiveResponse();
					dialog.dismiss();
				}
			}).setNegativeButton(RessourcesManager.getStringFromName(context, negativeButtonName), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					imsQuestionInterface.negativeResponse();
					dialog.dismiss();
				}
			});
			//Show the alert dialog
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public static void showToastMessage(Context context, String messageName) {
		showToastMessage(context, messageName, SHORT_TOAST);
	}
	
	/**
	 * Method to show a toast with the given message
	 * @param context The working context
	 * @param messageName The name of the message to show
	 * @param duration The duration of the toast length
	 */
	public static void showToastMessage(Context context, String messageName, int duration) {
		if(isToast(messageName)) {
			// The message is the name after the last ':' resolved as a resource, never the raw
			// text.
			Toast.makeText(context, RessourcesManager.getStringFromName(context, getMessageFromIMS(messageName)), duration).show();
		}
	}

	public static void showRawToastMessage(Context context, String messageName) {
		showRawToastMessage(context, messageName, SHORT_TOAST);
	}
	
	/**
	 * Method to show a toast with the raw message
	 * @param context The working context
	 * @param message The messsage to show
	 * @param duration The duration of the toast length
	 */
	public static void showRawToastMessage(Context context, String message, int duration) {
		// No prefix check and no resource lookup: the text is shown exactly as given.
		Toast.makeText(context, message, duration).show();
	}

	/**
	 * Method to show a wait dialog
	 * @param context The working context
	 * @return The ProgresDialog displayed
	 */
	public static ProgressDialog showWaitDialog(Context context){
		//Generate the progress dialog using the res waiting name and message
		ProgressDialog dialog =  ProgressDialog.show(context, RessourcesManager.getStringFromName(context, "ims.wait.title"),
				RessourcesManager.getStringFromName(context, "ims.wait.message"), true);
		// Every wait dialog is kept in the static dialogs list until closeAlertDialog or
		// closeAllIdAlertDialog removes it. This lets it be closed later from anywhere.
		dialogs.add(dialog);
		return dialog;
	}

	/**
	 * Method to show a wait dialog without text
	 * @param context The working context
	 * @return The ProgresDialog displayed
	 */
	public static ProgressDialog showEmptyDialog(Context context){
		//Generate the progress dialog using the res waiting name and message
		ProgressDialog dialog = ProgressDialog.show(context, RessourcesManager.getStringFromName(context, "ims.wait.title"),
				RessourcesManager.getStringFromName(context, "ims.wait.message"), true);
		// Replaces the content view after the dialog is shown, so the wait title and message
		// passed to show are not what the layout displays.
		dialog.setContentView(R.layout.dialog_empty);
		dialogs.add(dialog);
		return dialog;
	}
	
	public static ProgressDialog showWaitDialog(Context context, DialogInterface.OnCancelListener onCancelListener) {
		//Generate the progress dialog using the res waiting name and message
		ProgressDialog dialog =  ProgressDialog.show(context, RessourcesManager.getStringFromName(context, "ims.wait.title"),
				RessourcesManager.getStringFromName(context, "ims.wait.message"), true, true, onCancelListener);
		dialogs.add(dialog);
		return dialog;
	}

	/**
	 * Method to show a wait dialog without text
	 * @param context The working context
	 * @return The ProgresDialog displayed
	 */
	public static ProgressDialog showEmptyDialog(Context context, DialogInterface.OnCancelListener onCancelListener){
		//Generate the progress dialog using the res waiting name and message
		ProgressDialog dialog = ProgressDialog.show(context, RessourcesManager.getStringFromName(context, "ims.wait.title"),
				RessourcesManager.getStringFromName(context, "ims.wait.message"), true, true, onCancelListener);
		dialog.setContentView(R.layout.dialog_empty);
		dialogs.add(dialog);
		return dialog;
	}


	/**
	 * Method to show a simple dialog without title-text
	 * @param context The working context
	 * @return The ProgresDialog displayed
	 */
	public static ProgressDialog showSimpleWaitDialog(Context context){
		//Generate the progress dialog without title and message
		ProgressDialog dialog = ProgressDialog.show(context, null, null, true);
		dialog.setContentView(R.layout.dialog_simple_wait);
		dialogs.add(dialog);
		return dialog;
	}

	public static ProgressDialog showSimpleWaitDialog(Context context, DialogInterface.OnCancelListener onCancelListener){
		//Generate the progress dialog without title and message
		ProgressDialog dialog = ProgressDialog.show(context, null, null, true, true, onCancelListener);
		dialog.setContentView(R.layout.dialog_simple_wait);
		dialogs.add(dialog);
		return dialog;
	}


	/**
	 * Method to close a wait dialog
	 * @param dialog The dialog to remove
	 */
	public static void closeAlertDialog(AlertDialog dialog) {
		//If the dialog is not null and is showing we dismiss it
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		// Removal runs even when the dialog was already dismissed or was never shown, so the list
		// drops its reference either way.
		dialogs.remove(dialog);
	}
	
	
	
	/*
	 * HashMap implementation
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, ProgressDialog> dialogsIdsMap = new HashMap<Integer, ProgressDialog>();
	
	/**
	 * Method to show a wait dialog
	 * @param context The working context
	 * @return The ID corresponding to the progress dialog displayed
	 */
	public static int showWaitDialogWithId(Context context){
		//Generate the progress dialog using the res waiting name and message
		ProgressDialog dialog = showWaitDialog(context);
		// Picks the smallest non-negative ID not in use. With 0, 1 and 2 open and 1 closed, the
		// next dialog gets 1. IDs are reused, so an ID must not be closed again after its dialog
		// is gone.
		int i = 0;
		while(dialogsIdsMap.containsKey(i))
			i++;
		dialogsIdsMap.put(i, dialog);
		
		return i;
	}
	
	public static int showWaitDialogWithId(Context context, DialogInterface.OnCancelListener onCancelListener){
		//Generate the progress dialog using the res waiting name and message
		ProgressDialog dialog = showWaitDialog(context, onCancelListener);
		int i = 0;
		while(dialogsIdsMap.containsKey(i))
			i++;
		dialogsIdsMap.put(i, dialog);
		
		return i;
	}
	
	/**
	 * Method to show a wait dialog without text
	 * @param context The working context
	 * @return The ID corresponding to the progress dialog displayed
	 */
	public static int showEmptyDialogWithId(Context context){
		//Generate the progress dialog using the res waiting name and message
		ProgressDialog dialog = showEmptyDialog(context);
		int i = 0;
		while(dialogsIdsMap.containsKey(i))
			i++;
		dialogsIdsMap.put(i, dialog);
		
		return i;
	}
	
	public static int showEmptyDialogWithId(Context context, DialogInterface.OnCancelListener onCancelListener){
		//Generate the progress dialog using the res waiting name and message
		ProgressDialog dialog = showEmptyDialog(context, onCancelListener);
		int i = 0;
		while(dialogsIdsMap.containsKey(i))
			i++;
		dialogsIdsMap.put(i, dialog);
		
		return i;
	}

	/**
	 * Method to show a simple dialog without title-text
	 * @param context The working context
	 * @return The ID corresponding to the progress dialog displayed
	 */
	public static int showSimpleWaitDialogWithId(Context context){
		//Generate the progress dialog without title and message
		ProgressDialog dialog = showSimpleWaitDialog(context);
		int i = 0;
		while(dialogsIdsMap.containsKey(i))
			i++;
		dialogsIdsMap.put(i, dialog);
		
		return i;
	}
	
	/**
	 * Method to show a simple dialog without title-text
	 * @param context The working context
	 * @return The ID corresponding to the progress dialog displayed
	 */
	public static int showSimpleWaitDialogWithId(Context context, DialogInterface.OnCancelListener onCancelListener){
		//Generate the progress dialog without title and message
		ProgressDialog dialog = showSimpleWaitDialog(context, onCancelListener);
		int i = 0;
		while(dialogsIdsMap.containsKey(i))
			i++;
		dialogsIdsMap.put(i, dialog);
		
		return i;
	}


	/**
	 * Method to close a wait dialog by its id
	 * @param id The id of the dialog to remove
	 */
	public static void closeAlertDialog(int id) {
		//If the dialog is not null and is showing we dismiss it
		ProgressDialog dialog = dialogsIdsMap.get(id);
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		// Removes the ID mapping and the dialog from dialogs.
		dialogs.remove(dialog);
		dialogsIdsMap.remove(id);
	}
	
	/**
	 * Method to close all the tracked wait dialogs
	 */
	public static void closeAllIdAlertDialog() {
		//If the dialog is not null and is showing we dismiss it
		for(AlertDialog dialog : dialogsIdsMap.values()) {
			if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
		}
		// A dialog present in both collections was already dismissed above. The isShowing check
		// skips it here.
		for(AlertDialog dialog : dialogs) {
			if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
		}
		// Both collections are emptied only after every dialog has been dismissed, so no tracked
		// dialog is left showing.
		dialogs.clear();
		dialogsIdsMap.clear();
	}
	
	/**
	 * Method that check if the content is an error from the internal message system
	 * @param content The content to check
	 * @return True if the content is an error type
	 */
	public static boolean isError(String content) {
		// The check uses contains, not startsWith, so the typed prefix may sit anywhere in the
		// string. Null is never a match.
		return content==null ? false : content.contains(IMS_ERROR_PREFIX);
	}

	public static boolean isWarning(String content) {
		return content==null ? false : content.contains(IMS_WARNING_PREFIX);
	}

	public static boolean isInformation(String content) {
		return content==null ? false : content.contains(IMS_INFORMATION_PREFIX);
	}

	public static boolean isQuestion(String content) {
		return content==null ? false : content.contains(IMS_QUESTION_PREFIX);
	}

	public static boolean isToast(String content) {
		return content==null ? false : content.contains(IMS_TOAST_PREFIX);
	}

	/**
	 * Shared static list of every wait dialog that has been shown. Entries leave only through the
	 * close methods.
	 */
	public static ArrayList<ProgressDialog> dialogs = new ArrayList<ProgressDialog>();

}
