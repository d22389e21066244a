/*
 * Shows one day of the training plan, chosen by the position extra, with its texts and the log
 * entries recorded for its date. showDay loads the day and its log day from storage and rebuilds
 * the entry rows through showLogs. showLogs inflates each row with getLogView and tags it with a
 * LogTag, which the row buttons read to edit, delete or show laps of the right entry. Each row has
 * a controls panel that selectLog expands or collapses, using an open height measured once in
 * onWindowFocusChanged. Edits and deletions re-run showDay and set RESULT_OK so the caller knows
 * the logs changed.
 */
package com.lanrilin.lanrilin;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.lanrilin.client.RequestRunnable;
import com.lanrilin.model.Day;
import com.lanrilin.model.LogDay;
import com.lanrilin.model.LogEntry;
import com.lanrilin.model.Logs;

import java.text.SimpleDateFormat;

public class DayActivity extends BaseActivity {
	private static final String TAG = "LanriLin - DayActivity";
	
	private Day day;
	private LogDay logs;
	private FontableTextView title;
	private FontableTextView primary;
	private FontableTextView secondary;
	private FontableTextView description;
	private LinearLayout buttons;
	private LinearLayout logList;
	private int position;
	
	private int logControlsOpenHeight;
	private int selectedLogPosition;
	private View selectedLog;
	private View selectedLogArrow;
	private View selectedLogControls;

	@Override
	protected boolean isTopLevel() {
		return false;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_day);
		super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // The launching intent must carry extras with a position that indexes plan.getDays().
        this.position = i.getExtras().getInt("position");
        this.title = (FontableTextView)findViewById(R.id.title);
		this.primary = (FontableTextView)findViewById(R.id.primary);
		this.secondary = (FontableTextView)findViewById(R.id.secondary);
		this.description = (FontableTextView)findViewById(R.id.description);
		this.buttons = (LinearLayout)findViewById(R.id.buttons);
		this.logList = (LinearLayout)findViewById(R.id.log_list);
		showDay();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; goto parent activity.
	            this.finish();
	            return true;
	        default:
	            // Every other menu item is also reported as handled, without any action.
	            return true;
	    }
	}

	private void showDay() {
		Logs ls = this.storage.getLogs();
		this.day = (Day) this.plan.getDays().get(this.position);
		
		// Title pattern is the full weekday name, abbreviated month and two-digit day of month, in
		// the default locale.
		setActionBarTitle(new SimpleDateFormat("EEEE, MMM dd").format(day.date.date));
		// This may be null when nothing is logged for this date; showLogs and checkDisplayButtons
		// handle that case.
		this.logs = ls.getLogDay(day.date.date);

        title.setText(day.title(this));
        primary.setText(day.primary());
        description.setText(day.secondary());
        
        showLogs();
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void log(@SuppressWarnings("UnusedParameters") View v) {
        // Starts a new entry (index -1) flagged as planned; addLog does the same with the flag
        // off.
        startLogEdit(true, -1);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void run(@SuppressWarnings("UnusedParameters") View v) {
		Intent i = new Intent(this, TrackActivity.class);
		i.putExtra("date", day.date.date.getTime());
		i.putExtra("planned", true);
		// The tracker is launched with request code 1; onActivityResult here reacts only to
		// LOG_REQUEST.
		launch(i, 1);
	}
    
    @SuppressWarnings("UnusedDeclaration")
    public void addLog(@SuppressWarnings("UnusedParameters") View v) {
        startLogEdit(false, -1);
    }
    
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Runs once. By the first focus, the last row's controls have been laid out at their
		// natural height, so that height is kept as the open height. The panel is then collapsed
		// to 0 and made visible so later animations can open it.
		if (selectedLogControls != null && logControlsOpenHeight == 0) {
			logControlsOpenHeight = selectedLogControls.getMeasuredHeight();
			((LinearLayout.LayoutParams)selectedLogControls.getLayoutParams()).height = 0;
            selectedLogControls.requestLayout();
			selectedLogControls.setVisibility(View.VISIBLE);
		}
		checkDisplayButtons();
	    super.onWindowFocusChanged(hasFocus);
	}
	
	public void selectLog(View v) {
		// Collapses the previous selection first. animateHeight does nothing at the target height,
		// so collapsing an already closed row is harmless.
		if (selectedLog != null) {
			animateHeight(selectedLogControls, 0);
			selectedLogArrow.setVisibility(View.VISIBLE);
		}
		
		LogTag tag = (LogTag) v.getTag();
		// Tapping the selected row again only leaves it collapsed and clears the selection.
		if (tag.index == selectedLogPosition) {
			selectedLogPosition = -1;
		} else {
			selectedLogPosition = tag.index;
            selectedLogControls = v.findViewById(R.id.run_log_control);
			selectedLogArrow = v.findViewById(R.id.down);
			selectedLog = v;
			// Expands to the height measured in onWindowFocusChanged; the arrow stays hidden while
			// the row is open.
			animateHeight(selectedLogControls, logControlsOpenHeight);
			selectedLogArrow.setVisibility(View.INVISIBLE);
		}
	}
	
	private void animateHeight(final View v, int to) {
		// Skips the animation when the view is already at the target height. Each frame writes the
		// animated value into the LayoutParams height over 150 ms, so the view's params must be
		// LinearLayout.LayoutParams.
		if (v.getHeight() != to) {
			ValueAnimator animator = ValueAnimator.ofInt(v.getHeight(), to);
			animator.setDuration(150);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Integer val = (Integer) animation.getAnimatedValue();
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
					params.height = val;
					v.setLayoutParams(params);
					v.requestLayout();
				}
			});
			animator.start();			
		}
	}
	
	/**
	 * Index -1 means a new entry.
	 */
	private void startLogEdit(boolean planned, int index) {
		// index selects the entry in the log day, and the date is sent as epoch milliseconds. The
		// result returns to onActivityResult under LOG_REQUEST.
		Intent i = new Intent(this, LogActivity.class);
		i.putExtra("index", index);
		i.putExtra("date", day.date.date.getTime());
		i.putExtra("planned", planned);
		startActivityForResult(i, TrainActivity.LOG_REQUEST);
	}
	
	private void showLogs() {
		// With no log day, the rows are cleared and the buttons rechecked.
		if (logs == null) {
			this.logList.removeAllViews();
			checkDisplayButtons();
			return;
		}
		this.logList.removeAllViews();
		// Rows are rebuilt from scratch, so the selection is reset.
		selectedLogPosition = -1;
		selectedLogControls = null;
		for (int i=0; i<logs.entries.size(); i++) {
			LogEntry entry = logs.entries.get(i);
			LogTag tag = new LogTag();
			tag.index = i;
			// The same tag goes on the row and on its edit, delete and laps buttons, so each
			// handler knows which entry it acts on and whether it was planned.
			tag.planned = entry.planned;
			View logView = getLogView(entry);
			
			View edit = logView.findViewById(R.id.edit);
			View delete = logView.findViewById(R.id.delete);
			View controls = logView.findViewById(R.id.run_log_control);
			View viewLaps = logView.findViewById(R.id.view_laps);

			logView.setTag(tag);
			edit.setTag(tag);
			delete.setTag(tag);
			viewLaps.setTag(tag);
			
			// Until the open height is measured, the last row keeps its natural height so
			// onWindowFocusChanged can measure it. All other rows start collapsed.
			if (i == logs.entries.size() -1 ) {
				selectedLogControls = controls;
			}
			if (i < logs.entries.size() - 1 || logControlsOpenHeight != 0) {
				((LinearLayout.LayoutParams)controls.getLayoutParams()).height = 0;
				controls.requestLayout();
			}
			
			this.logList.addView(logView);
		}
		
		checkDisplayButtons();
	}
	
	private void checkDisplayButtons() {
		// Buttons are hidden when the planned workout is already logged. The second check hides
		// them whenever the day's total volume is zero, overriding the first.
		if (logs != null && logs.plannedIsLogged()) {
			buttons.setVisibility(View.GONE);
		} else {
			buttons.setVisibility(View.VISIBLE);
		}
		if (day.totalVolumeValue() == 0) {
			buttons.setVisibility(View.GONE);
		}
	}
	
	private View getLogView(LogEntry entry) {
		LayoutInflater vi = LayoutInflater.from(this);
		View v = vi.inflate(R.layout.log, null);
		FontableTextView distance = (FontableTextView)v.findViewById(R.id.distance);
		FontableTextView duration = (FontableTextView)v.findViewById(R.id.duration);
		FontableTextView pace = (FontableTextView)v.findViewById(R.id.pace);
		FontableTextView calories = (FontableTextView)v.findViewById(R.id.calories);
		FontableTextView notes = (FontableTextView)v.findViewById(R.id.notes);
		FontableTextView effort = (FontableTextView)v.findViewById(R.id.effort);

		String dist = getString(R.string.day_log_distance, TrackActivity.formatDistance(entry.distance.quantity));
		distance.setText(Helper.stringToSpannableWithTwoStyles(dist, "RobotoCondensed-Light.ttf", 16, "Roboto-Bold.ttf", 20));
		// The duration quantity is multiplied by 1000 before formatTime, and pace() by 60 000; a
		// pace of 5.5, for example, becomes 330 000.
		String dur = getString(R.string.day_log_duration, TrackActivity.formatTime((long) (entry.duration.quantity * 1000), false));
		duration.setText(Helper.stringToSpannableWithTwoStyles(dur, "RobotoCondensed-Light.ttf", 16, "Roboto-Bold.ttf", 20));
		String pac = getString(R.string.day_log_pace, TrackActivity.formatTime((long) (entry.pace() * 60 * 1000), false));
		pace.setText(Helper.stringToSpannableWithTwoStyles(pac, "RobotoCondensed-Light.ttf", 16, "Roboto-Bold.ttf", 20));
		calories.setText(getString(R.string.day_log_calories, entry.calories + ""));
		// The notes row is hidden for null or empty notes, and the laps button is hidden when the
		// entry has no laps.
		if (entry.notes != null && entry.notes.length() > 0) {
			notes.setText(entry.notes);
		} else {
			notes.setVisibility(View.GONE);
		}
		
		effort.setText(getString(R.string.day_log_effort, entry.getEffort(this)));

		if (entry.laps.size() == 0) {
			v.findViewById(R.id.view_laps).setVisibility(View.GONE);
		}
		// The row is inflated with a null parent, so the root's XML layout parameters are dropped;
		// full width and wrap-content height are set here instead.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		return v;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TrainActivity.LOG_REQUEST) {
	        // Only a successful edit refreshes the screen and is passed on to the caller as
	        // RESULT_OK.
	        if(resultCode == RESULT_OK){ 
				showDay();
				setResult(RESULT_OK);
	        }
        }
    }

	@Override
	protected void onLogUpdate() {
		showDay();
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void edit(View v) {
		LogTag tag = (LogTag) v.getTag();
		startLogEdit(tag.planned, tag.index);
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void delete(View v) {
		// The tag is final so the dialog listener can reach it; Cancel only dismisses the dialog.
		final LogTag tag = (LogTag) v.getTag();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.delete_log_title));
		dialogBuilder.setMessage(getString(R.string.delete_log_message));
		dialogBuilder.setPositiveButton(getString(R.string.delete_log_delete), new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("UnusedParameters") DialogInterface dialog, @SuppressWarnings("UnusedParameters") int whichButton) {
				deleteLog(tag);
			}});
		dialogBuilder.setNegativeButton(getString(R.string.delete_log_cancel), null);
		dialogBuilder.show();
	}
	
	private void deleteLog(final LogTag tag) {
		// Callback for the server request. It removes the entry at the tagged index from the local
		// log day, writes the log day back to storage, refreshes the screen and reports RESULT_OK.
		RequestRunnable dr = new RequestRunnable() {
			@Override
			public void run() {
				DayActivity.this.logs.entries.remove(tag.index);
				Logs log = DayActivity.this.storage.getLogs();
				log.setLogDay(DayActivity.this.logs);
				DayActivity.this.storage.saveLogs(log);
				DayActivity.this.showDay();
				DayActivity.this.setResult(RESULT_OK);
			}
		};
		// With more than one entry, only that entry is deleted on the server; removing the last
		// one deletes the whole log day instead. The local update is the same either way.
		if (logs.entries.size() > 1) {
			this.client.deleteLogEntry(this.user.id, this.logs.date, tag.index, dr);
		} else {
			this.client.deleteLogDay(this.user.id, this.logs.date, dr);
		}
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void laps(View v) {
		LogTag tag = (LogTag) v.getTag();
		Intent i = new Intent(this, LapsActivity.class);
		// The laps screen receives the entry index and the date in epoch milliseconds.
		i.putExtra("index", tag.index);
		i.putExtra("date", this.day.date.date.getTime());
		this.startActivity(i);
	}
	
    /**
     * index is the entry's position in logs.entries when showLogs built the rows; planned copies
     * the entry's flag.
     */
    private class LogTag {
        public int index;
        public boolean planned;
    }
}
