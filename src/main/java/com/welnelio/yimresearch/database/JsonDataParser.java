/*
 * Reads a JSON asset once, in the constructor, and turns the array stored under its key into a
 * list of id/value pairs that subclasses expose through getData. The key does two jobs:
 * DBJsonMapping turns it into the asset path, and it names the array inside the file's top-level
 * object. Read and parse failures are printed and reported to Crashlytics instead of being thrown,
 * so the list can end up empty or partial.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataParser {
    private final String key;
    private final ArrayList<JsonKeyValue> jsonKeyValues = new ArrayList<>();
    private String dataFile = "";
    protected JSONObject data;
    protected Context context;

    /**
     * Loading happens in the constructor, so the context must be able to open assets whenever any
     * subclass is built.
     */
    JsonDataParser(Context context, String key) {
        this.context = context;
        this.key = key;
        this.dataFile = DBJsonMapping.getFilePath(key);
        this.loadData();
    }

    /**
     * Returns the internal list itself, so any change a caller makes shows up in every later
     * getData call.
     */
    public ArrayList<JsonKeyValue> getData() {
        return this.jsonKeyValues;
    }

    /**
     * Linear scan; when ids repeat, the entry loaded first wins, and an unknown id gives null.
     */
    public JsonKeyValue getData(int id) {
        for (int index = 0; index < this.jsonKeyValues.size(); index++) {
            JsonKeyValue keyValue = this.jsonKeyValues.get(index);

            if (id == keyValue.getId()) {
                return keyValue;
            }
        }

        return null;
    }

    private ArrayList<JsonKeyValue> loadData() {
        String json = null;
        try {
            AssetManager manager = this.context.getAssets();

            InputStream inputStream = manager.open(this.dataFile);
            // available() is taken as the whole file size, and a single read fills the buffer.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (jsonObject == null) return this.jsonKeyValues;

        // optJSONArray returns null instead of throwing when the key is missing or does not hold
        // an array.
        JSONArray array = jsonObject.optJSONArray(this.key);

        for (int index = 0; index < array.length(); index++) {
            // One bad entry, such as one without an integer "id" or without a "value", is logged
            // and skipped, and the remaining entries still load.
            try {
                JSONObject object = array.getJSONObject(index);

                JsonKeyValue keyValue = new JsonKeyValue();
                keyValue.setId(object.getInt("id"));
                keyValue.setValue(object.getString("value"));

                this.jsonKeyValues.add(keyValue);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return this.jsonKeyValues;
    }
}
