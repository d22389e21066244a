/*
 * Formats picker values with a String.format pattern, e.g. "%2dh" turns 5 into " 5h".
 */
package com.lanrilin.lanrilin;

import android.widget.NumberPicker;

public class NumberFormatter implements NumberPicker.Formatter {
	private String format;
	
	public NumberFormatter(String format) {
		this.format = format;
	}
	
	@Override
	public String format(int value) {
		return String.format(format, value);
	}
}
