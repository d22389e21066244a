/*
 * Shows the user's training plan as a scrolling list of weeks and keeps it in step with the server
 * and the current date. The list code assumes eight rows per week: a header, then seven days.
 * onCreate draws any plan already held, then fetches the plan and then the log in a chain, saves
 * both and redraws through showPlan. showPlan rebuilds TrainListAdapter, restores the scroll
 * offset or jumps to today, and adds a floating today button that WeeksListScrollListener pins
 * above or below the list and that TodayClickListener uses to scroll back. Results from the edit,
 * log and detail screens lead back to a fetch or a redraw.
 */
package com.lanrilin.lanrilin;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanrilin.client.APILog;
import com.lanrilin.client.APIPlan;
import com.lanrilin.client.RequestData;
import com.lanrilin.client.RequestRunnable;
import com.lanrilin.model.Logs;
import com.lanrilin.model.Pace;

import java.util.Date;
import java.util.List;

public class TrainActivity extends BaseActivity {
	
	private static final String TAG = "lanrilin - TrainActivity";

	/**
	 * In milliseconds, as Handler.postDelayed takes it.
	 */
	private static final int CHECK_TODAY_POSITION_INTERVAL = 10000;

	private Logs logs;
	private Pace paces;
	private RelativeLayout todayView;
	private ListView weeksList;
	public static final String EXTRA_WEEK_NUMBER = "week-number";
	public static final String EXTRA_WEEK_START = "week-start";
	public static final String EXTRA_POSITION = "position";
	public static final int EDIT_WEEK_REQUEST = 0;
	public static final int LOG_REQUEST = 1;
	public static final int DETAILS_REQUEST = 2;
	public static final String EXTRA_PLANNED = "planned";
	public static final String EXTRA_DATE = "date";
	public static final String EXTRA_INDEX = "index";

	private TrainListAdapter adapter;
	
	private int todayViewHeight;
	public static final int TODAY_BUTTON_ANIM_DURATION = 300;
	/**
	 * Rows kept above today when scrolling up to it; the first selection in showPlan uses the same
	 * offset, 2, as a literal.
	 */
	public static final int TODAY_POSITIONS_TOP = 2;
	/**
	 * Rows past today used as the scroll target when today lies below the visible rows.
	 */
	public static final int TODAY_POSITIONS_BOTTOM = 5;
	
	/**
	 * List position of today's row when the list was last drawn; comparing it with
	 * plan.todayPosition() reveals that the date has changed.
	 */
	private int todayPosition;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_train);
		super.onCreate(savedInstanceState);

		logs = storage.getLogs();
		paces = storage.getPaces();

		// With a plan already held, it is drawn at once and the refresh runs without the progress
		// display, which getPlanAndLog turns back on only after both requests succeed; without
		// one, the fetch shows progress as usual.
		if (plan != null) {
			showPlan(false);
			client.setShowProgress(false);
			getPlanAndLog(true);
		} else {
			getPlanAndLog(true);
		}
		
		setActionBarTitle(getString(R.string.train_title, user.displayName()));
		
		// Re-checks today's position every 10 seconds, so the list follows the date when it
		// changes while the screen is open; onDestroy stops it.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	checkTodayPositionChanged();
		            handler.postDelayed(this, CHECK_TODAY_POSITION_INTERVAL);
		        }
		}, CHECK_TODAY_POSITION_INTERVAL);		
		
	}
	
	/**
	 * Rebuilds the adapter from the inherited plan plus the current logs and paces on every call.
	 * When forceRefreshToday is false and the list already exists, the scroll position is kept.
	 * Otherwise the list jumps to today and the today button is set up again.
	 */
	private void showPlan(boolean forceRefreshToday) {
		List<TrainListItem> items = plan.toDayListItems(logs, paces, this);
		int prevPosition = 0;
		int top = 0;
		boolean firstTime = adapter == null;
		if(firstTime) {
			weeksList = (ListView) findViewById(R.id.weeks_list);
			weeksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Rows 0, 8, 16 and so on are week headers, so only day rows open the details
					// screen.
					if(pos % 8 != 0) { // skip week headers
						Intent i = new Intent(TrainActivity.this, DayActivity.class);
						// Turns a list position into a day index by removing one header per week.
						// For example, position 9 (week 2, first day) gives 9 - 1 - 1 = 7, and
						// position 1 gives 0.
						i.putExtra(EXTRA_POSITION, pos - pos / 8 - 1);
						startActivityForResult(i, DETAILS_REQUEST);
					}
				}
			});
		} else {
			// Records the first visible row and its pixel offset before the adapter is replaced,
			// so setSelectionFromTop can put the list back where it was.
			prevPosition = weeksList.getFirstVisiblePosition();
			top = weeksList.getChildAt(0).getTop();
		}
		// Labels "#1", "#2" and so on, one per week, serve as the fast-scroll index;
		// getPositionForSection maps each to its header row.
		Object[] sections = new Object[plan.numberOfWeeks()];
		for (int i = 0; i < sections.length; i++) {
			sections[i]=("#" + (i + 1));
		}
		
		adapter = new TrainListAdapter(this, R.layout.train_list_row_future, items, sections);
		weeksList.setAdapter(adapter);
		
		todayPosition = plan.todayPosition();
		
		if(firstTime || forceRefreshToday) {
			// Puts today two rows below the top; with today at position 20, row 18 becomes the
			// first visible row.
			weeksList.setSelection(todayPosition - 2);
		} else {
			weeksList.setSelectionFromTop(prevPosition, top);
		}

		if(firstTime || forceRefreshToday) {
			// Eight rows per week gives the total row count, for example 96 for 12 weeks; the
			// today button is set up only when today falls inside the plan.
			if(todayPosition < plan.numberOfWeeks() * 8) { // not at end
				todayView = (RelativeLayout) findViewById(R.id.today);
				todayView.setVisibility(View.GONE);
								
				// The listener keeps the todayPosition it was built with, so a change of date
				// needs this block to run again, which happens through showPlan(true).
				WeeksListScrollListener scrollListener = new WeeksListScrollListener(todayPosition);
				weeksList.setOnScrollListener(scrollListener);
				if(todayView != null) todayView.setVisibility(View.GONE);
				MiniCalendarSheet todayButton = new MiniCalendarSheet(this, null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				todayButton.setLayoutParams(params);
				todayButton.setDate(new Date());
				todayButton.setToday(true);
				todayButton.setOnClickListener(new TodayClickListener(weeksList, scrollListener, todayPosition));
				todayView.addView(todayButton);
				// Height in pixels of the floating button area (50dp plus 10dp twice); onScroll
				// shows the button below the list once no more than this much of today's row is
				// visible.
				todayViewHeight = Helper.dpToPx(50) + Helper.dpToPx(10) * 2;
			}
		}
	}
	
	/**
	 * Scrolls the list back to today from whichever side the floating button is pinned to, using
	 * the direction WeeksListScrollListener last recorded.
	 */
	private class TodayClickListener implements View.OnClickListener {
		private ListView list;
		private WeeksListScrollListener scroll;
		private int todayPosition;
		
		public TodayClickListener(ListView list, WeeksListScrollListener scroll, int todayPosition) {
			this.list = list;
			this.scroll = scroll;
			this.todayPosition = todayPosition;
		}
		
		@Override
		public void onClick(View v) {
			int target;
			if(scroll.isTodayAbove()) {
				target = todayPosition - TrainActivity.TODAY_POSITIONS_TOP;
			} else {
				target = todayPosition + TrainActivity.TODAY_POSITIONS_BOTTOM;
			}
			
			// less animation for long scrolls
			int span = target - list.getFirstVisiblePosition() + list.getChildCount() / 2;
			if(Math.abs(span) > 10) {
				// For long scrolls, the list first jumps to a row just past the target on the side
				// it is coming from, so the smooth scroll that follows only covers a few rows.
				list.setSelection(scroll.isTodayAbove() ? target + list.getCheckedItemCount() + TODAY_POSITIONS_BOTTOM : target - list.getChildCount() - TODAY_POSITIONS_BOTTOM);
				list.smoothScrollToPosition(target);
			} else {
				list.smoothScrollToPosition(target);					
			}
		}
	}
	
	/**
	 * Decides from each scroll event whether today's row is visible. If it is not, the listener
	 * pins the floating today button to the top or bottom of the list and hides the in-list today
	 * date, so only one today marker shows.
	 */
	private class WeeksListScrollListener implements AbsListView.OnScrollListener {
		private int todayPosition;
		private boolean todayAbove;
		private boolean todayBelow;
		
		public boolean isTodayAbove() {
			return todayAbove;
		}

		public WeeksListScrollListener(int todayPosition) {
			this.todayPosition = todayPosition;
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if(todayView != null) {
				int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
				// Today is the first visible row or has scrolled off the top.
				if(firstVisibleItem >= todayPosition) {
					showTodayAbove();
				} else if (lastVisibleItem < todayPosition + 1) {
					View todayRow = weeksList.getChildAt(todayPosition - firstVisibleItem);
					if(todayRow != null) {
						int todayVisibleHeight = weeksList.getHeight() - todayRow.getTop();
						if(todayVisibleHeight <= todayViewHeight) {
							showTodayBelow();
						} else {
							hideToday();
						}
					} else {
						showTodayBelow();
					}
				} else if (firstVisibleItem < todayPosition && todayPosition < firstVisibleItem + visibleItemCount - 1) {
					hideToday();
				}
			}
		}
		
		private void showTodayAbove() {
			// The todayAbove and todayBelow flags stop the layout change and transition from
			// restarting on every scroll event while the button stays on the same side.
			if(!todayAbove) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) todayView.getLayoutParams();
				// Clearing the opposite rule first stops the view from being aligned to both the
				// top and the bottom of the parent.
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				todayView.setLayoutParams(params);
				todayView.setVisibility(View.VISIBLE);
				TransitionDrawable transition = (TransitionDrawable) todayView.getBackground();
				transition.startTransition(TODAY_BUTTON_ANIM_DURATION);
				adapter.hideToday();
				todayAbove = true;
				todayBelow = false;
			}
		}
		
		/**
		 * Runs on each matching scroll event without a flag check; the calls are simple visibility
		 * changes.
		 */
		private void hideToday() {
			adapter.showToday();
			todayView.setVisibility(View.GONE);
			todayAbove = false;
			todayBelow = false;
		}
		
		private void showTodayBelow() {
			if(!todayBelow) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) todayView.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				todayView.setLayoutParams(params);
				todayView.setVisibility(View.VISIBLE);
				TransitionDrawable transition = (TransitionDrawable) todayView.getBackground();
				transition.startTransition(TODAY_BUTTON_ANIM_DURATION);
				adapter.hideToday();
				todayBelow = true;
				todayAbove = false;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.train, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Catches a change of date that happened while the activity was in the background.
		checkTodayPositionChanged();
	}

	@Override
	protected void onDestroy() {
		// Removes the self-reposting check so it stops firing after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	protected void checkTodayPositionChanged() {
		// the plan may still be loading
		if(plan != null && todayPosition != plan.todayPosition()) {
			showPlan(true);
		}
	}

	/**
	 * The tag holds the first day's date for the week, set by TrainListAdapter from the row after
	 * the header.
	 */
	public void editWeek(View v) {
		Intent i = new Intent(this, EditWeekActivity.class);
		i.putExtra(EXTRA_WEEK_START, (Date) v.getTag());
		startActivityForResult(i, EDIT_WEEK_REQUEST);
	}

	/**
	 * Opens the log screen for the plan's current day, marked as a planned session.
	 */
	public void log(View v) {
		Intent i = new Intent(this, LogActivity.class);
		i.putExtra(EXTRA_DATE, plan.getToday().date.date.getTime());
		i.putExtra(EXTRA_PLANNED, true);
		startActivityForResult(i, LOG_REQUEST);
	}

	public void run(View v) {
		Intent i = new Intent(this, TrackActivity.class);
		i.putExtra(EXTRA_DATE, plan.getToday().date.date.getTime());
		i.putExtra(EXTRA_PLANNED, true);
		// Goes through the inherited launch method rather than startActivityForResult; the result
		// still arrives with LOG_REQUEST.
		launch(i, LOG_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_WEEK_REQUEST && resultCode == RESULT_OK) {
			// The edit screen returns a 1-based week number, and the server call takes it 0-based:
			// 3 becomes "2", and a missing extra becomes "0".
			int weekNumber = data.getIntExtra("number", 1) - 1;
			String json = data.getStringExtra("week");

			// On success, the whole plan and log are fetched again so that every week reflects the
			// edit.
			client.putWeekDays(user.id, Integer.toString(weekNumber), new RequestData(json), new RequestRunnable() {
				@Override
				public void run() {
					if (result.ok()) {
						getPlanAndLog(true);
					} else {
						Log.i(TAG, "not ok");
					}
				}
			});
		} else if ((requestCode == DETAILS_REQUEST || requestCode == LOG_REQUEST) && resultCode == RESULT_OK) {
			// These screens save logs to storage, so onLogUpdate only needs to reload and redraw.
			onLogUpdate();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onLogUpdate() {
		logs = storage.getLogs();
		// Redraws while keeping the current scroll position, then lets the base class run its own
		// update.
		showPlan(false);
		super.onLogUpdate();
	}

	/**
	 * Fetches the plan, then the log, in sequence. Storage is written and progress is turned back
	 * on only when both succeed. If the plan fetch fails, nothing changes. If the log fetch fails,
	 * the plan field already holds the new plan, but nothing is saved or redrawn. Every call in
	 * this class passes true for show.
	 */
	private void getPlanAndLog(final boolean show) {
		client.getPlan(user.id, new RequestRunnable() {
			@Override
			public void run() {
				if (result.ok()) {
					plan = APIPlan.fromGetPlan(result.getResponse());
					client.getLog(user.id, new RequestRunnable() {
						@Override
						public void run() {
							if (result.ok()) {
								logs = APILog.fromGetLog(result.getResponse());
								storage.savePlan(plan);
								storage.saveLogs(logs);
								client.setShowProgress(true);
								if(show) {
									showPlan(false);
								}
							}
						}
					});
				} else {
					Log.i(TAG, "not ok");
				}
			}
		});

	}

}
