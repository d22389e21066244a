/*
 * Adapts the flat list of week headers and day rows for the training list ListView. Each row gets
 * a layout chosen by whether the day is past, today or future and whether it has logs, and
 * getItemViewType keeps recycled views matched to their layout. The adapter remembers the calendar
 * sheet for today so TrainActivity can hide it while the floating today button shows. It also acts
 * as a section indexer over eight-row weeks. Candidate mode disables clicks and editing and draws
 * today like any other day.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TrainListAdapter extends ArrayAdapter<TrainListItem> implements SectionIndexer {

	private List<TrainListItem> items;
	/**
	 * The last today calendar sheet bound in getView; hideToday and showToday act only on it and
	 * do nothing before one is bound.
	 */
	private View todayDateView;
	private Object[] sections;
	/**
	 * When true, every row is disabled, the edit control on headers is hidden, and today's row
	 * uses the past or future layout.
	 */
	private boolean candidate;
	
	/**
	 * The 13 view types, 0 to 12, match getViewTypeCount. They combine header, past, future and
	 * today with week-start divider and logs variants.
	 */
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_PAST = 1;
	public static final int TYPE_FUTURE = 2;
	public static final int TYPE_TODAY = 3;

	public static final int TYPE_PAST_DIVIDER = 4;
	public static final int TYPE_FUTURE_DIVIDER = 5;
	public static final int TYPE_TODAY_DIVIDER = 6;
	
	public static final int TYPE_PAST_LOGS = 7;
	public static final int TYPE_FUTURE_LOGS = 8;
	public static final int TYPE_TODAY_LOGS = 9;

	public static final int TYPE_PAST_DIVIDER_LOGS = 10;
	public static final int TYPE_FUTURE_DIVIDER_LOGS = 11;
	public static final int TYPE_TODAY_DIVIDER_LOGS = 12;
		
	public TrainListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public TrainListAdapter(Context ctx, int textViewResourceId, List<TrainListItem> objects, Object[] sections) {
		super(ctx, textViewResourceId, objects);
		this.items = objects;
		this.sections = sections;
	}
	
	public TrainListAdapter(Context ctx, int textViewResourceId, List<TrainListItem> objects, Object[] sections, boolean candidate) {
		super(ctx, textViewResourceId, objects);
		this.items = objects;
		this.sections = sections;
		this.candidate = candidate;
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // The same value applies to every position, headers included; TrainActivity's click
	    // listener filters out headers by position instead.
	    return !candidate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TrainListItem item = items.get(position);

		// A layout is inflated only when no recycled view is offered. Because recycling is grouped
		// by getItemViewType, a reused view already has the layout that matches its item.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			if (item != null) {
				if (item.isHeader()) {
					v = vi.inflate(R.layout.train_list_header, null);
				} else {
					// A non-empty log string selects the logs variant of the row layout.
					boolean hasLogs = (item != null && !item.isHeader() && ((WeekListItem) item).logs.length() > 0);
					if(candidate || !((WeekListItem) item).today()) {
						if(((WeekListItem) item).past) {
							if(hasLogs) v = vi.inflate(R.layout.train_list_row_past_logs, null);
							else v = vi.inflate(R.layout.train_list_row_past, null);
						} else {
							if(hasLogs) v = vi.inflate(R.layout.train_list_row_future_logs, null);
							else v = vi.inflate(R.layout.train_list_row_future, null);
						}
					} else {
						if(hasLogs) v = vi.inflate(R.layout.train_list_row_today_logs, null);
						else v = vi.inflate(R.layout.train_list_row_today, null);
					}
				}
			} else {
				v = vi.inflate(R.layout.train_list_row_future, null);
			}
		}
		if (item != null) {
			if (item.isHeader()) {
				FontableTextView weekNumber = (FontableTextView) v.findViewById(R.id.weekNumber);
				FontableTextView weekTitle = (FontableTextView) v.findViewById(R.id.weekTitle);
				if (weekNumber != null)
				{
					weekNumber.setText(Html.fromHtml(((WeekListHeader) item).weekNumber));
					View editButton = v.findViewById(R.id.editButton);
					// The edit button carries the date of the following row, the week's first day,
					// which TrainActivity.editWeek reads. This relies on every header being
					// followed by a day row.
					editButton.setTag(((WeekListItem) items.get(position + 1)).date);
				}
				if (weekTitle != null)
					weekTitle.setText(Html.fromHtml(((WeekListHeader) item).weekTitle));
				
				if(candidate || !((WeekListHeader) item).showEdit) {
					View edit = v.findViewById(R.id.edit);
					edit.setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.edit).setVisibility(View.VISIBLE);
				}
			} else {
				TextView title = (TextView) v.findViewById(R.id.title);
				MiniCalendarSheet date = (MiniCalendarSheet) v.findViewById(R.id.date);
				View divider = v.findViewById(R.id.divider);
				WeekListItem w = (WeekListItem) item;
				if (w != null) {
					title.setText(w.title);
					date.setDate(w.date);
					
					if(w.today()) {
						date.setToday(true);
						// Remembered so that the activity can hide this date while the floating
						// today button stands in for it.
						todayDateView = date;
					}
					date.invalidate();
					// Logged text takes precedence over the planned primary and secondary lines. A
					// past day with no logs sets neither.
					if (w.logs.length() > 0) {
						TextView logs = (TextView) v.findViewById(R.id.logs);
						logs.setText(w.logs);
					} else if(w.future || w.today()) {
						TextView primary = (TextView) v.findViewById(R.id.primary);
						TextView secondary = (TextView) v.findViewById(R.id.secondary);
						primary.setText(w.primary);
						secondary.setText(w.secondary);
					}
					
					// Rest days hide the controls and other days show them, in layouts that have them.
					if(v.findViewById(R.id.controls) != null) v.findViewById(R.id.controls).setVisibility(w.restDay ? View.GONE : View.VISIBLE);
					
					
					Calendar t = new GregorianCalendar();
					t.setTime(w.date);

					// Sunday rows, which are also the week-start rows, hide their divider.
					if (t.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
						divider.setVisibility(View.INVISIBLE);
					}
					v.setPadding(Helper.dpToPx(10), 0, Helper.dpToPx(10), Helper.dpToPx(11));
				}
			}
		}		
		return v;
	}
	
	public void hideToday() {
		if(todayDateView != null) {
			todayDateView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showToday() {
		if(todayDateView != null) {
			todayDateView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getViewTypeCount() {
		// One count for each of the TYPE_ constants, 0 to 12.
		return 13;
	}

	@Override
	public int getItemViewType(int position) {
		TrainListItem item = items.get(position);
		if (item.isHeader()) {
			return TYPE_HEADER;
		} else {
			WeekListItem day = (WeekListItem) item;
			// Logs are checked first, then today, past or future, then whether the day starts a
			// week. For example, a past Sunday with logs gives TYPE_PAST_DIVIDER_LOGS (10).
			if (day.logs.length() > 0)
				if (day.today())
					return day.weekStart ? TYPE_TODAY_DIVIDER_LOGS : TYPE_TODAY_LOGS;
				else if (day.past)
					return day.weekStart ? TYPE_PAST_DIVIDER_LOGS : TYPE_PAST_LOGS;
				else
					return day.weekStart ? TYPE_FUTURE_DIVIDER_LOGS : TYPE_FUTURE_LOGS;
			else if (day.today())
				return day.weekStart ? TYPE_TODAY_DIVIDER : TYPE_TODAY;
			else if (day.past)
				return day.weekStart ? TYPE_PAST_DIVIDER : TYPE_PAST;
			else
				return day.weekStart ? TYPE_FUTURE_DIVIDER : TYPE_FUTURE;

		}
	}
	
	@Override
	public long getItemId(int position) {
	    return position;
	 }

	@Override
	public int getPositionForSection(int section) {
		// Section 2 maps to position 16, that week's header row.
		return section * 8; //only one layer deep, 7 days + header
	}

	@Override
	public int getSectionForPosition(int position) {
		// Integer division groups eight rows per week: positions 16 to 23 give section 2.
		return position / 8;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

}
