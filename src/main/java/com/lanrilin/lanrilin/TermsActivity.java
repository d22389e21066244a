/*
 * Shows the terms of service in a WebView, hiding the progress bar once the page finishes loading;
 * the address comes from a system property, with a built-in default.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class TermsActivity extends BaseNoSlidingActivity {

	private static final String TAG = "lanrilin - TermsActivity";

	/**
	 * Read once when the class loads, so changing the property later has no effect on this
	 * activity.
	 */
	private static final String TOS_URL = System.getProperty("lanrilin.tos_url", "http://tos-server.example:9000/tos");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		
		WebView terms = (WebView) findViewById(R.id.terms);
		// The client is set before loadUrl so that onPageFinished is in place for the first page
		// load.
		terms.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	progress.setVisibility(View.GONE);
		    }
		});
		terms.loadUrl(TOS_URL);
	}

}
