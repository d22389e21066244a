/*
 * Holds one day row of the training list: its title, log text, planned primary and secondary
 * lines, its date and its past, future and rest flags. The constructor marks a date that falls on
 * a Sunday in the default calendar as a week start. A day that is neither past nor future counts
 * as today.
 */
package com.lanrilin.lanrilin;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WeekListItem implements TrainListItem {
	
	public String logs;
	public String primary;
	public String secondary;
	public String title;
	public String week;
	public Date date;
	public boolean past;
	public boolean future;
	public boolean weekStart;
	public boolean restDay;
	
	public boolean today() {
		return !future && !past;
	}

	public WeekListItem(String title, String logs, String primary, String secondary, String week, Date date, boolean past, boolean future, boolean restDay) {
		this.logs = logs;
		this.primary = primary;
		this.secondary = secondary;
		this.title = title;
		this.week = week;
		this.date = date;
		this.past = past;
		this.future = future;
		this.restDay = restDay;
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		this.weekStart = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	@Override
	public boolean isHeader() {
		return false;
	}
	
}
