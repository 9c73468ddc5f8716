/*
 * Lists each ImportInfo passed in the launching intent as a row showing its title, its path and a
 * tappable image, and starts a download service for a book when its image is tapped. onCreate
 * reads the intent extras, builds one horizontal row per ImportInfo and records each row in
 * bookIdToLineView under the item's id. The click handler checks connectivity and the mobile-data
 * preference before it calls downloadBook. downloadBook looks up that same map to hide the row, so
 * a row must be registered before its image can be tapped.
 */
package com.jallania.reader.view.importbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallania.reader.R;
import com.jallania.reader.bookutils.importation.ImportInfo;
import com.jallania.reader.service.BookDownloadServiceExternal;
import com.jallania.reader.util.android.SystemServiceUtils;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.ims.IMSQuestionInterface;

import java.util.HashMap;

public class URLImportation extends Activity {

	private Context context;
	/**
	 * Maps each ImportInfo id to its row so downloadBook can hide it; a duplicate id overwrites
	 * the earlier entry, so only the last row built for that id is hidden.
	 */
	private HashMap<String, LinearLayout> bookIdToLineView = new HashMap<String, LinearLayout>();
	/**
	 * Container from the layout that receives every row; it is assigned in onCreate before the
	 * loop adds rows to it.
	 */
	private LinearLayout epubList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_urlimportation);

		context = this;
		epubList = (LinearLayout) findViewById(R.id.epublist);

		// Wait dialog that covers row building; it is paired with the closeAllIdAlertDialog call
		// after the loop.
		IMSManager.showWaitDialog(this);

		Intent intent = getIntent();
		// The caller must supply "extra_import_info", because the for-each below walks this array
		// without a null check.
		Parcelable[] parcelableArrayExtra = intent.getParcelableArrayExtra("extra_import_info");
		String extraProvider = intent.getStringExtra("extra_provider");

		// Only a non-empty provider replaces the label text; otherwise the text from the layout
		// stays.
		if (extraProvider != null && !extraProvider.equals("")) {
			TextView providerLabel = (TextView) findViewById(R.id.providerEpubList);
			providerLabel.setText(extraProvider);
		}

		for (Parcelable parcelable : parcelableArrayExtra) {
			// Entries of any other Parcelable type are skipped and produce no row.
			if (parcelable instanceof ImportInfo) {
				final ImportInfo importInfo = (ImportInfo) parcelable;
				LinearLayout linearLayout = new LinearLayout(context);

				bookIdToLineView.put(importInfo.getId(), linearLayout);
				linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setPadding(5, 5, 5, 5);

				// The weight sum of 5 splits the row: the text column takes weight 4 (four fifths)
				// and the image takes weight 1 (one fifth). Both use a width of 0, so the weights
				// alone decide the widths.
				linearLayout.setWeightSum(5);

				LinearLayout linearLayoutV = new LinearLayout(context);
				linearLayoutV.setOrientation(LinearLayout.VERTICAL);

				TextView textView = new TextView(context);
				textView.setPadding(5, 5, 5, 5);
				textView.setTextColor(getResources().getColor(R.color.black));
				textView.setText(importInfo.getTitle());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
				textView.setGravity(Gravity.START | Gravity.TOP);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				linearLayoutV.addView(textView, layoutParams);

				TextView textViewPath = new TextView(context);
				textViewPath.setText(importInfo.getPath());
				textViewPath.setTextColor(getResources().getColor(R.color.jallania_blue));

				textViewPath.setPadding(5, 5, 5, 5);
				textViewPath.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				textViewPath.setGravity(Gravity.END | Gravity.BOTTOM);
				LinearLayout.LayoutParams layoutParamsPath = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				linearLayoutV.addView(textViewPath, layoutParamsPath);

				LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4);
				linearLayout.addView(linearLayoutV, layoutParamsText);

				ImageView download = new ImageView(context);
				download.setTag(importInfo.getPath());
				download.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Preferences and connectivity are read again on each tap, so a change to
						// either takes effect on the next tap.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SystemServiceUtils systemServiceUtils =  new SystemServiceUtils(context);
						boolean allowMobileUse = prefs.getBoolean("jallania_use_mobile_data", false);
						boolean wifiConnected = systemServiceUtils.isWifiConnected();
						boolean deviceConnected = systemServiceUtils.isDeviceConnectedToInternet();
						// Decision order: with no internet, show a warning. With Wi-Fi, download
						// at once. With internet but no Wi-Fi, warn if "jallania_use_mobile_data"
						// is off (its default is false); otherwise ask, and download only on a
						// positive answer. For example, Wi-Fi off, mobile data up and the
						// preference true leads to the question.
						if (!deviceConnected){
							IMSManager.showWarningMessage(context, "internal_message_system:warning:ims.warning.internet_required");
						}else{
							if (!wifiConnected){
								if (!allowMobileUse){
									IMSManager.showWarningMessage(context, "internal_message_system:warning:ims.warning.no_mobile_data");
								}else{
									IMSQuestionInterface imsQuestionInterface = new IMSQuestionInterface() {
										
										@Override
										public void positiveResponse() {
											downloadBook(importInfo);
										}
										
										// Declining does nothing, so the row stays visible and can
										// be tapped again.
										@Override
										public void negativeResponse() {
											
										}
									};
									IMSManager.showQuestionMessage(context, "internal_message_system:question:ims.question.download_mobile_data", "internal_message_system:question:ims.question.download_mobile_data.title",imsQuestionInterface);
								}
							}else{
								downloadBook(importInfo);
							}
							
						}
						
					}
				});
				download.setContentDescription(getResources().getString(R.string.open));
				download.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				download.setImageResource(R.drawable.read);

				LinearLayout.LayoutParams layoutParamsDownload = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				linearLayout.addView(download, layoutParamsDownload);

				LinearLayout.LayoutParams layoutParamsFinal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// The 2-pixel bottom margin leaves a gap between consecutive rows.
				layoutParamsFinal.bottomMargin = 2;
				epubList.addView(linearLayout, layoutParamsFinal);

			}
		}
		IMSManager.closeAllIdAlertDialog();

	}

	/**
	 * Shows the start toast and hides the book's row so it cannot be tapped again on this screen.
	 * It then passes the ImportInfo to BookDownloadServiceExternal under the "importInfo" extra.
	 * The map lookup finds the row because each row is stored under its id before its listener
	 * exists.
	 */
	private void downloadBook(ImportInfo importInfo) {
		
		// DOWNLOAD BOOK

		IMSManager.showToastMessage(this, "internal_message_system:toast:ims.toast.book_start_download");

		bookIdToLineView.get(importInfo.getId()).setVisibility(View.GONE);

		Intent intent = new Intent(this, BookDownloadServiceExternal.class);
		intent.putExtra("importInfo", importInfo);
		// The service is started rather than bound, so its lifetime does not depend on this
		// activity.
		this.startService(intent);

	}

}
