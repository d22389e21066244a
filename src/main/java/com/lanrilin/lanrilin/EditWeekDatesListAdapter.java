/*
 * Supplies the read-only column of dates beside the draggable week list, one MiniCalendarSheet row
 * per date. Each row gets the same vertical padding as the week rows, so the two lists line up.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class EditWeekDatesListAdapter extends ArrayAdapter<Date>{

	public static final int TYPE_FUTURE = 2;
	public static final int TYPE_FUTURE_DIVIDER = 5;
	
	private List<Date> items;

	public EditWeekDatesListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	public EditWeekDatesListAdapter(Context context, int resource, List<Date> items) {
		super(context, resource, items);
		this.items = items;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
    public int getItemViewType(int position) {
		// Sundays get view type 1 and every other day 0; both types inflate the same row layout.
		Date item = items.get(position);
		Calendar t = new GregorianCalendar();
		t.setTime(item);
		int day = t.get(Calendar.DAY_OF_WEEK);
		if (day != Calendar.SUNDAY) {
			return 0;
		}
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Date item = items.get(position);
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(this.getContext());
			v = vi.inflate(R.layout.edit_week_date_list_row, null);
		}	
		if (item != null) {
			MiniCalendarSheet date = (MiniCalendarSheet) v.findViewById(R.id.date);
			int displayHeightPx = Helper.getScreenHeightPx();
			int rowHeightPx = Helper.dpToPx(60);
			int actionBarHeightPx = Helper.dpToPx(50);
			int topAndBottomPaddingsPx = Helper.dpToPx(50);
			// Takes the screen height left after the action bar, the outer padding and seven 60 dp
			// rows, and splits it into top and bottom padding for each of seven rows, hence 14.
			// Example: on a 1920 px screen where 60 dp is 180 px and 50 dp is 150 px, (1920 − 150
			// − 150 − 1260) / 14 gives 25 px after truncation.
			int paddingValue = (displayHeightPx - actionBarHeightPx - topAndBottomPaddingsPx - rowHeightPx * 7) / 14;
			LinearLayout rowContainer = (LinearLayout) v.findViewById(R.id.rowContainer);
			rowContainer.setPadding(0, paddingValue, 0, paddingValue);
			date.setDate(item);
			Calendar t = new GregorianCalendar();
			t.setTime(item);
		}
		return v;
	}
	
	@Override
    public long getItemId(int position) {
         // A row's id is simply its position.
         return position;
    }

}
