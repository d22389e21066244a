/*
 * Backs the draggable week list, where each row shows a day's title, primary and secondary text.
 * drop keeps a parallel array of day keys in the same order as the rows. EditWeekActivity reads
 * that array through getWeek when the user is done.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditWeekListAdapter extends ArrayAdapter<TrainListItem> implements DragSortListView.DropListener {

	private List<TrainListItem> items;
	private String[] week;

	public EditWeekListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public EditWeekListAdapter(Context context, int resource, List<TrainListItem> items, String[] week) {
		super(context, resource, items);
		this.items = items;
		this.week = week;
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TrainListItem item = items.get(position);
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(this.getContext());
			v = vi.inflate(R.layout.edit_week_list_row, null);
		}
		if (item != null) {
			TextView title = (TextView)v.findViewById(R.id.title);
			TextView primary = (TextView)v.findViewById(R.id.primary);
			TextView secondary = (TextView)v.findViewById(R.id.secondary);

			int displayHeightPx = Helper.getScreenHeightPx();
			int rowHeightPx = Helper.dpToPx(60);
			int actionBarHeightPx = Helper.dpToPx(50);
			int topAndBottomPaddingsPx = Helper.dpToPx(50);
			// Uses the same formula as EditWeekDatesListAdapter, so each row matches the date row
			// beside it.
			int paddingValue = (displayHeightPx - actionBarHeightPx - topAndBottomPaddingsPx - rowHeightPx * 7) / 14;
			LinearLayout rowContainer = (LinearLayout) v.findViewById(R.id.rowContainer);
			rowContainer.setPadding(0, paddingValue, 0, paddingValue);
			
			// Items must be WeekListItem; any other TrainListItem type throws here.
			WeekListItem w = (WeekListItem) item;
			title.setText(w.title);
			primary.setText(w.primary);
			secondary.setText(w.secondary);
		}
		return v;
	}

	@Override
    public long getItemId(int position) {
         return position;
    }
	
	public String[] getWeek() {
		// Returns the array that drop writes into, not a copy.
		return week;
	}
	
	@Override
	public void drop(int from, int to) {
		// Moves the row, then applies the same move to the day keys. Example: drop(1, 0) on
		// sun..sat gives mon, sun, tue, and so on. The list has the same length as week, so
		// toArray fills week itself.
		items.add(to, items.remove(from));
		notifyDataSetChanged();
		List<String> weekList = new ArrayList<String>(Arrays.asList(week));
		weekList.add(to, weekList.remove(from));
		week = weekList.toArray(week);
	}
}
