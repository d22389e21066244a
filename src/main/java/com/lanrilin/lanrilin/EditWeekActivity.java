/*
 * Lets the user reorder the days of one plan week by dragging, with the fixed dates shown in a
 * column beside the draggable rows. The week is identified by the week-start extra. The adapter
 * gets a copy of the day keys and reorders it along with the rows. On done, save compares that
 * copy with the original order. Only if the order changed does it return a JSON body with the new
 * order and the week number; otherwise the activity just finishes.
 */
package com.lanrilin.lanrilin;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.lanrilin.model.Plan;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditWeekActivity extends BaseModalActivity {
	@SuppressWarnings({"DuplicateStringLiteralInspection", "InstanceVariableMayNotBeInitialized"})
    private static final String TAG = "lanrilin - EditWeekActivity";
	
	/**
	 * Day keys in Sunday-first order. The adapter gets a clone, so drops never change this array,
	 * which save uses as the baseline.
	 */
	private static final String originalWeek[] = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
	
	private ListView datesList;
	private DragSortListView weekList;
	private EditWeekListAdapter weekAdapter;
	private Plan plan;
	private int weekNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_edit_week);
		
		weekList = (DragSortListView)findViewById(R.id.week);
		datesList = (ListView)findViewById(R.id.dates);
		
		plan = storage.getPlan();

		Intent i = getIntent();
		Date start = (Date)i.getExtras().get("week-start");
		weekNumber = plan.weekNumberStartingAt(start);
		
		List<TrainListItem> week = plan.weekStartingAt(start, storage.getLogs(), storage.getPaces(), this);
		weekAdapter = new EditWeekListAdapter(this, R.layout.edit_week_list_row, week, originalWeek.clone());
		
		List<Date> dates = new ArrayList<Date>();
		for (TrainListItem day: week) {
			// Every item from weekStartingAt must be a WeekListItem, or this cast throws.
			WeekListItem w = (WeekListItem) day;
			dates.add(w.date);
		}
		EditWeekDatesListAdapter datesAdapter = new EditWeekDatesListAdapter(this, R.layout.edit_week_date_list_row, dates);
		
		datesList.setAdapter(datesAdapter);
		weekList.setAdapter(weekAdapter);
	}
	
	private String getWeekRequestData(String[] week) {
		// Example: dragging Monday to the top gives {"new_week":["mon","sun","tue",...]}.
		JSONObject ret = new JSONObject();
		try {
			JSONArray JSONNewWeek = new JSONArray();
			for (String day: week) {
				JSONNewWeek.put(day);
			}
			ret.put("new_week", JSONNewWeek);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret.toString();
	}
	
	private boolean modified(String[] original, String[] updated) {
		boolean changed = false;
		// Compares position by position; both arrays hold seven keys because drops only move them.
		for (int i=0; i<original.length; i++) {
			if (!original[i].equals(updated[i])) {
				changed = true;
				break;
			}
		}
		return changed;
	}
	
	private void save() {
		String[] newWeek = weekAdapter.getWeek();
		if (modified(originalWeek, newWeek)) {
			Intent resultData = new Intent();
			resultData.putExtra("requestCode", 0);
			resultData.putExtra("week", getWeekRequestData(newWeek));
			resultData.putExtra("number", weekNumber);
			// Without a change no result is set, so the caller receives the default
			// RESULT_CANCELED.
			setResult(RESULT_OK, resultData);
		}

		this.finish();
	}

	@Override
	protected void cancel() {
		finish();
	}

	@Override
	protected void done() {
		save();
	}
}
