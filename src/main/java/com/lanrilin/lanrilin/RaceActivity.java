/*
 * search() builds a RaceFilters from the form, resets the page to 0 and loads. The More footer
 * loads the next page with the same filters and appends it to the list. Each answer's races are
 * added to an adapter that holds the raw JSON objects. The footer shows only while the latest
 * answer says more pages exist.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrilin.client.RacesClient;
import com.lanrilin.client.RequestRunnable;
import com.lanrilin.model.RaceFilters;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import popoverseekbar.PopoverSeekBar;

/**
 * Finds races by the filters, a page at a time. The races service answers
 * {"races": [{"name", "date", "city", "state", "miles"}], "more": true when a next page exists}.
 */
public class RaceActivity extends BaseActivity {

	private RacesClient racesClient;
	private RaceFilters filters;
	/**
	 * This is the zero-based page of the current filters. search() resets it and more() raises it.
	 */
	private int page;
	private ArrayAdapter<JSONObject> races;
	private View more;
	private TextView msg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_race);
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.title_activity_race));

		racesClient = new RacesClient(this);
		msg = (TextView) findViewById(R.id.msg);
		races = new ArrayAdapter<JSONObject>(this, R.layout.race_row) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row the list hands back is reused. Every field is set each time, so no text
				// from an earlier race stays. A missing field shows as empty text.
				View v = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.race_row, parent, false);
				JSONObject race = getItem(position);
				((TextView) v.findViewById(R.id.name)).setText(race.optString("name"));
				((TextView) v.findViewById(R.id.date)).setText(race.optString("date"));
				((TextView) v.findViewById(R.id.location)).setText(race.optString("city") + ", " + race.optString("state"));
				((TextView) v.findViewById(R.id.length)).setText(getString(R.string.log_summary_miles,
						TrackActivity.formatDistance(race.optDouble("miles"))));
				return v;
			}
		};
		ListView list = (ListView) findViewById(R.id.races);
		// The footer is added before setAdapter, as ListView needs on older Android versions. It
		// stays hidden until an answer reports more pages.
		more = LayoutInflater.from(this).inflate(R.layout.race_footer_row, list, false);
		list.addFooterView(more);
		list.setAdapter(races);
		more.setVisibility(View.GONE);
	}

	public void search(View v) {
		// Earlier results are cleared before the location is checked, so a missing location leaves
		// an empty list along with the message.
		races.clear();
		more.setVisibility(View.GONE);
		filters = new RaceFilters();
		filters.city = ((EditText) findViewById(R.id.city)).getText().toString();
		filters.state = ((EditText) findViewById(R.id.state)).getText().toString();
		filters.useLocation = ((CheckBox) findViewById(R.id.use_location)).isChecked();
		if (filters.useLocation) {
			// Only the last known GPS fix is read, and no new fix is requested. Without one, the
			// search stops with a message.
			Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				msg.setText(R.string.location_unavailable);
				return;
			}
			filters.latitude = location.getLatitude();
			filters.longitude = location.getLongitude();
		}
		// The radius slider's position indexes the radius string array, and the entry found is
		// parsed as a whole number. For example, position 2 picks the third entry.
		filters.radius = Integer.parseInt(getResources().getStringArray(R.array.radius)[((PopoverSeekBar) findViewById(R.id.radius)).getProgress()]);
		DatePicker date = (DatePicker) findViewById(R.id.date);
		// DatePicker months count from 0, as GregorianCalendar's do, so they pass straight
		// through. The resulting time is local midnight.
		filters.start = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDayOfMonth()).getTime();
		// Each length entry holds two numbers joined by "-". For example, "3.1-6.2" gives min 3.1
		// and max 6.2.
		String[] range = getResources().getStringArray(R.array.race_length_filter)[((PopoverSeekBar) findViewById(R.id.length)).getProgress()].split("-");
		filters.min = Double.parseDouble(range[0]);
		filters.max = Double.parseDouble(range[1]);

		page = 0;
		load();
	}

	public void more(View v) {
		// The filters from the last search are reused, so the next page's races add to those
		// already shown.
		page++;
		load();
	}

	private void load() {
		// The footer is hidden while a page loads, so it cannot be tapped again for the same page.
		more.setVisibility(View.GONE);
		msg.setText("");
		racesClient.getRaces(filters, page, new RequestRunnable() {
			@Override
			public void run() {
				if (!result.ok()) {
					msg.setText(R.string.generic_races_error);
					return;
				}
				try {
					JSONObject answer = new JSONObject(result.getResponse());
					JSONArray found = answer.getJSONArray("races");
					for (int i = 0; i < found.length(); i++) {
						races.add(found.getJSONObject(i));
					}
					// The whole list is counted, so the message shows only when no page so far has
					// found any race.
					if (races.getCount() == 0) {
						msg.setText(R.string.no_races);
					}
					// optBoolean returns false when "more" is missing, which hides the footer.
					more.setVisibility(answer.optBoolean("more") ? View.VISIBLE : View.GONE);
				} catch (JSONException e) {
					// If the answer cannot be read, the general error shows, and any races added
					// before the failure stay in the list.
					msg.setText(R.string.generic_races_error);
				}
			}
		});
	}
}
