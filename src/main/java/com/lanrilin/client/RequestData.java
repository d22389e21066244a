package com.lanrilin.client;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// The body of a request: either a JSON text as it is, or named parameters
public class RequestData {

	protected Map<String, String> params = new HashMap<String, String>();

	private String json;

	public RequestData() {
	}

	public RequestData(String json) {
		this.json = json;
	}

	public Map<String, String> getParams() {
		return params;
	}

	// The JSON text given, else the parameters as a JSON object
	public String getJSON() {
		return json != null ? json : new JSONObject(params).toString();
	}

}
