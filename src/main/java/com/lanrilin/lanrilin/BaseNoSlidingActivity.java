/*
 * Base activity for screens without the navigation drawer: init locks portrait, loads the stored
 * user, builds a Client with that user's credentials or null, and sets up the action bar icon and
 * styled title. Home and Back both simply finish the screen, and showDialog builds a two-button
 * alert that ignores a window that is no longer valid.
 */
package com.lanrilin.lanrilin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.lanrilin.client.Client;
import com.lanrilin.model.User;
import com.lanrilin.storage.Storage;

public class BaseNoSlidingActivity extends Activity {
	protected BaseNoSlidingActivity 	_this;
	protected Client 					client;
	protected User 						user;
	protected Storage 					storage;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		init();
    }

	@Override
	public void onStart() {
	   super.onStart();
	   EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
	}
	
    /**
     * Called from onCreate after super; unlike the drawer base, no plan is loaded and no pending
     * log entries are sent.
     */
    protected void init() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		_this 	 = this;
		storage  = new Storage(this);
		user 	 = storage.getUser();
		client   = new Client(this, user != null ? user.getRequestCredentials() : null);
		
		ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(getResources().getDrawable(R.drawable.ic_action_lanrilin));
        // Clears the vertical margins of the platform home icon; this relies on that view being an
        // ImageView inside a FrameLayout.
        ImageView icon = (ImageView) findViewById(android.R.id.home);
        FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) icon.getLayoutParams();
        iconLp.bottomMargin = 0;
        iconLp.topMargin    = 0;
        icon.setLayoutParams(iconLp);
        setActionBarTitle(getString(R.string.app_name));
    }
    
    /**
     * Spans the whole title with the bundled font at size 30.
     */
    protected void setActionBarTitle(String title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf", 30), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }
    
    /**
     * Skips a launch to this same class and turns off the window transition.
     */
    private void launch(Class<?> clazz) {
    	if (getClass() != clazz) {
    		startActivity(new Intent(this, clazz));
    		overridePendingTransition(0, 0);
    	}
    }
    
    /**
     * Home finishes this screen instead of navigating to a parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	    		finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Finishes directly rather than running the default Back handling in super.
     */
    @Override
    public void onBackPressed() {
    	finish();
    }
    
    /**
     * Each button gets its own listener; cancelable decides whether Back or an outside tap
     * dismisses the dialog.
     */
    protected void showDialog(String title, String message, boolean cancelable, 
    		String negativeButtonText, DialogInterface.OnClickListener negativeButtonListener,
    		String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener);
    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener);
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			// Window no longer valid; ignore
		}	
	}
}
