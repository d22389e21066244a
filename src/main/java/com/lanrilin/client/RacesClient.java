/*
 * Queries a race-listing SOAP web service. getRaces turns a RaceFilters object and a page number
 * into a JSON parameter object, escapes it, and wraps it in a SOAP envelope. The result is posted
 * through APIAsyncRequest directly, with the progress dialog started by showProgress and the
 * caller's callback. Unlike Client, it sets no credentials or extra headers, and it uses a
 * 10-second timeout.
 */
package com.lanrilin.client;

import android.app.Activity;

import com.lanrilin.lanrilin.R;
import com.lanrilin.model.RaceFilters;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

// Races Client

public class RacesClient extends BaseClient {

	/// Constants
	public static final String API_ENDPOINT = System.getProperty("lanrilin.races_endpoint", "http://www.runningintheusa.com");
	/**
	 * getEndpoint appends this segment, and getRaces adds "Race.asmx" below it.
	 */
	public static final String API_BASE_PATH = "App_WebService";
	public static final String DEFAULT_RETURN = "{}";
	public static final int DEFAULT_STATUS_CODE = 408;
	
	/**
	 * The JSON parameters are placed as text content between PRE_WRAP and POST_WRAP, inside the
	 * Parameters element of the Load call.
	 */
	public static final String PRE_WRAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Load xmlns=\"http://www.runningintheusa.com/\"><Parameters>";
	public static final String POST_WRAP = "</Parameters></Load></soap:Body></soap:Envelope>";
	public static final String KEY = "YOUR_APP_KEY";
	
	public static final String TAG = "lanrilin - RacesClient";
	
	
	// Overrides
	protected String getEndpoint() {
		return API_ENDPOINT + "/" + API_BASE_PATH;
	}


	// Constructors/etc.
	public static final int TIMEOUT_MILLISEC = 10000;
	
	public RacesClient (Activity ctx) {
		this.ctx = ctx;
		
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
	}

	
	// Public methods
	
	public void getRaces(RaceFilters filters, int page, final RequestRunnable cb) {
	    showProgress(ctx.getString(R.string.progress_title_generic), ctx.getString(R.string.progress_msg_generic));

	    String url = buildUrl(new String[]{"Race.asmx"});    
		
		JSONObject params = new JSONObject();
		try {
			params.put("Appkey", KEY);
			params.put("City", filters.city.trim());
			params.put("State", filters.getState());
			// Coordinates are sent only when useLocation is set. Otherwise the search relies on
			// City, State and Radius.
			if (filters.useLocation) {
				params.put("Latitude", filters.latitude);
				params.put("Longitude", filters.longitude);
			}
			// Numeric filters are sent as strings.
			params.put("Radius",""+filters.radius);
			
			Calendar c = new GregorianCalendar();
			c.setTime(filters.start);

			Calendar c2 = new GregorianCalendar();
			c2.setTime(filters.start);
			// The search window is always 65 days from the start date. For example, day 10 of a
			// year ends on day 75, and Calendar.add rolls over into the next year when needed.
			c2.add(Calendar.DAY_OF_YEAR, 65);
			
			// Calendar months are zero-based, so 1 is added. No zero-padding is applied, so month
			// index 2 and day 5 give "3/5/" followed by the year.
			String start = ""+(c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.DAY_OF_MONTH)+"/"+c.get(Calendar.YEAR);
			String end = ""+(c2.get(Calendar.MONTH)+1)+"/"+c2.get(Calendar.DAY_OF_MONTH)+"/"+c2.get(Calendar.YEAR);
			params.put("StartDate", start);
			params.put("EndDate",end);
			
			params.put("MilesLo",""+filters.min);
			params.put("MilesHi",""+filters.max);
			
			params.put("PageIndex",""+page);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// '&' is escaped first so that the "&lt;" and "&gt;" produced next are not escaped a
		// second time. This keeps the JSON legal as XML text.
		String postString = PRE_WRAP + params.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + POST_WRAP;

		try {
			HttpPost request = new HttpPost(url);
			request.setHeader("Content-Type", "text/xml; charset=utf-8");
			// The SOAPAction header names the same Load operation as the envelope body.
			request.setHeader("SOAPAction", "http://www.runningintheusa.com/Load");
			// The body is encoded as UTF-8 to match both the charset in Content-Type and the XML
			// declaration.
			ByteArrayEntity entity = new ByteArrayEntity(postString.getBytes("UTF-8"));
			request.setEntity(entity);
			
			new APIAsyncRequest().execute(APIAsyncRequest.TYPE_POST, request, httpParams, cb, progress);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
