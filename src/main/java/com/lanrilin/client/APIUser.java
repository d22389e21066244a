/*
 * Maps the API's JSON responses onto User objects: fromLogin builds a new User from the login
 * credentials, and fromGetUser fills email, bio and state flags into an existing User. JSON errors
 * are logged and swallowed, so callers still get a User back, possibly holding only the fields set
 * before the failure.
 */
package com.lanrilin.client;

import android.util.Log;

import com.lanrilin.model.User;
import com.lanrilin.model.UserBio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON data formatter for comm with LanriLinAPI/APIUser
 * @private
 */
public class APIUser {
	private static final String TAG = "lanrilin - APIUser";

	/**
	 * Keys of the login response; token and secret appear under both credential objects.
	 */
	private static final String API_AUTHORIZATION = "authorization";
    private static final String API_TOKEN_CREDENTIALS = "oauth_credentials_token";
    private static final String API_CLIENT_CREDENTIALS = "oauth_credentials_client";
    private static final String API_TOKEN = "token";
    private static final String API_SECRET = "secret";
    
    /**
     * Convert API response JSON to User
     * @param json {@link String}   JSON response from API
     * @return Filled User object
     * @private
     */
    public static User fromLogin(String json) {
        // Fields are assigned in order, so a parse failure leaves the earlier ones set and the
        // later ones at their defaults.
        User user = new User();
        try {
            JSONObject JSONObj = new JSONObject(json);
            JSONObject JSONAuth = JSONObj.getJSONObject(API_AUTHORIZATION);
            JSONObject JSONTokenCredentials = JSONAuth.getJSONObject(API_TOKEN_CREDENTIALS);
            user.authSecret = (String)JSONTokenCredentials.get(API_SECRET);
            user.authToken = (String)JSONTokenCredentials.get(API_TOKEN);
            // Client credentials sit at the top level of the response, beside authorization rather
            // than inside it.
            JSONObject JSONCC = (JSONObject)JSONObj.get(API_CLIENT_CREDENTIALS);
            user.clientSecret = (String)JSONCC.get(API_SECRET);
            user.clientToken = (String)JSONCC.get(API_TOKEN);
            // The id takes the same client token value as clientToken.
            user.id = (String)JSONCC.get(API_TOKEN);
            user.termsAccepted = JSONAuth.getBoolean("terms_accepted");
        } catch (JSONException e) {
            // the response carries auth secrets, so it is not logged
            Log.e(TAG, "fromLogin: could not parse login response");
            e.printStackTrace();
        }
        return user;
    }
    
    /**
     * Convert API response JSON to User
     * @param json {@link String}   JSON response from API
     * @return Filled User object
     * @private
     */
    public static User fromGetUser(User user, String json) {
        try {
            JSONObject JSONObj = new JSONObject(json).getJSONObject("user");
            user.email = JSONObj.getString("email");
            JSONObject JSONProfile = JSONObj.getJSONObject("profile");
            String firstName = JSONProfile.getString("name_first");
            String lastName = JSONProfile.getString("name_last");
            String nickName = JSONProfile.getString("name_nick");
            JSONObject JSONVitals = JSONProfile.getJSONObject("vitals");

            // Name fields are copied into the vitals object so a single UserBio parse picks up
            // names and vitals together.
            JSONVitals.put("name_first", (firstName != null ? firstName : ""));
            JSONVitals.put("name_last", (lastName != null ? lastName : ""));
            JSONVitals.put("name_nick", (nickName != null ? nickName : "")); 
            
            user.bio = UserBio.fromStorage(JSONVitals.toString(), UserBio.class);
            JSONObject JSONState = JSONObj.getJSONObject("state");
            user.hasSetBio = JSONState.getBoolean("has_set_bio");
            user.hasSetPlan = JSONState.getBoolean("has_set_plan");
        } catch (JSONException e) {
        	// Unlike fromLogin, the whole response is logged here.
        	Log.e(TAG, "fromGetUser: "+json);
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // fb_id is read in its own block, so when it is absent the JSONException is ignored and
        // fbId stays unchanged. The fields above are not affected, and this block still runs if
        // the first one failed.
        try {
            user.fbId = new JSONObject(json).getJSONObject("user").getString("fb_id");
        } catch (JSONException e) {
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // The passed-in user is changed in place and returned.
        return user;
    }
}
