/*
 * Shows the current viewer settings in two radio groups and two number fields, and on OK builds a
 * new ViewerSettings from them. The settings object passed in is only read: it fills the form and
 * is the fallback for fields that do not parse. The new object goes to the listener before the
 * dialog closes. Cancel only closes the dialog.
 */
package com.jallania.reader.view.ebook.bookviewer;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.jallania.reader.R;
import com.jallania.reader.view.ebook.bookviewer.model.ViewerSettings;

/**
 * The reader's settings dialog: synthetic spread, scroll mode, font size and column gap, shown
 * with the current settings. OK hands the new settings to the listener; cancel leaves them.
 */
public class ViewerSettingsDialog extends DialogFragment {

	/**
	 * Receives the settings chosen in the dialog.
	 */
	public interface OnViewerSettingsChange {
		void onViewerSettingsChange(ViewerSettings viewerSettings);
	}

	private final OnViewerSettingsChange mListener;
	private final ViewerSettings mOriginalSettings;

	public ViewerSettingsDialog(OnViewerSettingsChange listener, ViewerSettings originalSettings) {
		mListener = listener;
		mOriginalSettings = originalSettings;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_viewer_settings, container, false);

		final RadioGroup spreadGroup = (RadioGroup) view.findViewById(R.id.spreadSettings);
		// Modes other than SINGLE and DOUBLE, AUTO among them, check the auto button; the OK
		// handler maps the buttons back the same way.
		switch (mOriginalSettings.getSyntheticSpreadMode()) {
			case SINGLE:
				spreadGroup.check(R.id.spreadSingle);
				break;
			case DOUBLE:
				spreadGroup.check(R.id.spreadDouble);
				break;
			default:
				spreadGroup.check(R.id.spreadAuto);
				break;
		}

		final RadioGroup scrollGroup = (RadioGroup) view.findViewById(R.id.scrollSettings);
		switch (mOriginalSettings.getScrollMode()) {
			case DOCUMENT:
				scrollGroup.check(R.id.scrollDocument);
				break;
			case CONTINUOUS:
				scrollGroup.check(R.id.scrollContinuous);
				break;
			default:
				scrollGroup.check(R.id.scrollAuto);
				break;
		}

		final EditText fontSizeText = (EditText) view.findViewById(R.id.fontSize);
		fontSizeText.setText(String.valueOf(mOriginalSettings.getFontSize()));

		final EditText columnGapText = (EditText) view.findViewById(R.id.columnGap);
		columnGapText.setText(String.valueOf(mOriginalSettings.getColumnGap()));

		Button okButton = (Button) view.findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewerSettings.SyntheticSpreadMode spreadMode;
				// With no button checked the id is -1, which falls to AUTO like the auto button
				// does.
				switch (spreadGroup.getCheckedRadioButtonId()) {
					case R.id.spreadSingle:
						spreadMode = ViewerSettings.SyntheticSpreadMode.SINGLE;
						break;
					case R.id.spreadDouble:
						spreadMode = ViewerSettings.SyntheticSpreadMode.DOUBLE;
						break;
					default:
						spreadMode = ViewerSettings.SyntheticSpreadMode.AUTO;
						break;
				}

				ViewerSettings.ScrollMode scrollMode;
				switch (scrollGroup.getCheckedRadioButtonId()) {
					case R.id.scrollDocument:
						scrollMode = ViewerSettings.ScrollMode.DOCUMENT;
						break;
					case R.id.scrollContinuous:
						scrollMode = ViewerSettings.ScrollMode.CONTINUOUS;
						break;
					default:
						scrollMode = ViewerSettings.ScrollMode.AUTO;
						break;
				}

				// Example: a font size field holding " 18 " gives 18, while an empty field or
				// "abc" keeps the current size.
				int fontSize = parseInt(fontSizeText, mOriginalSettings.getFontSize());
				int columnGap = parseInt(columnGapText, mOriginalSettings.getColumnGap());

				// A fresh ViewerSettings is built, so the original handed in stays as it was.
				mListener.onViewerSettingsChange(new ViewerSettings(spreadMode, scrollMode, fontSize, columnGap));
				dismiss();
			}
		});

		Button cancelButton = (Button) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing without calling the listener leaves the reader's settings untouched.
				dismiss();
			}
		});

		return view;
	}

	/**
	 * @return the number typed, or the current value when the field holds none
	 */
	private static int parseInt(EditText text, int currentValue) {
		try {
			// Values beyond int range, such as 3000000000, also throw NumberFormatException and so
			// keep the current value; negative numbers parse and are passed on.
			return Integer.parseInt(text.getText().toString().trim());
		} catch (NumberFormatException e) {
			return currentValue;
		}
	}
}
