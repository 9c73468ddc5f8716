package com.jallania.reader.util.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.webservice.ServicesConnector;
import com.jallania.reader.webservice.ServicesModel;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytic manager is used to cache the analytics before send it to the server
 */
public class AnalyticsManager {
    /**
     * Key under which the pending records are stored, as one JSON string, in the "JallaniaReader"
     * preferences.
     */
    private static String NAME_SAVE = "array_records";
    private static AnalyticsManager analyticsManager;
    ArrayList<ArrayList<Record>> recordsMultipleArray;
    /**
     * True while no upload is running. The compareAndSet in sendRecords lets only one upload
     * thread run at a time. The thread sets it back to true after every attempt, whether or not it
     * succeeded.
     */
    private static AtomicBoolean NOTSENDING = new AtomicBoolean(true);

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        if (analyticsManager == null) {
            analyticsManager = new AnalyticsManager();
            NOTSENDING.set(true);
        }
        return analyticsManager;
    }

    /**
     * Save a new record and send the saved records to the server
     *
     * @param record
     * @param context
     */
    public synchronized void addRecord(Record record, Context context) {
        // The record is written to storage before any send is tried. If the upload fails, the
        // record stays stored and goes out with the next addRecord call.
        ArrayList<Record> records = getSavedRecords(context);
        records.add(record);
        saveRecords(records, context);

        // After the add the list holds at least one record, so every call tries a send.
        if (records.size() >= 1) {
            sendRecords(records, context);
        }
    }

    /**
     * Send records to the servers
     *
     * @param records
     * @param context
     */
    public synchronized void sendRecords(final ArrayList<Record> records, final Context context) {
        // If an upload is already running, this call returns at once and these records stay stored
        // for a later send.
        if (NOTSENDING.compareAndSet(true, false)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //We build the json data of the records
                    String data = getJSONFromArrayRecords(records);

                    //We create the service model
                    String[] parameters = {"data"};
                    String[] parametersValue = {data};
                    ServicesModel analyticsService = new ServicesModel("analytics", "records", parameters, parametersValue);
                    ServicesConnector servicesConnector = new ServicesConnector(analyticsService, context);
                    // Only a response containing "status":"OK" removes the sent records. Any other
                    // response keeps the records for the next attempt.
                    if (servicesConnector.getResponse(true).contains("\"status\":\"OK\"")) {
                        clearRecords(records, context);
                    }

                    NOTSENDING.set(true);
                }
            }).start();
        }
    }

    /**
     * Clear old saved records
     *
     * @param context
     */
    public void clearRecords(Context context) {
        SharedPreferences settings = context.getSharedPreferences("JallaniaReader", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        //We save an empty value
        editor.putString(NAME_SAVE, "");
        editor.commit();
    }

    /**
     * Removes the stored records that match by Record.equals and keeps the rest. Synchronized with
     * addRecord, so a record added during the removal is not lost.
     */
    public synchronized void clearRecords(ArrayList<Record> records, Context context) {
        ArrayList<Record> savedRecords = getSavedRecords(context);
        savedRecords.removeAll(records);
        saveRecords(savedRecords, context);
    }

    /**
     * Get saved records from android storage
     *
     * @param context
     */
    private synchronized ArrayList<Record> getSavedRecords(Context context) {
        SharedPreferences settings = context.getSharedPreferences("JallaniaReader", context.MODE_PRIVATE);
        String jsonSave = settings.getString(NAME_SAVE, "");
        ArrayList<Record> records = new ArrayList();
        // An empty string means nothing is stored. clearRecords writes "" for this reason.
        if (jsonSave != null && !jsonSave.equals("")) {
            try {
                JSONObject main = new JSONObject(jsonSave);
                JSONArray data = main.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject recordJSON = data.getJSONObject(i);
                    records.add(Record.getRecordfromJson(context, recordJSON.toString()));
                }
            } catch (JSONException e) {
                // On malformed JSON, the records parsed before the error are returned and the rest
                // are dropped. The next save overwrites the stored string.
                PubliLog.e("jallaniaReader", e.getMessage(), e);
            }

        }
        return records;
    }

    /**
     * Save the records to the storage space of the device
     *
     * @param records
     * @param context
     */
    private synchronized void saveRecords(ArrayList<Record> records, Context context) {
        SharedPreferences settings = context.getSharedPreferences("JallaniaReader", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        //We save the new array
        editor.putString(NAME_SAVE, getJSONFromArrayRecords(records));
        editor.commit();
    }


    /**
     * Get a json data from an array of records
     *
     * @param records
     */
    private String getJSONFromArrayRecords(ArrayList<Record> records) {
        // Example: two records give {"data":[r1,r2]}, and an empty list gives {"data":[]}.
        String data = "{\"data\":[";

        boolean first = true;
        for (Record record : records) {
            if (!first) {
                data += ",";
            } else {
                first = false;
            }
            data += record.toJSON();
        }

        data += "]}";
        return data;
    }
}
