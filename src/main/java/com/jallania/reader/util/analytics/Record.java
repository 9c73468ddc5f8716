/*
 * Captures one analytics event along with the device and language details present when it is
 * created, and converts it to and from the JSON text that AnalyticsManager stores and sends. The
 * constructor fills every field from the context, the default preferences and the device settings,
 * and callers then set the user, book, action value or IP through the setters. toJSON writes only
 * the fields that differ from their unset values, and getRecordfromJson reads those back while
 * taking the rest from the current device again. equals decides which stored records
 * AnalyticsManager.clearRecords removes after a send.
 */
package com.jallania.reader.util.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.jallania.reader.R;
import com.jallania.reader.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Record {
    /**
     * Action type codes, written as the numeric actionType key of the JSON; they are plain static
     * ints, so the constructor accepts any int.
     */
    public static int ACTION_LOGIN_SUCCESS = 1;
    public static int ACTION_LOGIN_FAIL = 2;
    public static int ACTION_LOGOUT = 3;
    public static int ACTION_OPEN_BOOK = 4;
    public static int ACTION_OPEN_PAGE = 5;
    public static int ACTION_FLEXICONTENT_BUTTON = 6;
    public static int ACTION_LINK_CLICK = 7;
    public static int ACTION_VIDEO_START = 8;
    public static int ACTION_VIDEO_ENDED = 9;
    public static int ACTION_AUDIO_START = 10;
    public static int ACTION_AUDIO_ENDED = 11;
    public static int ACTION_REDEMPTION_CODE_COMSUMPTION = 12;
    public static int ACTION_DAILY_ACCESS = 13;
    /**
     * Kept so getSystemInfo can read the version resource; it is never written to JSON or compared
     * in equals.
     */
    private Context context;
    private String datetime;
    private String ip;
    private String languageApp;
    private String languageDefault;
    /**
     * -1 in userId or bookId means unset and leaves that key out of toJSON.
     */
    private long userId;
    private long bookId;
    private String deviceId;
    private String systemInfo;
    private int sourceId = 4;
    private String actionValue;
    private int actionType;

    public Record(Context context, int actionType) {
        this.context = context;
        // Creation time in UTC with milliseconds and zone offset; getRecordfromJson replaces it
        // with the stored value.
        datetime = Utils.getDateUTC("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Null when no app language was chosen, in which case toJSON omits languageApp.
        languageApp = prefs.getString("jallania_language", null);
        Resources res = context.getResources();
        languageDefault = res.getConfiguration().locale.getLanguage();
        userId = -1;
        bookId = -1;
        deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Must run after context is assigned, because getSystemInfo reads the version string
        // through it.
        systemInfo = getSystemInfo();
        sourceId = 4;
        // "{}" is the empty marker: toJSON leaves actionValue out while it holds exactly that
        // text.
        actionValue = "{}";
        this.actionType = actionType;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLanguageApp() {
        return languageApp;
    }

    public void setLanguageApp(String languageApp) {
        this.languageApp = languageApp;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * Get json data from a record
     */
    public String toJSON() {
        // Built by concatenation, each optional key adding its own trailing comma so that
        // actionType, always last, closes the object without one; for example actionType 5 and
        // bookId 12 with no user, IP or app language gives keys datetime, languageDefault, bookId,
        // deviceId, systemInfo, sourceId 4 and actionType 5 in that order.
        String json = "{";

        json += "\"datetime\":\"" + datetime + "\",";
        if (ip != null) {
            json += "\"ip\":\"" + ip + "\",";
        }
        if (languageApp != null) {
            json += "\"languageApp\":\"" + languageApp + "\",";
        }
        if (languageDefault != null) {
            json += "\"languageDefault\":\"" + languageDefault + "\",";
        }
        if (userId != -1) {
            json += "\"userId\":" + userId + ",";
        }
        if (bookId != -1) {
            json += "\"bookId\":" + bookId + ",";
        }
        json += "\"deviceId\":\"" + deviceId + "\",";
        // systemInfo and actionValue are inserted unquoted, so they must already hold JSON object
        // text.
        if (systemInfo != null && !systemInfo.equals("{}")) {
            json += "\"systemInfo\":" + systemInfo + ",";
        }
        json += "\"sourceId\":" + sourceId + ",";
        if (actionValue != null && !actionValue.equals("{}")) {
            json += "\"actionValue\":" + actionValue + ",";
        }
        json += "\"actionType\":" + actionType;

        json += "}";

        return json;
    }

    /**
     * Build a record from its json data
     *
     * @param context
     * @param json
     * @throws org.json.JSONException
     */
    public static Record getRecordfromJson(Context context, String json) throws JSONException {
        JSONObject recordJSON = new JSONObject(json);

        // datetime and actionType are required: getString and getInt throw JSONException when they
        // are absent, which AnalyticsManager.getSavedRecords catches, keeping only the records
        // read before it.
        String datetime = recordJSON.getString("datetime");
        String ip = null;
        if (recordJSON.has("ip")) {
            ip = recordJSON.getString("ip");
        }
        String languageApp = null;
        if (recordJSON.has("languageApp")) {
            languageApp = recordJSON.getString("languageApp");
        }

        // Absent ids stay -1, the same unset value the constructor uses, so a round trip keeps
        // them omitted.
        int userId = -1;
        if (recordJSON.has("userId")) {
            userId = recordJSON.getInt("userId");
        }

        int bookId = -1;
        if (recordJSON.has("bookId")) {
            bookId = recordJSON.getInt("bookId");
        }

        String actionValue = "{}";
        if (recordJSON.has("actionValue")) {
            // actionValue must be a JSON object here, and it is turned back into text through
            // JSONObject.toString.
            actionValue = recordJSON.getJSONObject("actionValue").toString();
        }

        int actionType = recordJSON.getInt("actionType");

        // The constructor takes languageDefault, deviceId, systemInfo and sourceId from the
        // current device rather than the JSON, and the setters below then replace the stored
        // fields.
        Record record = new Record(context, actionType);
        record.setActionType(actionType);
        record.setActionValue(actionValue);
        record.setBookId(bookId);
        record.setUserId(userId);
        record.setDatetime(datetime);
        record.setIp(ip);
        record.setLanguageApp(languageApp);

        return record;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object instanceof Record) {
            Record compare = ((Record) object);
            sameSame = (datetime.equals(compare.datetime) &&
                    deviceId.equals(compare.deviceId) &&
                    userId == compare.userId &&
                    bookId == compare.bookId &&
                    sourceId == compare.sourceId &&
                    actionType == compare.actionType &&
                    (ip == null || compare.ip == null || ip.equals(compare.ip)) &&
                    ((ip != null || compare.ip == null) &&
                            (ip == null || compare.ip != null)) &&
                    (languageApp == null || compare.languageApp == null || languageApp.equals(compare.languageApp)) &&
                    ((languageApp != null || compare.languageApp == null) &&
                            (languageApp == null || compare.languageApp != null)) &&
                    (languageDefault == null || compare.languageDefault == null || languageDefault.equals(compare.languageDefault)) &&
                    ((languageDefault != null || compare.languageDefault == null) &&
                            (languageDefault == null || compare.languageDefault != null)) &&
                    (systemInfo == null || compare.systemInfo == null || systemInfo.equals(compare.systemInfo)) &&
                    ((systemInfo != null || compare.systemInfo == null) &&
                            (systemInfo == null || compare.systemInfo != null)) &&
                    (actionValue == null || compare.actionValue == null || actionValue.equals(compare.actionValue)) &&
                    ((actionValue != null || compare.actionValue == null) &&
                            (actionValue == null || compare.actionValue != null)));
        }
        return sameSame;
    }

    /**
     * Get infos about the device
     */
    private String getSystemInfo() {
        // Produces an object with androidVersion as the SDK level in quotes and appVersion as the
        // version resource text followed by one space.
        String androidVersion = Build.VERSION.SDK_INT + "";
        String appVersion = context.getResources().getString(R.string.version) +
                " ";
        String json = "{";
        json += "\"androidVersion\":\"" + androidVersion + "\"";
        json += ",\"appVersion\":\"" + appVersion + "\"";
        json += "}";
        return json;
    }

}
