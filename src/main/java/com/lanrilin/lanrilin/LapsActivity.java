/*
 * Shows a read-only list of laps taken from one of two sources named in the launching Intent. The
 * first is a saved log entry found by its "date" millis and "index" extras. When either of those
 * is missing, it uses the "timer-state" JSON extra of a running timer instead. In that timer case
 * the first lapsOffset laps are skipped, and LapsAdapter numbers the remaining rows from 1.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrilin.model.Lap;
import com.lanrilin.model.LogDay;
import com.lanrilin.model.Logs;
import com.lanrilin.model.TimerState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LapsActivity extends BaseNoSlidingActivity {
	private static final String TAG = "LanriLin - LapsActivity";

	private ListView lapsList;
	private int lapsOffset = 0;
	private List<Lap> laps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laps);

		Intent intent = getIntent();
		// -1 marks a missing extra; both extras must be present to read from stored logs.
		long date = intent.getLongExtra("date", -1);
		int index = intent.getIntExtra("index",-1);
		
		// Starts empty so the adapter has a list to count even if neither source supplies laps.
		laps = new ArrayList<Lap>();

		if (date != -1 && index != -1) {
			
			Logs logs = storage.getLogs();
			LogDay day = logs.getLogDay(new Date(date));
			
			laps = day.entries.get(index).laps;
			
		} else{
			String timerStateJson = getIntent().getStringExtra("timer-state");
			if (timerStateJson != null) {

				TimerState state = TimerState.fromStorage(timerStateJson,
						TimerState.class);
				laps = state.logEntry.laps;
				// Only this path sets an offset; a logged entry shows every lap.
				lapsOffset = state.lapsOffset;
			}
		}
		 
		lapsList = (ListView) findViewById(R.id.laps);
		LapsAdapter adapter = new LapsAdapter(this, R.layout.laps_list_row);
		lapsList.setAdapter(adapter);
	}

	private class LapsAdapter extends ArrayAdapter<Lap> {
		public LapsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		/**
		 * No row can be selected or clicked.
		 */
		public boolean isEnabled(int position) {
			return false;
		}

		public int getCount() {
			// Rows leave out the skipped laps: 5 laps with offset 2 give 3 rows.
			return laps.size() - lapsOffset;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.laps_list_row, null);
			}

			// Shifts by the offset, so with offset 2, row 0 shows laps.get(2) and is labelled 1.
			Lap lap = laps.get(lapsOffset + position);

			FontableTextView left = (FontableTextView) v.findViewById(R.id.left);
			FontableTextView distance = (FontableTextView) v
					.findViewById(R.id.distance);
			FontableTextView pace = (FontableTextView) v.findViewById(R.id.pace);
			final FontableTextView time = (FontableTextView) v
					.findViewById(R.id.time);

			left.setText(position + 1 + "");

			distance.setText(lap.getDistance(LapsActivity.this, 22));
			pace.setText(lap.getPace(LapsActivity.this, 22));
			time.setText(lap.getTime(LapsActivity.this, 22));

			return v;

		}
	}
}
