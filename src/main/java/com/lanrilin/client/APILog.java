package com.lanrilin.client;

import android.util.Log;

import com.lanrilin.model.Logs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON data formatter for comm with LanriLinAPI/APILog
 * @private
 */
public class APILog {
	private static final String TAG = "lanrilin - APILog";

	private static final String API_LOG = "log";
    
    /**
     * Convert API response JSON to Logs
     * @param json {@link String}   JSON response from API
     * @return Filled Logs object
     * @private
     */
    public static Logs fromGetLog(String json) {
        // If the body is not JSON or has no "log" key, this empty Logs is returned.
        Logs logs = new Logs();
        try {
            JSONObject JSONObj = new JSONObject(json);
            // The text of the "log" field is handed to Logs.fromStorage to be parsed again.
            logs = Logs.fromStorage(JSONObj.getString(API_LOG), Logs.class);
        } catch (JSONException e) {
        	Log.i(TAG, "fromGetLog: "+json);
            e.printStackTrace();
        }
        return logs;
    }
}
