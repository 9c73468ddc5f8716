package com.jallania.reader.util.android;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jallania.reader.R;
import com.jallania.reader.util.logs.PubliLog;

public class RessourcesManager {

    /**
     * Find and return a translation text in the App with its name
     *
     * @param context
     * @param key     (Key have to match the name of the XML node)
     * @return a String with the translation
     */
    public static String getStringFromName(Context context, String key) {
        String value = "";
        // getIdentifier returns 0 when no string has this name. getString(0) then throws
        // NotFoundException, and the method returns "".
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());

        try {
            value = context.getResources().getString(id);
        } catch (Resources.NotFoundException e) {
            // The "" prefix keeps a null exception message from reaching the logger.
            PubliLog.e("jallaniaReader", "" + e.getMessage(), e, true);
        }

        return value;
    }

    /**
     * Shake a view like a warning
     *
     * @param context
     * @param view
     * @return the animation created
     */
    public static Animation shakeView(Context context, View view) {
        // The animation is returned so the caller can add a listener or cancel it.
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        view.startAnimation(shake);
        return shake;
    }
}
