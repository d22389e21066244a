package com.lanrilin.client;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// Stores oAuth 1.0 credentials, generates header strings
public class RequestCredentials extends RequestData {
	
	public static final String CONSUMER_KEY = "oauth_consumer_key";
	public static final String TOKEN = "oauth_token";
	public static final String METHOD = "oauth_signature_method";
	public static final String SIGNATURE = "oauth_signature";
	public static final String SIGNATURE_METHOD = "PLAINTEXT";
	
	// With the PLAINTEXT method, SIGNATURE is consumer_secret + "&" + token_secret
	public RequestCredentials(String token, String token_secret, String consumer_key, String consumer_secret) {
		
		params.put(CONSUMER_KEY, consumer_key);
		params.put(TOKEN, token);
		params.put(METHOD, SIGNATURE_METHOD);
		params.put(SIGNATURE, consumer_secret + "&" + token_secret);
		
	}

	private static final String[] components = {CONSUMER_KEY, TOKEN, METHOD, SIGNATURE};
	
	// Return the header string formatted string
	public String getHeaderString() {
		try {
			String authHeader = "";
			for (String el : components) {
				authHeader = authHeader + el + "=\"" + encodeAuth(params.get(el)) + "\",";
			}

			return authHeader;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	// Percent-encodes a parameter value one character at a time.
	private static final char[] skip = { '-', '.', '_', '~' };
	
	private String encodeAuth(String rawAuth) throws UnsupportedEncodingException {
		
		String retVal = rawAuth;
		
		// Encode every character that isn't unreserved;
		// - _ . and ~ are skipped.
		for (int i = 0; i < retVal.length(); i++) {
			if (new String(skip).indexOf(retVal.charAt(i)) < 0) {
				retVal = retVal.substring(0,i) + URLEncoder.encode(retVal.substring(i,i+1), "UTF-8") + retVal.substring(i+1);
			}
		}
		
		return retVal;
	}
	
}
