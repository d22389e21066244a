package com.lanrilin.client;

// An extension to a Runnable that lets us set the result.
public abstract class RequestRunnable implements Runnable {
	
	protected APIResult result;
	
	public void setResult(APIResult r) {
		result = r;
	}

}
