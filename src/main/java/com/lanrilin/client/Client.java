/*
 * Builds the URLs and bodies for the app's account, plan, log and training calls against
 * API_ENDPOINT, and hands each one to the get, post, put and delete helpers inherited from
 * BaseClient along with the caller's RequestRunnable. Each endpoint method first calls
 * showProgress with string resources, then builds a path from segments with buildUrl, then sends
 * the request. The constructor prepares the shared httpParams timeouts and a header map that every
 * request from this instance can reuse. The credentials field can be replaced at any time through
 * setCredentials or cleared by logout.
 */
package com.lanrilin.client;

import android.app.Activity;

import com.lanrilin.lanrilin.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

// API Client
// This is where we store all of the endpoints for this API, the actual requests live in BaseClient
public class Client extends BaseClient {

	// Constants
	public static final String API_ENDPOINT = System.getProperty("lanrilin.api_endpoint", "https://api.runplanner.example");
	/**
	 * An empty JSON object, so a reader of this value can still parse it as JSON.
	 */
	public static final String DEFAULT_RETURN = "{}";
	/**
	 * 408 is the HTTP Request Timeout status.
	 */
	public static final int DEFAULT_STATUS_CODE = 408;
	
	public static final String TAG = "lanrilin - Client";
	
	
	// Constructors/etc.
	public static final int TIMEOUT_MILLISEC = 20000;
	
	
	/**
	 * RacesClient overrides this with its own base, so each subclass keeps its own host while
	 * sharing the request code.
	 */
	protected String getEndpoint() {
		return API_ENDPOINT;
	}
	
	public Client (Activity ctx, RequestCredentials credentials) {
		this.ctx = ctx;
		this.credentials = credentials;
		
		// Both the connect timeout and the socket read timeout are TIMEOUT_MILLISEC, so a stalled
		// call waits at most 20 seconds in each phase.
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
		
		// Add some headers (for the endpoint to identify as Android)
		headers = new HashMap<String, String>();
		// The same api_version and client_type pair also appears in the request bodies of login,
		// facebookLogin, postAcceptTerms and postResetPassword.
		headers.put("Lanrilin-Client-Parameters", "api_version=2; client_type=android");
	}

	/**
	 * Credentials start as null here until setCredentials is called, typically after a successful
	 * login.
	 */
	public Client (Activity ctx) {
		this(ctx, null);
	}
	
	// Set the RequestCredentials object
	public void setCredentials (RequestCredentials credentials) {
		this.credentials = credentials;
	}

	
	// Auth methods

	public void login(String email, String password, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_login), ctx.getString(R.string.progress_msg_login));
		
		try {
			// Email and password are URL-encoded so that characters such as '@', '/' or spaces
			// stay inside a single path segment. For example, "a b@c" becomes "a+b%40c".
			String url = buildUrl(new String[]{"auth", "login", URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(password, "UTF-8")});
			
			// postJSON receives the raw body string as written here.
			postJSON(url, "{api_version: \"2\", client_type:\"android\"}", cb);
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void logout() {
		// The callback does nothing, so the server's answer is ignored.
		post(buildUrl(new String[]{"auth","logout"}), new RequestRunnable() { public void run() {} });
		// This just needs to get fired-off; we don't actually care about the results.
		
		// Invalidate, just in case.
		credentials = null;
	}

	public void facebookLogin(String userid, String token, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_fb), ctx.getString(R.string.progress_msg_fb));
		
		try {
			// Both values are encoded for the same reason as in login, so a token containing '/'
			// cannot add extra path segments.
			String url = buildUrl(new String[]{"auth","facebook",URLEncoder.encode(userid, "UTF-8"),URLEncoder.encode(token, "UTF-8")});

			postJSON(url, "{api_version: \"2\", client_type:\"android\"}", cb);
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	// Resource methods
	
	public void register(RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_register), ctx.getString(R.string.progress_msg_register));
		
		String url = buildUrl(new String[]{"users"});
		
		JSONObject jsonData = new JSONObject();
		// Every entry of the request's parameter map is copied into a JSON object. A key that put
		// rejects is printed and skipped, and the remaining keys are still sent.
		for (String k: data.getParams().keySet()) {
			try {
				jsonData.put(k, data.getParams().get(k));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The body is the serialized JSON object, so an empty parameter map posts "{}".
		postJSON(url, jsonData.toString(), cb);
	}
	
	public void getUser(String id, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",id});
		
		get(url, cb);
	}
		
	
	public void addLogDay(String uid, RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",uid,"log"});
		postJSON(url, data.getJSON(), cb);
	}
	
	public void addLogEntry(String uid, com.lanrilin.model.Date date, RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		// The day is identified by the millisecond value of the date after adjustToUTC(), written
		// as a decimal string. For example, a getTime() of 1000 gives the segment "1000". The same
		// conversion is used in putLogEntry, deleteLogEntry and deleteLogDay, so all of these
		// address the same day.
		String url = buildUrl(new String[]{"users",uid,"log",(""+(date.adjustToUTC().date.getTime())),"entry"});
		postJSON(url, data.getJSON(), cb);
	}
	
	public void putLogEntry(String uid, com.lanrilin.model.Date date, int entry, RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		// The entry index becomes the last path segment, for example entry 3 gives ".../entry/3".
		String url = buildUrl(new String[]{"users",uid,"log",(""+(date.adjustToUTC().date.getTime())),"entry",(""+entry)});
		
		putJSON(url, data.getJSON(), cb);
	}
	
	public void deleteLogEntry(String uid, com.lanrilin.model.Date date, int entry, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",uid,"log",(""+(date.adjustToUTC().date.getTime())),"entry",(""+entry)});
		delete(url, cb);
	}

	public void deleteLogDay(String uid, com.lanrilin.model.Date date, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		// This omits the "entry" segments, so the whole day's log is addressed rather than a
		// single entry.
		String url = buildUrl(new String[]{"users",uid,"log",(""+(date.adjustToUTC().date.getTime()))});
		delete(url, cb);
	}

	public void postPlan(String userid, RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",userid,"plan"});
		postJSON(url, data.getJSON(), cb);
	}

	public void postBio(String uid, RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_save), ctx.getString(R.string.progress_msg_save));
		
		String url = buildUrl(new String[]{"users",uid,"bio"});
		postJSON(url, data.getJSON(), cb);
	}
	
	public void postRequestNewPassword(String email, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"auth","request_new_pass"});
		
		JSONObject data = new JSONObject();
		try {
			// Unlike login, the email goes in the JSON body rather than in the URL.
			data.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		postJSON(url, data.toString(), cb);
	}
	
	public void postResetPassword(String email, String pass, String code, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"auth","reset_pass"});
		
		JSONObject data = new JSONObject();
		try {
			data.put("email", email);
			data.put("new_password", pass);
			data.put("reset_code", code);
			// The version and client type are sent as JSON fields here instead of the literal body
			// string used by login.
			data.put("api_version", "2");
			data.put("client_type", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		postJSON(url, data.toString(), cb);
	}
	
	public void postAcceptTerms(String uid, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_save), ctx.getString(R.string.progress_msg_save));
		
		String url = buildUrl(new String[]{"users",uid,"accept_terms"});
		postJSON(url, "{api_version: \"2\", client_type:\"android\"}", cb);
	}
	
	public void getPlan(String uid, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",uid,"plan"});

		get(url, cb);
	}

	public void getLog(String uid, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",uid,"log"});

		get(url, cb);
	}

	public void getPace(String uid, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",uid,"pace"});
		
		get(url, cb);
	}

	
	public void getTrainingPreference(String uid, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",uid,"training_preference"});
		
		get(url, cb);
	}
	
	// putWeekDays() can handle an entire plan or a single week.
	public void putWeekDays(String uid, RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_save), ctx.getString(R.string.progress_msg_save));
		
		// With no week segment the PUT targets the whole plan.
		String url = buildUrl(new String[]{"users",uid,"plan"});
		
		putJSON(url, data.getJSON(), cb);
	}
	
	// putWeekDays() can handle an entire plan or a single week.
	public void putWeekDays(String uid, String week, RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_save), ctx.getString(R.string.progress_msg_save));
		
		// The week string is appended as-is, without URL-encoding, so it must already be a valid
		// path segment.
		String url = buildUrl(new String[]{"users",uid,"plan",week});
		
		putJSON(url, data.getJSON(), cb);
	}

	public void postCandidates(String uid, RequestData data, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",uid,"plan","candidates"});
		
		postJSON(url, data.getJSON(), cb);
	}
	
	public void putCandidates(String uid, int id, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_save), ctx.getString(R.string.progress_msg_save));
		
		// The candidate id is converted to a string and used as a path segment. The request is
		// sent with put() and carries no body.
		String url = buildUrl(new String[]{"users",uid,"plan","candidate",(""+id)});
		
		put(url, cb);
	}
	

	public void deletePlan(String uid, final RequestRunnable cb) {
		showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));
		
		String url = buildUrl(new String[]{"users",uid,"plan"});

		// This uses the same ".../plan" path as getPlan and postPlan. The HTTP method alone
		// decides the action.
		delete(url, cb);
	}


}
