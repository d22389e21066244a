package com.lanrilin.client;

import android.util.Log;

import com.lanrilin.model.Candidates;
import com.lanrilin.model.Plan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON data formatter for comm with LanriLinAPI/APIPlan
 * @private
 */
public class APIPlan {
	private static final String TAG = "lanrilin - APIPlan";

	private static final String API_PLAN = "plan_user";
    
    /**
     * Convert API response JSON to Plan
     * @param json {@link String}   JSON response from API
     * @return Filled Plan object
     * @private
     */
    public static Plan fromGetPlan(String json) {
        // Falls back to this empty Plan when the body does not parse or lacks "plan_user".
        Plan plan = new Plan();
        try {
            JSONObject JSONObj = new JSONObject(json);
            plan = Plan.fromStorage(JSONObj.getString(API_PLAN), Plan.class);
        } catch (JSONException e) {
        	Log.i(TAG, "fromGetPlan: "+json);
            e.printStackTrace();
        }
        return plan;
    }
    
    /**
     * Convert API response JSON to Candidates
     * @param json {@link String}   JSON response from API
     * @return Filled Candidates object
     * @private
     */
    public static Candidates fromCandidates(String json) {
        // Falls back to this empty Candidates when "plan_candidates" is missing or is not an
        // object.
        Candidates candidates = new Candidates();
        try {
            // The nested object is turned back into text because fromStorage takes a string.
            JSONObject JSONObj = new JSONObject(json).getJSONObject("plan_candidates");
            candidates = Candidates.fromStorage(JSONObj.toString(), Candidates.class);
        } catch (JSONException e) {
        	Log.i(TAG, "fromCandidates: "+json);
            e.printStackTrace();
        }
        return candidates;
    }
}
