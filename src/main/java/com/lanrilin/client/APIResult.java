package com.lanrilin.client;

// The status code and body of an answer; 408 when no answer came
public class APIResult {

	public static final int NO_ANSWER = 408;

	private int statusCode;
	private String response;

	public APIResult(int statusCode, String response) {
		this.statusCode = statusCode;
		this.response = response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponse() {
		return response;
	}

	public boolean ok() {
		return statusCode >= 200 && statusCode < 300;
	}

	// An error status that the server did send
	public boolean serverError() {
		return !ok() && statusCode != NO_ANSWER;
	}

}
