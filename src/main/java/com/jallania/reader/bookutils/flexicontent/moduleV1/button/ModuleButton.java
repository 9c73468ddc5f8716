/*
 * Holds a button's label, optional Base64 image and Action, and builds a new Android Button from
 * them on each getView call. The Action is only stored and exposed through getAction and
 * setAction. getView never reads it, so whatever handles clicks has to fetch it separately.
 */
package com.jallania.reader.bookutils.flexicontent.moduleV1.button;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jallania.reader.R;
import com.jallania.reader.bookutils.flexicontent.moduleV1.Action;
import com.jallania.reader.bookutils.flexicontent.moduleV1.Module;

/**
 * Class describing the Button module
 */
public class ModuleButton extends Module
{
	private Context context;
	private String text;
	private String image;
	private Action action;

	/**
	 * Constructor with parameters
	 * 
	 * @param context
	 * @param text
	 * @param image
	 * @param action
	 * @param id
	 */
	public ModuleButton(final Context context, final String text, final String image, final Action action, final int id)
	{
		super(1, id);
		this.context = context;
		this.text = text;
		this.image = image;
		this.action = action;
	}

	@Override
	public View getView()
	{
		final Button button = new Button(context);
		if (image != null)
		{
			// Keeps only what follows the first comma, so "data:image/png;base64,AAAA" becomes
			// "AAAA"; with no comma, indexOf gives -1 and the whole string is decoded.
			final String imageDataBytes = image.substring(image.indexOf(",") + 1);
			final byte[] imageByte = Base64.decode(imageDataBytes, Base64.DEFAULT);
			final Bitmap bmp = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
			final BitmapDrawable bmpdrawable = new BitmapDrawable(null, bmp);
			// Places the decoded bitmap above the button text at its own size.
			button.setCompoundDrawablesWithIntrinsicBounds(null, bmpdrawable, null, null);
		}
		if (text != null)
		{
			button.setText(text);
		}
		button.setBackgroundResource(R.drawable.grey_button);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The margins are left, top, right and bottom, in pixels.
		params.setMargins(5, 7, 7, 5);
		button.setLayoutParams(params);
		return button;
	}

	/**
	 * @return the action
	 */
	public Action getAction()
	{
		return action;
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(final Action action)
	{
		this.action = action;
	}
}
