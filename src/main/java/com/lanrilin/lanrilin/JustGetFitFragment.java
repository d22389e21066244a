/*
 * Setup step where the user picks how many minutes to exercise on each day of the current week.
 * The picks are kept in a map keyed by lowercase US short day names such as "sun" or "mon". init
 * builds the seven dates starting at this week's Sunday and fills missing keys with 0, so it must
 * run before the list is drawn or validated. WeekAdapter shows one seek bar per date and writes
 * each change straight into the map. save hands the map to setup, and isValid lets the flow
 * continue only when some day has minutes above zero.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JustGetFitFragment extends SetupFragment {

	private ListView week;
	/**
	 * Minutes per day keyed by dateToDay's result, shared by init, the row listeners, isValid and
	 * save.
	 */
	private Map<String, Integer> justGetFitDays;
	/**
	 * The seven dates shown as rows, Sunday first; null until init runs.
	 */
	private List<Date> days;

	public JustGetFitFragment() {
	}

	@Override
	public void save() {
		// Hands over the same map object, so edits made in the list after this call still reach
		// setup.
		setup.justGetFitDays = justGetFitDays;
	}

	@Override
	public void init() {
		// get date of this week's Sunday
		Calendar cursor = new GregorianCalendar();
		cursor.setTime(new Date());
		// Moves within the calendar's current week to its Sunday while keeping the current time of
		// day.
		cursor.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

		// Reuses earlier picks, so coming back to this step keeps them.
		justGetFitDays = setup.justGetFitDays;
		if (justGetFitDays == null) {
			justGetFitDays = new HashMap<String, Integer>();
		}

		// for each day of the week
		days = new ArrayList<Date>();
		for (int i = 0; i < 7; ++i) {
			days.add(cursor.getTime());
			// key would be sun, mon .. etc
			String k = dateToDay(cursor.getTime());
			// Only absent keys get 0, so a day that is already set keeps its minutes.
			if (justGetFitDays.get(k) == null) {
				// means the day has not been visited before
				justGetFitDays.put(k, 0);
			}
			// Adds one day per pass, so seven passes give Sunday through Saturday.
			cursor.add(Calendar.DAY_OF_WEEK, 1);
		}
	}

	private String dateToDay(Date date) {
		// Locale.US keeps keys such as "sun" the same whatever the device language, so stored keys
		// still match.
		return new SimpleDateFormat("EEE", Locale.US).format(date)
				.toLowerCase(Locale.US);
	}

	@Override
	public SetupFragment next(int code) {
		return new HarderEasierFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setRetainInstance(true);

		View v = inflater
				.inflate(R.layout.fragment_just_get_fit, container, false);
		week = (ListView) v.findViewById(R.id.week);

		WeekAdapter adapter = new WeekAdapter(getActivity(),
				R.layout.just_get_fit_row);
		week.setAdapter(adapter);
		return v;
	}

	@Override
	public boolean isValid(int code) {
		boolean valid = false;
		// An empty map or all zeros gives false; one day with any minutes is enough.
		for (String k : justGetFitDays.keySet()) {
			if (justGetFitDays.get(k) > 0) {
				valid = true;
				break;
			}
		}

		return valid;
	}

	@Override
	public boolean hasNext(int code) {
		return true;
	}

	private class WeekAdapter extends ArrayAdapter<Date> {

		private static final int RATIO = 5; // 5 minutes
		private static final int MAX = 18;

		public WeekAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public int getCount() {
			// Returns 0 while init has not yet filled days, so an early draw shows an empty list.
			return days != null ? days.size() : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			final Date day = days.get(position);

			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.just_get_fit_row, null);
			}

			if (day != null) {

				final MiniCalendarSheet cal = (MiniCalendarSheet) v
						.findViewById(R.id.day);
				cal.setDay(day);
				final SeekBar bar = (SeekBar) v.findViewById(R.id.bar);
				final FontableTextView minutes = (FontableTextView) v
						.findViewById(R.id.minutes);

				/**
				 * each unit is 5 minutes => 18 units of 5 minutes is 90 minutes
				 * at max
				 */
				bar.setMax(MAX);
				// A recycled row still holds the listener of the day it showed before; filling
				// the row for this day must not write that day's minutes.
				bar.setOnSeekBarChangeListener(null);

				/**
				 * initialize 
				 */
				if (justGetFitDays.get(dateToDay(day)) != null) {
			
					// Integer division drops the remainder: 37 stored minutes give progress 7,
					// which shows as 35.
					bar.setProgress(justGetFitDays.get(dateToDay(day)) / RATIO);
				
					updateDayView(cal, minutes, bar.getProgress());
				}

				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {

					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {

						updateDayView(cal, minutes, progress);
						// Stores minutes rather than units, so progress 7 saves 35.
						justGetFitDays.put(dateToDay(day), progress * RATIO);

					}
				});
			}
			return v;
		}

		private void updateDayView(MiniCalendarSheet cal, FontableTextView minutes, int progress) {
			SpannableString s = 
					Helper.stringToSpannableWithTwoStyles(formatTime(progress*RATIO), 
							"Roboto-Bold.ttf", 25, "RobotoCondensed-Light.ttf", 20);
					
			minutes.setText(s);
			
			// Any minutes mark the mini calendar day as chosen; zero clears the mark.
			if(progress>0){
				cal.setToday(true);
			}else{
				cal.setToday(false);
			}
		}

		private String formatTime(int minutes) {
			// Zero gives an empty label. Otherwise %3d pads to width three, so 45 becomes " 45"
			// plus a newline and the unit line, and this text goes to Helper with two fonts and
			// sizes.
			return minutes==0? "": String.format("%3d\n__ min__", minutes);
		}
	}
}
