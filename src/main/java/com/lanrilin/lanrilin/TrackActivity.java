/*
 * Runs a live run-tracking screen: a handler drives a 50 ms run timer, a 1 s timer display, a 5 s
 * location and pace refresh and a per-lap clock, all of which stop rescheduling while the run is
 * paused. Distance and speed come from the location manager, and each lap is appended to a list
 * that starts with placeholder laps shown in a two-page-wide pager. Voice cues go through
 * text-to-speech after audio focus is requested, and a notification is shown while a started run
 * leaves the foreground. Run state is saved to storage at most once a minute so a recreated screen
 * can restore it, and stopping a paused run hands a finished log entry to the log screen.
 */
package com.lanrilin.lanrilin;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lanrilin.LanriLinApplication;
import com.lanrilin.model.AutolapPref;
import com.lanrilin.model.Day;
import com.lanrilin.model.Lap;
import com.lanrilin.model.LogEntry;
import com.lanrilin.model.TimerState;
import com.lanrilin.model.VoiceCuesPref;
import com.lanrilin.model.Workout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class TrackActivity extends BaseActivity implements
TextToSpeech.OnInitListener,
AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Used both as the log tag and as the wake lock tag.
	 */
	private static final String TAG = "lanrilin - TrackActivity";
	
	/**
	 * Intent extra keys; a date extra of 0 or none means today and skips the check for a saved
	 * run.
	 */
	public static final String EXTRA_INDEX = "index";
	public static final String EXTRA_DATE = "date";
	public static final String EXTRA_PLANNED = "planned";
	public static final String EXTRA_TIMER_STATE = "timer-state";
	/**
	 * Also used as the id of the ongoing tracking notification.
	 */
	public static final int REQUEST_LOG_RUN = 1337;

	/**
	 * Count of placeholder laps that initLaps puts in front; currentLap subtracts it while
	 * placeholders remain.
	 */
	private static final int LAPS_OFFSET = 2;
	/**
	 * The run timer grows by this step on each tick, so it counts posted ticks rather than reading
	 * the clock.
	 */
	private static final long TIME_RESOLUTION_MSEC = 50;
	/**
	 * Milliseconds without a location update, and since the last timeout dialog, before the
	 * timeout dialog appears.
	 */
	private static final int GPS_TIMEOUT = 60000;
	
	/**
	 * Location manager distances and speeds are divided by this to turn them into miles.
	 */
	public static final double KMS_IN_A_MILE = 1.609344;
	
	private FontableTextView paceIndicator;
	private FontableTextView distanceIndicator;
	private TextView timerIndicator;
	private FontableTextView gpsIndicator;
	private FontableTextView activityNameLabel;
	private FontableTextView caloriesLabel;
	private CustomBar activityProgressBar;
	private LinearLayout bottomArea;
	
	/**
	 * The last element is the lap in progress; leading elements may be placeholders flagged fake.
	 */
	private List<Lap> laps;
	private ViewPager lapsPager;
	private LapsAdapter lapsAdapter;
	
	private MyLocationManager locationManager;
	
	private TimerUpdate timerUpdate;
	private MainTimerUpdate mainTimerUpdate;
	private LocationUpdate locationUpdate;
	private Handler handler;
	private LapsTimerUpdate lapsTimerUpdate;
	
	/**
	 * Elapsed run time in ms; 0 means no run is under way, which start(View) relies on.
	 */
	private long timer;
	/**
	 * Timer value when the current lap began, so lap time is timer minus this.
	 */
	private long lapsTimerStart;
	/**
	 * Miles at which the current lap began; subtracted by updateLastLap to get the lap distance.
	 */
	private double lastLapDistance;
	/**
	 * Miles of the last automatic voice cue, kept at a whole multiple of the autolap distance.
	 */
	private double lastLapSpeakDistance;
	
    private NotificationManager notificationManager;
	private PowerManager.WakeLock wakeLock;

	private TextToSpeech tts;
	private AudioManager am;
	
	private AutolapPref autolapPrefs;
	private VoiceCuesPref voiceCuesPref;
	
	private CustomDrawer topDrawer;
	
	private View topLeftContainer;
	
	/**
	 * True from the first real start until stop; isRunning returns this.
	 */
	private boolean started;
	/**
	 * While set, the timer, display and lap runnables stop rescheduling and the location runnable
	 * skips its work.
	 */
	private boolean paused;
	/**
	 * Guards updateNotification so it only rebuilds a notification that is showing.
	 */
	private boolean notifying;
	/**
	 * Set when a saved run is found at launch, so resumeRun leaves the restore to the
	 * resume-or-restart dialog.
	 */
	private boolean wasRunning;
	
	private Day day;
	private LogEntry entry;
	
	private boolean isPlanned;
	
	private Button startAndPauseButton;
	private View drawerDarkeningView;
	
	/**
	 * Time in ms of the last GPS timeout dialog, or of starting without a fix, which delays the
	 * next dialog.
	 */
	private long lastGPSTimeoutDialog;
	
	/**
	 * Kept so updateNotification can change the text and post the notification again.
	 */
	NotificationCompat.Builder builder;
	
	/**
	 * Time in ms of the last state save, compared with TIMER_DUMP_INTERVAL.
	 */
	private long lastTimerStateDump;
	
	/**
	 * A speed at or below this is shown and spoken as not moving.
	 */
	public static final double STOPPED_THRESHOLD = 2.0;
	
	/**
	 * Minimum ms between two state saves.
	 */
	static private long TIMER_DUMP_INTERVAL = 60 * 1000;
	
	LinearLayout mainContainer;
	LinearLayout mainContainerFirst;
	/**
	 * Keeps a second timeout dialog from opening while one is on screen.
	 */
	private boolean showingLastGPSTimeoutDialog;
    
    /**
     * The text-to-speech engine is made after init; its onInit callback installs the listener that
     * releases audio focus.
     */
    public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_track);
		super.onCreate(savedInstanceState);
		
		init();
		
		tts = new TextToSpeech(this, this);
    }
    
    /**
     * Also called again by the GPS timeout dialog to restart a run, so every call makes a new
     * handler and location manager. The top-left area gets the space beside a closed drawer, a
     * third of the open drawer's 270 dp: on a 1080 px screen with a 48 px margin and 810 px for
     * 270 dp, the closed drawer is 270 px and the top-left width 1080 - 96 - 270 - 48 = 666 px.
     */
    private void init()
    {
    	handler = new Handler();
    	
    	stopNotification();
		
		locationManager = new MyLocationManager(this);
		topDrawer = (CustomDrawer) findViewById(R.id.sliding_buttons);
		activityProgressBar = (CustomBar) findViewById(R.id.activityProgressBar);
		activityNameLabel = (FontableTextView) findViewById(R.id.activityName);
		caloriesLabel = (FontableTextView) findViewById(R.id.calories);
		startAndPauseButton = (Button) findViewById(R.id.start);
    	
    	drawerDarkeningView = findViewById(R.id.darkenView);
    	
    	topLeftContainer = findViewById(R.id.top_left);
    	
    	timerIndicator = (FontableTextView) findViewById(R.id.timer);
    	distanceIndicator = (FontableTextView) findViewById(R.id.distance);
    	paceIndicator = (FontableTextView) findViewById(R.id.pace);
    	gpsIndicator = (FontableTextView) findViewById(R.id.gps_status);
    	bottomArea = (LinearLayout) findViewById(R.id.bottomArea);
		
		initActivity();
    	
    	TypedValue fractionOccupiedByOpenDrawerT = new TypedValue();
    	getResources().getValue(R.fraction.track_buttons_width, fractionOccupiedByOpenDrawerT, true);
    	float defaultSideMargin = getResources().getDimension(R.dimen.default_side_margin);
    	
		int topContainerWidthInPixels = (int) (Helper.getScreenWidthPx() - 2*defaultSideMargin);
		
		int openDrawerWidthPx = Helper.dpToPx(270);
		int closedDrawerWidthPx = openDrawerWidthPx/3;
		int topLeftWidthPx = (int) (topContainerWidthInPixels - closedDrawerWidthPx - defaultSideMargin);
		
		ViewGroup.LayoutParams topParams = topDrawer.getLayoutParams();
		topParams.width = openDrawerWidthPx;
		topDrawer.setLayoutParams(topParams);
		
		ViewGroup.LayoutParams topLeftParams = topLeftContainer.getLayoutParams();
		topLeftParams.width = topLeftWidthPx;
		topLeftContainer.setLayoutParams(topLeftParams);
		
		// A day with no volume has nothing to measure progress against, so the bar is hidden.
		if(day.totalVolumeValue() == 0)
			activityProgressBar.setVisibility(View.GONE);
		
		topLeftContainer.requestLayout();

		ViewGroup.LayoutParams bottomParams = bottomArea.getLayoutParams();
		// The bottom area height is a third of the screen width, e.g. 360 px on a 1080 px wide
		// screen.
		bottomParams.height = Helper.getScreenWidthPx() / 3;
		bottomArea.setLayoutParams(bottomParams);

		checkSetupAutolaps();
		
		topDrawer.lock();
		// The darkening layer is visible only while the drawer is open.
		topDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
		{
			public void onDrawerClosed() {
				drawerDarkeningView.setVisibility(View.INVISIBLE);
			}
		});
		
		topDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
		{
			public void onDrawerOpened() {
				drawerDarkeningView.setVisibility(View.VISIBLE);
			}
		});
		
		// Draws the idle screen with the timer at 0.
		updateTimerView();
		updateTrackView();
    }
    
    /**
     * Autolap preferences are read here once and reused by updateTrackView for both automatic laps
     * and the spacing of automatic voice cues. With autolap on, the manual lap button is hidden
     * and the autolap distance is shown in its place.
     */
    private void checkSetupAutolaps()
    {
    	autolapPrefs = storage.getAutolapPref();
		if(!autolapPrefs.off)
		{
			findViewById(R.id.button_lap).setVisibility(View.GONE);
			View autolapSummary = findViewById(R.id.auto_lap_summary);
			autolapSummary.setVisibility(View.VISIBLE);
			FontableTextView autolapDistance = (FontableTextView) autolapSummary.findViewById(R.id.auto_lap_distance);
			autolapDistance.setText(autolapPrefs.autolapDistanceMilesLabel());
			FontableTextView autolapOn = (FontableTextView) autolapSummary.findViewById(R.id.auto_lap_on);
			autolapOn.setTypeface(Typeface.createFromAsset(getAssets(), "Twofold-Regular.ttf"));
		}
    }
    
    /**
     * Leaves this screen only when no run is started, so a run keeps going behind the settings
     * screen.
     */
    public void settings(View v)
    {
    	launch(SettingsActivity.class, false, 4);
    	if(canFinish()) finish();
    }

	protected boolean canFinish()
	{
		return !isRunning();
	}


	/**
	 * Pending runnables are removed first so none fires against a destroyed screen; stopTracking
	 * also releases the wake lock.
	 */
	public void onDestroy()
	{
		handler.removeCallbacksAndMessages(null);
		stopTracking(); // to avoid battery leaking
		stopNotification();
		
		if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
		
		locationManager.removeUpdates();
		
		if(tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
		
		super.onDestroy();
	}
	
	/**
	 * A started run gets a notification when the screen leaves the foreground, and its state is
	 * saved if the last save is older than the interval.
	 */
	protected void onPause() {
		super.onPause();
		if(isRunning())
		{
			startNotification();
    		
    		if(new Date().getTime() > lastTimerStateDump + TIMER_DUMP_INTERVAL)
    			saveTimerState();
		}
	}
	
	/**
	 * Snapshots the run for resumeRun and LapsActivity; the last location is stored field by field
	 * so it can be rebuilt into a Location. If no location is known, the location fields are left
	 * unset and the restore skips them.
	 */
	private void saveTimerState()
	{
		TimerState state = new TimerState();
		state.logEntry.laps = laps;
		state.logEntry.distance.quantity = locationManager.getDistance();
		state.lapsTimerStart = lapsTimerStart;
		
		// number of leading placeholder laps
		state.lapsOffset = lapsAdapter.getOffset();
		
		state.paused = paused;
		state.savedAtMsec = new Date().getTime();
		state.started = started;
		state.timer = timer;
		state.day = day.date;
		
		Location loc = locationManager.getLastLocation();
		
		if(loc != null)
		{
			state.lastLatitude = loc.getLatitude();
			state.lastLongitude = loc.getLongitude();
			state.lastSpeed = loc.getSpeed();
			state.lastProvider = loc.getProvider();
			state.lastTime = loc.getTime();
		}
		
		storage.saveTimerState(state);
		lastTimerStateDump = new Date().getTime();
	}
	
	/**
	 * Restores a saved run only when this instance has not started its own, which is when no timer
	 * runnable exists yet.
	 */
	public void onResume()
	{
		super.onResume();

		stopNotification();
		
		if(timerUpdate == null)
    	{
    		resumeRun(false);
    	}

        voiceCuesPref = storage.getVoiceCuesPref();
	}

	/**
	 * Without forceOverride and with a saved run found at launch, nothing is restored here; the
	 * dialog calls back with forceOverride set. Otherwise a valid saved state rebuilds the day,
	 * the location manager, the timer and the laps, restarts the run when it was started, puts it
	 * back into pause when it was paused, and deletes the saved state so it is used only once.
	 */
	private void resumeRun(boolean forceOverride)
	{
		if(timerUpdate != null)
		{
			handler.removeCallbacks(timerUpdate);
			handler.removeCallbacks(mainTimerUpdate);
		}
		
		TimerState state = storage.getTimerState();
		
		if(wasRunning && !forceOverride)
		{
			// the resume or restart dialog decides
		} else {
			if(state != null && state.isValid() && locationManager != null)
    		{
				Calendar date = new GregorianCalendar();
				date.setTime(state.day.date);
				
				day = plan.getDay(date);
				
				Location lastLoc = null;
				
				if(state.lastProvider != null)
				{
					lastLoc = new Location(state.lastProvider);
							
					lastLoc.setLatitude(state.lastLatitude);
					lastLoc.setLongitude(state.lastLongitude);
					lastLoc.setSpeed(state.lastSpeed);
					lastLoc.setTime(state.lastTime);
				}
				
				locationManager.init(state.logEntry.distance.quantity, lastLoc);

				// Wall-clock time since the save is added to the saved timer, so time spent away
				// counts as run time unless the run was paused. Example: a saved timer of 600,000 ms
				// saved 90,000 ms ago resumes at 690,000 ms.
				timer = state.timer + (state.paused ? 0 : new Date().getTime() - state.savedAtMsec);
				lapsTimerStart = state.lapsTimerStart;
				laps = state.logEntry.laps;
				
				// The saved offset marks the leading placeholder laps as fake again so the pager
				// and lap numbering skip them.
				for(int i = 0; i < state.lapsOffset; i ++) laps.get(i).fake = true;
				
				if(laps.size() > 0)
					findViewById(R.id.more_laps).setEnabled(true);
				initLapsView();
				
				if(state.started)
				{
					// Restoring mode keeps the saved laps, skips the wait-for-fix dialog and adds
					// no new lap.
					start(true);
					
					updateLapsView();
		    		updateTimerView();
		    		updateTrackView();
				}
				
				if(state.paused)
				{
					pause();
				}
				
				storage.deleteTimerState();
    		}
		}
	}

	private void pause()
	{
		pause(true);
	}
	
	/**
	 * Setting the flag is what halts the tick runnables; with interaction set, the button is
	 * disabled and the drawer opened.
	 */
	private void pause(boolean interaction)
	{
		paused = true;
		
		speak(getString(R.string.vc_pause));
		
		if(interaction)
		{
			changeStartAndPauseButtonToPaused();
			if(!topDrawer.isOpened()) topDrawer.animateOpen();
		}
		
		activityProgressBar.pause();
	}
	
	/**
	 * New runnables are made on each resume: the first tick comes after one step while the display
	 * refreshes at once. The lap clock is restarted last through resumeLap.
	 */
	private void resume()
	{
		// restart tracking, keeping the distance so far
		double dist = locationManager.getDistance();
		stopTracking();
		locationManager.setInitDistance(dist);
		
		startTracking();
		speak(getString(R.string.vc_start));
		paused = false;
		
		changeStartAndPauseButtonToPause();
		updateTrackView();
		activityProgressBar.start();
		
		timerUpdate = new TimerUpdate();
		mainTimerUpdate = new MainTimerUpdate();
		handler.postDelayed(timerUpdate, TIME_RESOLUTION_MSEC);
		handler.post(mainTimerUpdate);
		
		resumeLap();
	}

	/**
	 * Only acts while paused, and closes the drawer that pause opened.
	 */
	public void resume(View v)
	{
		if(paused)
		{
			resume();
			changeStartAndPauseButtonToPause();
			
			if(topDrawer.isOpened()) topDrawer.animateClose();
		}
	}
	
	/**
	 * Times the first lap-clock refresh against the lap start's sub-second part: with
	 * lapsTimerStart at 12,350 ms the delay is 1000 - 350 - 100 = 550 ms, and at 0 it is 900 ms.
	 */
	private void resumeLap()
	{
		lapsTimerUpdate = new LapsTimerUpdate(currentLap());
		handler.postDelayed(lapsTimerUpdate, ONE_SECOND - lapsTimerStart % ONE_SECOND - 100);
	}
	
	/**
	 * Fails without starting when GPS is off. On a fresh start without a location fix it only
	 * shows the wait dialog; otherwise it starts the clocks, sets started, and on a fresh start
	 * records the first lap, which needs started to be set first because lap returns early
	 * otherwise.
	 */
	private void start(boolean restoring)
	{
		if(!restoring) initLaps();
		initLapsView();
		if(!locationManager.isGPSActive())
		{
			showActivateGPSDialog();
		} else {
			if(!restoring && !locationManager.isActive()) showWaitForLocationDialog();
			else {
				resume();
				
				started = true;
				
				if(!restoring) lap();
			}
		}
	}
	
	/**
	 * Neither button starts the run; the positive one only opens the system location settings, so
	 * the user presses start again afterwards.
	 */
	private void showActivateGPSDialog()
	{
		showDialog
		(
				getString(R.string.activate_gps),
				getString(R.string.activate_gps_message),
				false,
				getString(R.string.activate_gps_negative),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{}
				},
				getString(R.string.activate_gps_positive),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						
					}
				}
		);
	}
	
	/**
	 * The negative button starts without a fix from a zeroed timer and stamps the timeout time so
	 * the GPS timeout dialog waits a full GPS_TIMEOUT; the positive button keeps waiting.
	 */
	private void showWaitForLocationDialog()
	{
		showDialog
		(
				getString(R.string.wait_for_gps),
				getString(R.string.wait_for_gps_message),
				false,
				getString(R.string.wait_for_gps_negative),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{
						timer = 0;
						lastGPSTimeoutDialog = new Date().getTime();
						
						resume();
						started = true;
						lap();
					}
				},
				getString(R.string.wait_for_gps_positive),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{}
				}
		);
	}
	
	/**
	 * Shows the elapsed time computed the same way resumeRun does. Restart clears wasRunning and
	 * the saved state; resume forces resumeRun past the wasRunning check.
	 */
	private void showResumeOrRestartDialog(final TimerState state)
	{
		showDialog
		(
				getString(R.string.resume_or_restart_title),
				getString(
					R.string.resume_or_restart_message,
					formatTime(
						state.timer + (state.paused ? 0 : new Date().getTime() - state.savedAtMsec),
						false
					)
				),
				true,
				getString(R.string.restart_run),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{
						wasRunning = false;
						storage.deleteTimerState();
					}
				},
				getString(R.string.resume_run),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{
						resumeRun(true);
					}
				}
		);
	}
	
	/**
	 * Identifies the lap in progress for LapsTimerUpdate: [F,F] and [F,L1] give 0, [L1,L2] gives
	 * 2, and each later lap adds one.
	 */
	private int currentLap()
	{
		return fakingLaps() ? laps.size() - LAPS_OFFSET : laps.size();
	}
	
	/**
	 * An empty list also counts as faking.
	 */
	private boolean fakingLaps()
	{
		return laps.size() < 1 || laps.get(0).fake;
	}

	/**
	 * One button both starts and pauses: a zero timer starts a fresh run, a running timer pauses
	 * it, and a paused run ignores the press.
	 */
	public void start(View v)
	{
		if(!paused)
		{
			if(timer == 0)
			{
				start(false);
			} else {
				pause();
			}
		}
	}

	/**
	 * The notification is ongoing, shows the run time, and tapping it brings this screen back to
	 * the top instead of stacking a new copy.
	 */
	private void startNotification()
	{
		builder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_action_lanrilin)
            .setContentTitle(getString(R.string.notification_tracking))
            .setContentText(formatTime(timer, false))
            .setOngoing(true);
		
        Intent resultIntent = new Intent(this, TrackActivity.class);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                	this,
                	0,
                	resultIntent,
                	0
                );
        
        builder.setContentIntent(resultPendingIntent);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(REQUEST_LOG_RUN, builder.build());
        
        notifying = true;
	}
	
	/**
	 * The location runnable is posted at once and reposts itself every 5 s. A partial wake lock
	 * keeps the CPU running so the handler ticks continue with the screen off, and stopTracking
	 * releases it.
	 */
	private void startTracking()
	{
		locationUpdate = new LocationUpdate();
		handler.post(locationUpdate);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		
		if (!wakeLock.isHeld()) wakeLock.acquire();
		
		locationManager.startTracking();
	}
	
	private void stop()
	{
		stop(true);
	}
	/**
	 * Only a paused run can be stopped. Distance becomes miles, duration seconds and calories
	 * miles × 0.75 × weight: 5 km with weight 70 gives 3.107 miles and (int) 163.1 = 163 calories.
	 * Leading placeholder laps are cut off, all run state is reset, and with save set the entry is
	 * sent to the log screen for a result.
	 */
	private void stop(boolean save)
	{
		if(!paused) {
			return;
		}

		entry = new LogEntry();
		
		entry.distance.quantity = locationManager.getDistance() / KMS_IN_A_MILE;
		Log.d(TAG, "lm.gd: " + locationManager.getDuration());
		Log.d(TAG, "t: " + timer);
		entry.duration.quantity = timer / 1000.0;
		entry.calories = (int) (locationManager.getDistance() / KMS_IN_A_MILE * 0.75 * user.bio.weight);
		entry.laps = laps;
		
		while(entry.laps.get(0).fake)
			entry.laps = entry.laps.subList(1, entry.laps.size());
		
		entry.planned = isPlannedActivity();
		
		stopTracking();
		timer = 0;
		updateTimerView();
		initLaps();
		initLapsView();
		initTrackView();
		
		changeStartAndPauseButtonToStart();
		
		if(topDrawer.isOpened())
			topDrawer.animateClose();
		started = false;
		paused = false;
		
		speak(getString(R.string.vc_stop));
		
		if(save) {
			Intent i = new Intent(this, LogActivity.class);
			i.putExtra(EXTRA_DATE, day.date.date.getTime());
			i.putExtra("extra-entry", entry.toStorage());
			i.putExtra(EXTRA_PLANNED, entry.planned);
			i.putExtra("extra-dont-override", true);
			launchForResult(i, REQUEST_LOG_RUN);
		}
	}

	/**
	 * A run logged successfully drops any saved state and returns to the training screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_LOG_RUN && resultCode == RESULT_OK)
		{
			storage.deleteTimerState();
			
			launch(TrainActivity.class, 0);
			finish();
		}
	}

	/**
	 * Planned only when the intent asked for it and the day has at least one workout.
	 */
	private boolean isPlannedActivity()
	{
		return day.workouts != null && day.workouts.size() > 0 && isPlanned;
	}

	public void stop(View v)
	{
		stop();
	}
	
	/**
	 * The manager exists only after a first startNotification, so earlier calls just clear the
	 * flag.
	 */
	private void stopNotification()
	{
		if(notificationManager != null)
			notificationManager.cancel(REQUEST_LOG_RUN);
		notifying = false;
	}

	/**
	 * Reverses startTracking: releases the wake lock, stops the location runnable and stops the
	 * location manager.
	 */
	private void stopTracking()
	{
		if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
		
		if(locationUpdate != null)
			handler.removeCallbacks(locationUpdate);
		locationManager.stopTracking();
	}
	
	/**
	 * Setting the adapter again rebuilds every page with fresh lap values while keeping the shown
	 * position.
	 */
	private void updateLapsView()
	{
		int prevPosition = lapsPager.getCurrentItem();
		
		lapsPager.setAdapter(lapsAdapter);
		
		lapsPager.setCurrentItem(prevPosition);
	}
	
	/**
	 * The info line shows the current lap time, timer minus lapsTimerStart.
	 */
	private void updateNotification()
	{
		if(builder != null && notifying) {
	        builder.setContentText(formatTime(timer, false))
	        	.setContentInfo(
	    			formatTime(timer - lapsTimerStart, false) + " (Interval)"
	    		);
	        notificationManager.notify(REQUEST_LOG_RUN, builder.build());
		}
	}
	
	/**
	 * Refreshed every 5 s while not paused. With a fix it applies autolap, automatic cues, pace,
	 * distance, workout progress and the current lap distance. Without a fix after the start, the
	 * old distance stays on screen and the timeout dialog appears once both the last location
	 * update and the last dialog are over GPS_TIMEOUT old. Calories are recomputed on every call
	 * either way.
	 */
	private void updateTrackView()
	{
		SpannableString distText = spannedDist(0);
		SpannableString paceText = new SpannableString(getString(R.string.pace_calculating));
		
		if(locationManager.isActive())
		{
			double distanceMiles = locationManager.getDistance() / KMS_IN_A_MILE;
			double speed = locationManager.getSpeed();
			
			if(!autolapPrefs.off)
			{
				if(distanceMiles - lastLapDistance >= autolapPrefs.autolapDistanceMiles())
				{
					lap();
					// lap() set the raw distance, so this replaces it with a multiple of the
					// autolap distance: with 0.5 mi laps, 1.07 mi gives 1.07 - 0.07 = 1.0.
					lastLapDistance = distanceMiles - distanceMiles % autolapPrefs.autolapDistanceMiles();
				}
			}
			

			// Automatic cues follow the autolap distance even when autolap is off.
			if(distanceMiles - lastLapSpeakDistance >= autolapPrefs.autolapDistanceMiles())
			{
				lastLapSpeakDistance = distanceMiles - distanceMiles % autolapPrefs.autolapDistanceMiles();
				speakAuto();
			}
			
			if(speed > STOPPED_THRESHOLD)
			{
				// For a speed in km/h this gives minutes per mile: 10 gives 6.214 mph, 0.1036
				// miles a minute and a pace of 9.656, shown as 9 minutes 39 seconds.
				double paceMilesMin = speed/KMS_IN_A_MILE/60;
				paceText = spannedPace(1/paceMilesMin);
			} else {
				paceText = new SpannableString(getString(R.string.stopped));
			}

			distText = spannedDist(distanceMiles);
			
			if(day.workouts != null && day.workouts.size() > 0)
			{
				if(day.workouts.get(0).totalVolume != null)
				{
					Workout workout = day.workouts.get(0);
					double volume = workout.totalVolume.quantity;
					
					float f;
					
					if(!workout.totalVolume.isTimeVolume())
					{
						f = (float) distanceMiles / (float) volume;
					} else {
						// Time volumes are in minutes: 30 minutes run against a 60 minute workout
						// gives 0.5, and distance 2 of 4 miles also gives 0.5; progress is capped
						// at 1.
						f = (timer / 1000.0f/60.0f / (float) volume);
					}
					
					activityProgressBar.setProgress(Math.min(1f, f));
				}
			}
			
			updateLastLap();
		} else {
			if(!started)
			{
				paceText = new SpannableString("");
			} else {
				long now = new Date().getTime();
				
				distText = null;
				
				if
					(
						!showingLastGPSTimeoutDialog
						&&  lastGPSTimeoutDialog + GPS_TIMEOUT < now
						&&  locationManager.lastUpdateTime() + GPS_TIMEOUT < now
					)
				{
					lastGPSTimeoutDialog = now;
					showingLastGPSTimeoutDialog = true;
					showGPSTimeoutDialog();
				}
			}
		}
		
		paceIndicator.setText(paceText);
		
		if(distText != null) distanceIndicator.setText(distText);
		
		int cal = (int) (locationManager.getDistance() / KMS_IN_A_MILE * 0.75 * user.bio.weight);
		caloriesLabel.setText(getString(R.string.calories, cal));
		caloriesLabel.setVisibility(View.VISIBLE);
		caloriesLabel.requestLayout();
	}
	
	/**
	 * The negative button restarts the run from zero: saved state is deleted, the old handler
	 * work, tracking and location updates are stopped, init rebuilds the screen and a fresh start
	 * follows. The positive button keeps the run and clears the flag so the dialog can return
	 * later.
	 */
	private void showGPSTimeoutDialog()
	{
		showDialog
		(
				getString(R.string.gps_timeout_dialog_title),
				getString(R.string.gps_timeout_dialog_message),
				true,
				getString(R.string.gps_timeout_dialog_negative),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{
						timer = 0;
						storage.deleteTimerState();
						// The old run's updates and location manager stop before init() makes new ones.
						handler.removeCallbacksAndMessages(null);
						stopTracking();
						locationManager.removeUpdates();
						init();
						
						start(false);
						
						showingLastGPSTimeoutDialog = false;
					}
				},
				getString(R.string.gps_timeout_dialog_positive),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{
						showingLastGPSTimeoutDialog = false;
					}
				}
		);
	}
	
	/**
	 * The last 10 characters are the space and unit text, drawn smaller and lighter than the
	 * number; pace is in minutes and turned into ms for formatTime.
	 */
	private SpannableString spannedPace(double pace)
	{
		SpannableString paceText;
		paceText = new SpannableString(formatTime(((long)(pace*60*1000)), false) + " " + "min/miles");
		paceText.setSpan(
			new TypefaceSpan(this, "Roboto-Bold.ttf", 45),
			0,
			paceText.length()-10,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		paceText.setSpan(
			new TypefaceSpan(this, "RobotoCondensed-Light.ttf", 30),
			paceText.length()-10,
			paceText.length(),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		return paceText;
	}
	
	/**
	 * The last 6 characters are the space and unit text, drawn smaller than the number.
	 */
	private SpannableString spannedDist(double dist)
	{
		SpannableString distText = new SpannableString(formatDistance(dist) + " " + "miles");
		distText.setSpan(
			new TypefaceSpan(this, "Roboto-Bold.ttf", 45),
			0,
			distText.length()-6,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);

		distText.setSpan(
			new TypefaceSpan(this, "RobotoCondensed-Light.ttf", 30),
			distText.length()-6,
			distText.length(),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		
		return distText;
	}
	
	/**
	 * Shows an activating label with no fix, a weak label with a weak fix, and hides the label
	 * otherwise.
	 */
	private void updateTrackIndicator()
	{
		if(!locationManager.isActive())
		{
			showGpsIndicator(getString(R.string.gps_activating));
		} else if(locationManager.isGPSWeak()) {
			showGpsIndicator(getString(R.string.gps_weak));
		} else {
			hideGpsIndicator();
		}
	}
	
	private void showGpsIndicator(String label)
	{
		gpsIndicator.setText(label);
		gpsIndicator.setVisibility(View.VISIBLE);
	}
	
	private void hideGpsIndicator()
	{
		gpsIndicator.setVisibility(View.GONE);
	}
	
	private void initTrackView()
	{
		paceIndicator.setText("");
		distanceIndicator.setText("");
		timerIndicator.setText("");
	}
	
	/**
	 * Always uses the hours-minutes-seconds form, and also refreshes the notification.
	 */
	private void updateTimerView()
	{
		SpannableString s = Helper.stringToSpannableWithTwoStyles(
				formatTime(timer, true),
				"Roboto-Bold.ttf",
				45,
				"RobotoCondensed-Light.ttf",
				30);
		timerIndicator.setText(s);
	    
	    updateNotification();
	}
	
	/**
	 * Two placeholder laps fill the pager's visible pages until real laps push them out in lap().
	 */
	private void initLaps()
	{
		laps = new ArrayList<Lap>();
		laps.add(new Lap(true));
		laps.add(new Lap(true));
	}
	
	/**
	 * A new adapter is set and the pager moved to the last lap, the one in progress.
	 */
	private void initLapsView()
	{
		lapsPager = (ViewPager) findViewById(R.id.laps);
		lapsAdapter = new LapsAdapter();
		lapsPager.setAdapter(lapsAdapter);
		lapsPager.setCurrentItem(laps.size() - 1);
	}
	
	/**
	 * Hands the laps and placeholder offset to the laps screen as a serialized state.
	 */
	public void laps(View v)
	{
		Intent i = new Intent(this, LapsActivity.class);
		TimerState state = new TimerState();
		state.logEntry.laps = laps;
		state.lapsOffset = lapsAdapter.getOffset();
		i.putExtra(EXTRA_TIMER_STATE, state.toStorage());
		launch(i);
	}
	
	public void lmSettings(View v)
	{
		final Dialog d = new Dialog(this);
		d.setTitle("GPS Settings");
		d.setContentView(R.layout.dialog_lm_settings);
		
		Button ok = (Button) d.findViewById(R.id.ok);
		Button cancel = (Button) d.findViewById(R.id.cancel);
		final EditText interval = (EditText) d.findViewById(R.id.interval);
		final EditText gpsInactiveInterval = (EditText) d.findViewById(R.id.gpsInactiveInterval);
		final EditText istSpeedWeight = (EditText) d.findViewById(R.id.istSpeedWeight);
		
		// The inactive interval is shown in seconds, matching how the OK handler reads it back.
		interval.setText(locationManager.getInterval() + "");
		gpsInactiveInterval.setText(locationManager.getGPSInactiveInterval() / 1000 + "");
		istSpeedWeight.setText(locationManager.getIstSpeedWeight() + "");
		
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The interval has a floor of 2. The inactive interval is typed in seconds and
				// stored in ms with a floor of 1000. The speed weight is clamped to the range 0 to
				// 1. A cleared or non-numeric field keeps the dialog open and the settings as they
				// were.
				int i;
				long gii;
				double isw;
				try {
					i = Math.max(2, Integer.parseInt(interval.getText().toString()));
					gii = Math.max(1000, Integer.parseInt(gpsInactiveInterval.getText().toString()) * 1000);
					isw = Math.max(0., Math.min(1., Double.parseDouble(istSpeedWeight.getText().toString())));
				} catch (NumberFormatException e) {
					return;
				}
				
				Log.i(TAG, "setting interval: " + i);
				Log.i(TAG, "setting gii: " + gii);
				Log.i(TAG, "setting isw: " + isw);
				
				locationManager.setInterval(i);
				locationManager.setGPSInactiveInterval(gii);
				locationManager.setIstSpeedWeight(isw);
				
				d.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				d.dismiss();
			}
		});
		
		d.show();
	}
	
	/**
	 * A date extra of 0 means today without checking for a saved run; any other date looks for a
	 * valid saved run and offers the resume dialog. A planned run shows the day's title and
	 * progress label; any other run gets the default title and no progress bar.
	 */
	private void initActivity()
	{
		Intent data = getIntent();
		long time = data.getLongExtra(EXTRA_DATE, 0);
		isPlanned = data.getBooleanExtra(EXTRA_PLANNED, false);

		Date date;
		
		if(time == 0)
		{
			date = new com.lanrilin.model.Date().date;
		} else {
			TimerState state = storage.getTimerState();
			
			if(state != null && state.isValid())
			{
				wasRunning = true;
				
				showResumeOrRestartDialog(state);
			}
			
			date = new Date(time);
		}

		
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		day = plan.getDay(cal);
		
        if(isPlannedActivity())
        {
        	activityProgressBar.setProgress(0);
        	activityProgressBar.setLabel(day.primary());
        	activityNameLabel.setText(day.title(this));
        	activityNameLabel.setSelected(true);
        } else {
        	activityNameLabel.setText(getString(R.string.default_activity_title));
        	activityProgressBar.setVisibility(View.GONE);
        }
	}
	
	/**
	 * A tap on the main area speaks the status cue on demand.
	 */
	public void tapMain(View v)
	{
		speakAuto();
	}
	
	/**
	 * Speaks nothing unless the run is started. Spoken time runs 3 s ahead: 754,200 ms gives
	 * 757,200 ms, spoken as 12 minutes 37 seconds. Average pace is seconds per mile: 1,500,000 ms
	 * over 3.0 miles gives 500 s, spoken as 8 minutes 20 seconds. Each part is left out when its
	 * cue preference is off, and pace becomes the not-moving phrase at or below the stopped
	 * threshold.
	 */
	private void speakAuto()
	{
		if(isRunning())
		{
			double dist = locationManager.getDistance() / KMS_IN_A_MILE;
			int miles = (int) dist;
			
			long tot = timer + 3 * 1000;
			int totMin = (int) (tot / (60* 1000));
			int totSec = (int) ((tot - totMin * 60 * 1000) / 1000);
			
			int avgPace = (int) (timer / dist / 1000);
			int avgMinutes = avgPace / 60;
			int avgSeconds = (avgPace - avgMinutes * 60) % 60;
			
			String s = getString(R.string.vc_autolap);
			
			if(!voiceCuesPref.distanceOff)
				s += getString(R.string.vc_distance, miles + "");
			
			if(!voiceCuesPref.paceOff)
			{
				if(locationManager.getSpeed() > STOPPED_THRESHOLD)
				{
					s += getString(R.string.vc_pace, avgMinutes + "", avgSeconds + "");
				} else {
					s += getString(R.string.vc_not_moving);
				}
			}
			
			if(!voiceCuesPref.timeOff)
				s += ", " + getString(R.string.vc_time , totMin + "", totSec + "");
			
			speak(s);
		}
	}
	
	/**
	 * The engine and audio service are made on first need. Transient ducking focus lets other
	 * audio play lower, QUEUE_FLUSH drops any cue still waiting, and the focus is released by the
	 * listener set in onInit.
	 */
	private void speak(String text)
	{
		// No cue is spoken while voice cues are off in the settings.
		if(storage.getVoiceCuesPref().off) return;
		if(tts == null) tts = new TextToSpeech(this, this);
		if(am == null) am = (AudioManager) getSystemService(AUDIO_SERVICE); 
		
		final int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
			AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		
		if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
		}
	}
	
	/**
	 * Reposts itself every 5 s even when paused, so tracking resumes its display work without a
	 * new post; it also saves state once the save interval has passed.
	 */
	private class LocationUpdate implements Runnable
	{
		public void run()
		{
			if(!paused)
			{
				updateTrackView();
				updateTrackIndicator();
				
				if(new Date().getTime() > lastTimerStateDump + TIMER_DUMP_INTERVAL)
					saveTimerState();
			}
			
			handler.postDelayed(this, 5000);
		}
	}
	
	/**
	 * Stops for good when it sees the pause flag; resume posts a new instance.
	 */
	private class TimerUpdate implements Runnable
	{
		public void run()
		{
			if(!paused)
			{
				timer += TIME_RESOLUTION_MSEC;
				
				handler.postDelayed(this, TIME_RESOLUTION_MSEC);
			}
		}
	}
	
	/**
	 * Refreshes the timer text and notification once a second until paused.
	 */
	private class MainTimerUpdate implements Runnable
	{
		public void run()
		{
			if(!paused)
			{
				updateTimerView();
				handler.postDelayed(this, ONE_SECOND);
			}
		}
	}
	
	/**
	 * Writes the elapsed lap time in whole seconds into the last lap each second, and stops once
	 * paused or once currentLap no longer matches the lap it was made for.
	 */
	private class LapsTimerUpdate implements Runnable
	{
		private int lap;
		
		public LapsTimerUpdate(int lap)
		{
			this.lap = lap;
		}
		
		public void run()
		{
			if(!paused && lap == currentLap())
			{
				int index = laps.size() - 1;
				Lap lap = laps.get(index);
				lap.time = (timer - lapsTimerStart) / 1000;
				laps.set(index, lap);
				updateLapsView();
				handler.postDelayed(this, ONE_SECOND);
			}
		}
	}
	
	/**
	 * Pages read the outer laps list directly, so a replaced list is seen too.
	 */
	private class LapsAdapter extends PagerAdapter
	{
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		public int getCount()
		{
			return laps.size();
		}
		
		/**
		 * Half-width pages put two laps on screen at once.
		 */
		public float getPageWidth(int position)
		{
			return .5f;
		}
		
		/**
		 * Gives 2 for an empty list, 1 when the first lap is a placeholder and 0 otherwise; lap()
		 * leaves at most one placeholder once laps begin.
		 */
		public int getOffset()
		{
			return (laps.size() == 0) ? 2 : (laps.get(0).fake) ? 1 : 0;
		}

		public Object instantiateItem(ViewGroup container, int position)
		{
			View lap = getLayoutInflater().inflate(R.layout.lap, container, false);
			Lap l = laps.get(position);
			
			if(!l.fake)
			{
				TextView count = (TextView) lap.findViewById(R.id.count);
				// Numbers skip placeholders: for [F,L1] the lap at position 1 shows 1, and for
				// [L1,L2] positions 0 and 1 show 1 and 2.
				count.setText((position + 1 - getOffset()) + "");
				
				((LapView)lap).setDistance(l.getDistance(TrackActivity.this, 18));
				((LapView)lap).setPace(l.getPace(TrackActivity.this, 16));
				((LapView)lap).setCurrent(l.current);
			} else {
				lap.setBackgroundResource(android.R.color.transparent);
			}
			
			container.addView(lap);
			
			return lap;
		}

		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
		
		/**
		 * Returning POSITION_NONE makes every change notice rebuild all pages.
		 */
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
	}
	
	/**
	 * Sets the current lap's distance to the miles run since it began.
	 */
	private void updateLastLap()
	{
		Lap last = laps.get(laps.size()-1);
		last.distance = (float) (locationManager.getDistance() / KMS_IN_A_MILE - lastLapDistance);
		laps.set(laps.size()-1, last);
	}

	public void lap(View v)
	{
		lap();
	}
	
	private boolean isRunning()
	{
		return started;
	}
	
	/**
	 * Does nothing unless the run is started. The finished lap is announced with its number and
	 * pace only for manual laps that are not placeholders: finishing L1 in [F,L1] gives 2 - 1 = 1,
	 * and a pace of 545,000 ms is 9 minutes 5 seconds. A new lap is then appended and the lap
	 * distance and time restart from the current values.
	 */
	private void lap()
	{
		if(isRunning())
		{
			updateLastLap();
			
			Lap last = laps.get(laps.size() - 1);
			last.current = false;
			
			if
				(
					!last.fake
				&&	autolapPrefs.off
				)
			{
				int number =  laps.size() - (fakingLaps() ? 1 : 0);
				int minutes = (int) (last.getPaceMsec() / (60 * 1000));
				int seconds = (int) ((last.getPaceMsec() - minutes * 60 * 1000) / 1000);
				String s = getString(R.string.vc_lap, "" + number);
				
				if(last.getPaceMsec() > 0)
				{
					s += " " + getString(R.string.vc_pace, "" + minutes, "" + seconds);
				}
				
				speak(s);
			}
			
			lastLapDistance = locationManager.getDistance() / KMS_IN_A_MILE;
			
			laps.add(new Lap());
			
			lapsAdapter.notifyDataSetChanged();
			
			// Drops the first placeholder once the list grows past two: [F,F] becomes [F,F,L1]
			// then [F,L1], and the next lap turns [F,L1,L2] into [L1,L2].
			if(fakingLaps() && laps.size() > LAPS_OFFSET)
			{
				List<Lap> tmp = new ArrayList<Lap>();

				for(int i = 1; i < laps.size(); i ++)
					tmp.add(i - 1, laps.get(i));
				
				laps = tmp;
				
				lapsAdapter = new LapsAdapter();
				
				lapsPager.setAdapter(lapsAdapter);
			}

			lapsPager.setCurrentItem(laps.size() - 1);
			lapsTimerStart = timer;
			resumeLap();
			findViewById(R.id.more_laps).setEnabled(true);
		}
	}
	
	private void changeStartAndPauseButtonToPause()
	{
		startAndPauseButton.setEnabled(true);
		startAndPauseButton.setText("");
		startAndPauseButton.setBackgroundResource(R.drawable.pause_button);
		startAndPauseButton.setFocusable(true);
	}
	
	/**
	 * Disabled while paused so start(View) cannot fire; the run continues through resume(View).
	 */
	private void changeStartAndPauseButtonToPaused()
	{
		startAndPauseButton.setEnabled(false);
		startAndPauseButton.setText("");
		startAndPauseButton.setBackgroundResource(R.drawable.paused_button);
		startAndPauseButton.setFocusable(false);
	}
	
	private void changeStartAndPauseButtonToStart()
	{
		startAndPauseButton.setEnabled(true);
		startAndPauseButton.setText(getString(R.string.start));
		startAndPauseButton.setBackgroundResource(R.drawable.blue_button);
		startAndPauseButton.setFocusable(true);
	}

	/**
	 * From API level 15, the listener gives back audio focus when an utterance ends or fails.
	 */
	@Override
	public void onInit(int status) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {}
				@Override
				public void onError(String utteranceId) {
					if(am != null) am.abandonAudioFocus(TrackActivity.this);
				}
				public void onDone(String id) {
					if(am != null) am.abandonAudioFocus(TrackActivity.this);
				}
	        });
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {}

	public static String formatDistance(double dist)
	{
		return formatDistance(dist, 2);
	}
	
	/**
	 * Builds a pattern of "##" plus a point and d optional digits: d = 2 gives "##.##", so 3.14159
	 * becomes 3.14 and 3.0 becomes 3 without a point.
	 */
	public static String formatDistance(double dist, int d)
	{
		String f = "##";
		f += (d > 0 ? "." : "");
		while(d --> 0) f += "#";
		
		DecimalFormat format = new DecimalFormat(f);
		format.setDecimalSeparatorAlwaysShown(false);
		return format.format(dist);
	}
	
	
	private static final long ONE_SECOND = 1000;
	private static final double METERS_IN_A_MILE = 1609.344;

	/**
	 * Splits ms into truncated hours, minutes and seconds, each padded to two digits by the
	 * pattern: 3,725,000 ms gives 01, 02 and 05. Without withHMS, hours appear only when above 0.
	 */
	public static String formatTime(long time, boolean withHMS)
	{
		DecimalFormat format = new DecimalFormat("#00.###");
		format.setDecimalSeparatorAlwaysShown(false);
		
		long hours = time / (60 * 60 * 1000);
		long minutes = (time % (60 * 60 * 1000)) / (60 * 1000);
		long seconds = ((time % (60 * 60 * 1000)) % (60 * 1000)) / ONE_SECOND;
		
		if(withHMS)
		{
			return LanriLinApplication.getAppContext().getString
					(
						R.string.timeHMS,
						format.format(hours),
						format.format(minutes),
						format.format(seconds)
					);
		} else {
		
			if(hours > 0)
			{
				return LanriLinApplication.getAppContext().getString
						(
							R.string.timeWithColumns,
							format.format(hours),
							format.format(minutes),
							format.format(seconds)
						);
			} else {
				return LanriLinApplication.getAppContext().getString
						(
							R.string.timeWithColumnsMS,
							format.format(minutes),
							format.format(seconds)
						);
			}
		}
	}
}
