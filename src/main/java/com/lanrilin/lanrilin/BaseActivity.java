/*
 * Base activity for screens with the left navigation drawer: onCreate loads the stored user and
 * plan, builds a Client with the user's credentials, fills the drawer's two menu lists and header,
 * then tries to send one queued log entry. A menu choice reaches menuItemClicked, which highlights
 * the row, widens the drawer to screen width with a short animation and, when that ends, starts
 * the chosen activity with the drawer state and row position as intent extras. The new activity
 * reads those extras in init: if the drawer was open, it starts locked open at full width and
 * onWindowFocusChanged closes it, so the switch looks like one drawer sliding shut. Subclasses
 * adjust behavior through isTopLevel, canFinish and onLogUpdate.
 */
package com.lanrilin.lanrilin;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.lanrilin.client.Client;
import com.lanrilin.client.RequestRunnable;
import com.lanrilin.menu.LeftMenuItem;
import com.lanrilin.menu.MenuAdapter;
import com.lanrilin.menu.MenuClickListener;
import com.lanrilin.menu.MenuItem;
import com.lanrilin.model.LogEntryWrapper;
import com.lanrilin.model.PendingLogEntries;
import com.lanrilin.model.Plan;
import com.lanrilin.model.User;
import com.lanrilin.storage.Storage;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BaseActivity extends Activity {
	/**
	 * Action codes held by each LeftMenuItem; menuItemClicked switches on them to pick the
	 * activity to start, and ACTION_LOGOUT asks for confirmation instead.
	 */
	public static final int ACTION_TRAIN 		= 0;
	public static final int ACTION_TRACK 		= 1;
	public static final int ACTION_RACE 		= 2;
	public static final int ACTION_PROFILE 		= 3;
	public static final int ACTION_SETTINGS 	= 4;
	public static final int ACTION_LOGOUT 		= 5;
	
	/**
	 * Intent extra keys passed between drawer screens: whether the previous screen had its drawer
	 * open, and the flat row position to mark as current.
	 */
	private static final String NAV_DRAWER_OPEN 		= "drawer-open";
	private static final String NAV_DRAWER_POSITION 	= "drawer-position";
	
	protected BaseActivity 			_this;
	protected Client 				client;
	protected User 					user;
	protected Plan					plan;
	protected Storage 				storage;
	private ActionBarDrawerToggle 	drawerToggle;
	private DrawerLayout 			drawer;
	private LinearLayout 			leftMenu;
	private ListView				menu1;
	private ListView				menu2;
	/**
	 * Row count of menu1; a flat position at or above it indexes menu2 after subtracting it, e.g.
	 * position 4 minus offset 3 is menu2 row 1, Settings.
	 */
	private int 					menu2Offset;
	/**
	 * Flat position of this screen's row, read from the intent extra and 0 when the extra is
	 * absent.
	 */
	private int						menuPosition;
	/**
	 * Layout width of the drawer saved only when init widens it; 0 means onDrawerClosed has
	 * nothing to restore.
	 */
	private int						leftMenuWidth;
	/**
	 * True only on a fresh creation started with the drawer open; cleared on the first focus gain.
	 */
	private boolean					doClose;
	private LeftMenuItem			profileMenuItem;
	private int						profileMenuPosition;
	/**
	 * Widens the drawer to screen width before a launch; reused for every menu click with its end
	 * listener replaced.
	 */
	private ValueAnimator 			animator;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		_this 	 = this;
		storage  = new Storage(this);
		user 	 = storage.getUser();
		plan 	 = storage.getPlan();
		client   = new Client(this, user != null ? user.getRequestCredentials() : null);
		
		// savedInstanceState is null only on a fresh creation, so a restored activity does not
		// repeat the open-then-close drawer effect.
		boolean firstInstance = savedInstanceState == null;
		init(firstInstance);
		
		// Runs after init so storage, client and user are set; at most one queued entry is sent
		// per creation.
		checkSyncPendingLogs();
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
	 * Subclasses return false to show a back arrow instead of the drawer icon and to make Home
	 * finish the screen.
	 */
	protected boolean isTopLevel() {
		return true;
	}
	
    /**
     * The drawer, list and header views looked up here must already be in the content view when
     * this runs, because they are used at once.
     */
    protected void init(boolean firstInstance) {
		LeftMenuItem[] items1 = {
			new LeftMenuItem(	getString(R.string.action_train)
							 ,	ACTION_TRAIN),
			new LeftMenuItem(	getString(R.string.action_track)
					 		,	ACTION_TRACK),
			new LeftMenuItem(	getString(R.string.action_race)
				 			,	ACTION_RACE)
		};
		// Both lists share one numbering: menu1 rows are 0 to 2 and menu2 rows continue from 3, so
		// Profile is 3, Settings 4 and Logout 5.
		menu2Offset 		= items1.length;
		profileMenuItem 	= new LeftMenuItem(	getString(R.string.action_profile)
									 		,	ACTION_PROFILE);
		profileMenuPosition = items1.length;
		LeftMenuItem[] items2 = {
			profileMenuItem,
			new LeftMenuItem(	getString(R.string.action_settings)
					 		,	ACTION_SETTINGS),
			new LeftMenuItem(	getString(R.string.logout)
					 		,	ACTION_LOGOUT)
		};
		
		Intent intent = getIntent();
		// The close effect applies only when the previous screen had its drawer open and this is
		// not a restore.
		doClose 	  = intent.getBooleanExtra(NAV_DRAWER_OPEN, false) && firstInstance;
		menuPosition  = intent.getIntExtra(NAV_DRAWER_POSITION, 0);
		
		drawer = (DrawerLayout) findViewById(R.id.drawer);
        leftMenu   = (LinearLayout) findViewById(R.id.left_menu);
        menu1      = (ListView) findViewById(R.id.left_menu_list1);
        menu2      = (ListView) findViewById(R.id.left_menu_list2);
        
        MenuAdapter adapter1 = new MenuAdapter(this, items1);
        MenuAdapter adapter2 = new MenuAdapter(this, items2);
        menu1.setAdapter(adapter1);
        menu2.setAdapter(adapter2);
        menu1.setOnItemClickListener(new MenuClickListener(this, adapter1, 0));
        // menu2 gets items1.length as its base, the same value as menu2Offset, so its rows
        // continue the flat numbering.
        menu2.setOnItemClickListener(new MenuClickListener(this, adapter2, items1.length));
        
        // Set user pic
        ImageView userPic     = (ImageView) leftMenu.findViewById(R.id.user_pic);
        if (user.pic != null) {
        	Picasso.with(this).load(user.pic).into(userPic);
        } else {
        	userPic.setVisibility(View.GONE);
        }
        
        // Set user name
        FontableTextView userName = (FontableTextView) leftMenu.findViewById(R.id.menuTitle);
        userName.setText(user.name());
        
        // Set progress bar value and label
        CustomBar 	userProgress  = (CustomBar) leftMenu.findViewById(R.id.user_progress);
        int 		totalWeeks    = plan.numberOfWeeks();
        // Clamped so the bar stops at full once today is past the plan; the float cast keeps the
        // fraction, e.g. week 3 of 12 gives 0.25 rather than integer 0.
        int 		weekNumber    = Math.min(totalWeeks, plan.weekNumberStartingAt(new Date())); 
        userProgress.setProgress((float) weekNumber / totalWeeks);
        userProgress.setLabel(getString(R.string.user_progress_label, weekNumber, totalWeeks));
        
        // Keep the drawer open at full width so it can be closed once the window has focus
        if (doClose) {
        	// Saves the layout width so onDrawerClosed can put it back after the full-width drawer
        	// shuts.
        	leftMenuWidth = leftMenu.getLayoutParams().width;
        	drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        	leftMenu.getLayoutParams().width = Helper.getScreenWidthPx();
        	leftMenu.requestLayout();
        }
        
        drawerToggle = new ActionBarDrawerToggle(
                this,                     		// host Activity
                drawer,                    		// DrawerLayout object
                isTopLevel() ? R.drawable.ic_drawer : R.drawable.ic_ab_back_holo_dark,
                							 		// nav drawer image to replace 'Up' caret
                R.string.drawer_open,      		// "open drawer" description for accessibility
                R.string.drawer_close      		// "close drawer" description for accessibility
        ) {
			public void onDrawerClosed(View view) {
				// Restores the width saved in init once the widened drawer has closed.
				if (leftMenuWidth != 0) {
					leftMenu.getLayoutParams().width = leftMenuWidth;
					leftMenu.requestLayout();
				}
                // Recreates the options menu so it matches the drawer's new state.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        drawer.setDrawerListener(drawerToggle);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(getResources().getDrawable(R.drawable.ic_action_lanrilin));
        // Clears the vertical margins of the platform home icon; this relies on that view being an
        // ImageView inside a FrameLayout.
        ImageView icon = (ImageView) findViewById(android.R.id.home);
        FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) icon.getLayoutParams();
        iconLp.bottomMargin = 0;
        iconLp.topMargin    = 0;
        icon.setLayoutParams(iconLp);
        setActionBarTitle(getString(R.string.app_name));
        
        // The start width is captured here, after any doClose widening, and every later click
        // animates from that same value to the screen width.
        animator = ValueAnimator.ofInt(leftMenu.getLayoutParams().width, getResources().getDisplayMetrics().widthPixels);
        animator.setDuration(100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    public void onAnimationUpdate(ValueAnimator animation) {
		        Integer 				value  = (Integer) animation.getAnimatedValue();
		        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) leftMenu.getLayoutParams();
		        params.width = value;  
		        leftMenu.setLayoutParams(params);
		    }
        });
        
        // Quadruples the drawer's edge drag zone, e.g. an edge of 20 px becomes 80 px.
        setNavigationDrawerEdgeMultiplier(4);
    }
    
    /**
     * Reads the DrawerLayout's private mLeftDragger by reflection and multiplies its mEdgeSize;
     * each call multiplies the current value again, and if a field is not found the stack trace is
     * printed and the size stays as it was.
     */
    protected void setNavigationDrawerEdgeMultiplier(int multiplier) {
    	try {
			// access private fields using reflection
	    	Field mDraggerF = drawer.getClass().getDeclaredField("mLeftDragger");
	    	mDraggerF.setAccessible(true);
	    	ViewDragHelper draggerObj = (ViewDragHelper) mDraggerF.get(drawer);
	
	    	Field mEdgeSizeF;
	    	mEdgeSizeF = draggerObj.getClass().getDeclaredField("mEdgeSize");
	    	mEdgeSizeF.setAccessible(true);
	    	int edge = mEdgeSizeF.getInt(draggerObj);
	    	mEdgeSizeF.setInt(draggerObj, edge * multiplier);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    		
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// On every focus gain, all visible rows go back to the normal selector and the current
    	// screen's row is marked, undoing the left_menu_selected highlight from a click.
    	if (hasFocus) {
    		int i;
    		for (i = menu1.getChildCount() - 1; i >= 0; --i) {
				menu1.getChildAt(i).setBackgroundResource(R.drawable.left_menu_selector);
			}
    		for (i = menu2.getChildCount() - 1; i >= 0; --i) {
				menu2.getChildAt(i).setBackgroundResource(R.drawable.left_menu_selector);
			}
    		if (menuPosition < menu2Offset) {
    			menu1.getChildAt(menuPosition).setBackgroundResource(R.drawable.left_menu_current_selector);
    		} else {
    			menu2.getChildAt(menuPosition - menu2Offset).setBackgroundResource(R.drawable.left_menu_current_selector);
    		}
    		
    		// The unlock-and-close runs on the first focus gain only.
    		if (doClose) {
    			doClose = false;
    			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    			// Posted with zero delay so closing runs after this focus callback and the unlock
    			// have been handled.
    			new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						drawer.closeDrawer(leftMenu);
					}
    			}, 0);
    		}
    	}
    }
    
    /**
     * Spans the whole title with the bundled font at size 30 before handing it to the action bar.
     */
    protected void setActionBarTitle(String title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf", 30), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }
    
    protected void launch(Class<?> clazz) {
    	Intent intent = new Intent(this, clazz);
    	launch(intent);
    }
    
    /**
     * Does nothing when the target is this activity's own class; overridePendingTransition(0, 0)
     * removes the window animation so the switch shows no transition.
     */
    public void launch(Class<?> clazz, boolean open, int position) {
    	if (getClass() != clazz) {
    		Intent intent = new Intent(this, clazz);
    		intent.putExtra(NAV_DRAWER_OPEN, open);
    		intent.putExtra(NAV_DRAWER_POSITION, position);
    		startActivity(intent);
    		overridePendingTransition(0, 0);
    	}
    }
    
    /**
     * Always reports the drawer as open, so the new screen starts with it shown and then closes
     * it.
     */
    protected void launch(Class<?> clazz, int position) {
    	launch(clazz, true, position);
    }
    
    /**
     * Passes the real drawer state and this screen's position, so the new screen marks the same
     * row.
     */
    protected void launch(Intent intent) {
    	intent.putExtra(NAV_DRAWER_OPEN, drawer.isDrawerOpen(leftMenu));
    	intent.putExtra(NAV_DRAWER_POSITION, menuPosition);
    	startActivity(intent);
    }
    
    protected void launch(Intent intent, int position) {
    	intent.putExtra(NAV_DRAWER_OPEN, drawer.isDrawerOpen(leftMenu));
    	intent.putExtra(NAV_DRAWER_POSITION, position);
    	startActivity(intent);
    }
    
    /**
     * Same extras as launch(Intent), so a screen opened for a result keeps the drawer state.
     */
    protected void launchForResult(Intent intent, int requestCode) {
    	intent.putExtra(NAV_DRAWER_OPEN, drawer.isDrawerOpen(leftMenu));
    	intent.putExtra(NAV_DRAWER_POSITION, menuPosition);
    	startActivityForResult(intent, requestCode);
    }
    
    /**
     * The client logs out before storage is wiped; GetStartedActivity starts without the drawer
     * effect and this screen finishes.
     */
    private void logout() {
    	client.logout();
    	storage.deleteAll();
    	
    	launch(GetStartedActivity.class, false, 0);
    	finish();
    }
    
    /**
     * Signature of a view click handler; acts like a tap on the Profile row at position 3.
     */
    public void profile(View v) {
    	menuItemClicked(profileMenuItem, profileMenuPosition);
    }
    
    /**
     * Logout asks for confirmation; the current screen's row just closes the drawer; any other row
     * is highlighted, the drawer is widened and the screen switches when the animation ends.
     */
    public void menuItemClicked(final MenuItem menuItem, final int pos) {
		if (((LeftMenuItem) menuItem).getAction() == ACTION_LOGOUT) {
	    	confirmLogout();
		} else {
			if (pos == menuPosition) {
				drawer.closeDrawer(leftMenu);
			} else {
				// Flat position to list row, e.g. pos 1 is menu1 row 1 and pos 4 is menu2 row 1.
				if (pos < menu2Offset) {
					menu1.getChildAt(pos).setBackgroundResource(R.drawable.left_menu_selected);
				} else {
					menu2.getChildAt(pos - menu2Offset).setBackgroundResource(R.drawable.left_menu_selected);
				}

				// Only the latest choice launches, however often the menu was clicked.
				animator.removeAllListeners();
				animator.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// Each launch passes the drawer's state at animation end; logout never
						// reaches this switch because it is handled before the animation.
						LeftMenuItem lmi = (LeftMenuItem) menuItem;
						switch (lmi.getAction()) {
						case ACTION_TRAIN :
				    		launch(TrainActivity.class, drawer.isDrawerOpen(leftMenu), pos);
				    		break;
						case ACTION_TRACK :
				    		launch(TrackActivity.class, drawer.isDrawerOpen(leftMenu), pos);
				    		break;
						case ACTION_RACE :
				    		launch(RaceActivity.class, drawer.isDrawerOpen(leftMenu), pos);
				    		break;
						case ACTION_PROFILE :
				    		launch(ProfileActivity.class, drawer.isDrawerOpen(leftMenu), pos);
				    		break;
						case ACTION_SETTINGS :
				    		launch(SettingsActivity.class, drawer.isDrawerOpen(leftMenu), pos);
				    		break;
						default:
						}
			    		// Finishes after any launch unless a subclass overrides canFinish to keep
			    		// this screen on the back stack.
			    		if (canFinish()) {
			    			finish();
			    		}
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				animator.start(); 
			}
		}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * On screens that are not top level Home finishes; otherwise the toggle handles the drawer
     * icon, and anything it does not consume goes to the platform.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {     
    	boolean consumed = true;
    	if (!isTopLevel() && item.getItemId() == android.R.id.home) {
    		finish();
    	} else if (!drawerToggle.onOptionsItemSelected(item)) {
    		consumed = super.onOptionsItemSelected(item);
    	}
    	return consumed;
    }
    
    /**
     * The negative button only dismisses the dialog; only the positive button calls logout.
     */
    public void confirmLogout() {
    	showDialog(	getString(R.string.dialog_logout_title)
    			,	getString(R.string.dialog_logout_message)
    			,	true
    			,	getString(R.string.dialog_logout_negative)
    			,	new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
    				}
    			,	getString(R.string.dialog_logout_positive)
    			,	new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    			    	logout();
	    				}
    				}
    			);    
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
    
    /**
     * Only when connected; the oldest entry is taken from the in-memory list and sent, and the
     * shortened list is saved only from the callback.
     */
    private void checkSyncPendingLogs() {
		if (this.isNetworkAvailable()) {
    		final PendingLogEntries 	entries     = storage.getPendingLogEntries();
    		if (entries != null && entries.entries.size() != 0) {
    			Log.i(BaseActivity.class.getSimpleName(), entries.entries.size() + " pending entries");
    	    	// For example, with 3 pending entries entry 0 is sent; on ok or server error 2 are
    	    	// saved, otherwise storage still holds 3 and the next creation tries the same
    	    	// entry again.
    	    	LogEntryWrapper 	entryWrapper = entries.entries.remove(0);
    	    	Calendar 			cal 		 = new GregorianCalendar();
    	    	// The entry's stored timestamp becomes the Calendar passed along with it.
    	    	cal.setTime(new Date(entryWrapper.timestamp));
    	    	LogActivity.syncLogEntry(this
    	    						  ,	client
    	    						  ,	storage
    	    						  ,	user
    	    						  , storage.getLogs()
    	    						  ,	entryWrapper.entry
    	    						  ,	cal
    			 					  ,	-1
    			 					  ,	new RequestRunnable() {
											@Override
											public void run() {
												// The remaining list is written back on ok and when the
												// server rejects the entry. With no answer, this method
												// leaves storage as it was.
												if (result.ok()) {
													// Store the remaining pending entries
													storage.savePendingLogEntries(entries);
													Log.i(BaseActivity.class.getSimpleName(), "syncd pending entry");
													onLogUpdate();
												} else if (result.serverError()) {
													storage.savePendingLogEntries(entries);
													Log.i(BaseActivity.class.getSimpleName(), "bad pending entry: refresh log");
													onLogUpdate();
												}
											}
    			 						});
    		}
    	}
    }
    
    /**
     * False when there is no active network or it is not connected.
     */
    private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
    
    /**
     * Called after a pending entry was synced or rejected; empty here so subclasses can reload
     * their log view.
     */
    protected void onLogUpdate() {
    }
    
    /**
     * Default true, so a screen finishes after launching another from the menu.
     */
    protected boolean canFinish() {
    	return true;
    }
}
