/*
 * Holds one week header row: its number and title, which the adapter renders as HTML, and whether
 * the edit control shows. isHeader always returns true.
 */
package com.lanrilin.lanrilin;

public class WeekListHeader implements TrainListItem {
	
	public String weekNumber;
	public String weekTitle;
	public boolean showEdit;
	
	public WeekListHeader(String weekNumber, String weekTitle, boolean showEdit) {
		this.weekNumber = weekNumber;
		this.weekTitle = weekTitle;
		this.showEdit = showEdit;
	}
	
	@Override
	public boolean isHeader() {
		return true;
	}

}
