package com.lanrilin.client;

import android.util.Log;

import com.lanrilin.model.TrainingPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON data formatter for comm with LanriLinAPI/APITrainingPreference
 * @private
 */
public class APITrainingPreference {
	private static final String TAG = "lanrilin - APITrainingPreference";

    
    /**
     * Convert API response JSON to TrainingPreference
     * @param json {@link String}   JSON response from API
     * @return Filled TrainingPreference object
     * @private
     */
    public static TrainingPreference fromGetTrainingPreference(String json) {
        TrainingPreference trainingPreference = new TrainingPreference();
        try {
            // Expects user.profile.training_preference as an array. A missing level anywhere in
            // this path leaves the default object.
            JSONObject JSONObj = new JSONObject(json).getJSONObject("user").getJSONObject("profile");
            JSONArray JSONTraining = JSONObj.getJSONArray("training_preference");
            // Only the first element is used. An empty array returns the default
            // TrainingPreference.
            if(JSONTraining.length() > 0){
            	Log.i(TAG, JSONTraining.get(0).toString());
            	trainingPreference = TrainingPreference.fromStorage(JSONTraining.get(0).toString(), TrainingPreference.class);
            }
           
        } catch (JSONException e) {
        	Log.i(TAG, "fromGetTrainingPreference: "+json);
            e.printStackTrace();
        }
        return trainingPreference;
    }
    
}
