/*
 * Draws a small two-band calendar tile in code: a 60 dp wide vertical layout whose 30 dp top band
 * shows the weekday in bold white auto-resizing text and whose 20 dp bottom band shows the month
 * and day. Callers fill it through setDate, setDateCST or setDay, each of which formats the date,
 * uppercases it and requests a new layout. setToday switches both bands between orange and gray
 * backgrounds, and onSizeChanged rescales the bottom text to fit its band.
 */
package com.lanrilin.lanrilin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class MiniCalendarSheet extends LinearLayout {
	String TAG = this.getClass().getName();

	private Date date;
	// Still false when init runs, so every tile starts with gray bands; only setToday changes it
	// and repaints both bands.
	private boolean today = false;

	private LinearLayout top;
	private LinearLayout bottom;
	private AutoResizeTextView topText;
	private FontableTextView bottomText;

	public MiniCalendarSheet(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MiniCalendarSheet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	// Both constructors call this, so a tile inflated from XML gets the same children; it ignores
	// attrs and builds a top and a bottom band, each holding one centered text view that fills it.
	private void init(Context context, AttributeSet attrs) {
		top = new LinearLayout(context);
		bottom = new LinearLayout(context);
		topText = new AutoResizeTextView(context);
		bottomText = new FontableTextView(context);

		setOrientation(LinearLayout.VERTICAL);

		top.setOrientation(LinearLayout.VERTICAL);
		top.setLayoutParams(new LayoutParams(Helper.dpToPx(60), Helper.dpToPx(30)));
		top.setBackgroundColor(getResources().getColor(today ? R.color.orangeDark : R.color.grayCalendarTop));
		top.setGravity(Gravity.CENTER);

		bottom.setOrientation(LinearLayout.VERTICAL);
		bottom.setLayoutParams(new LayoutParams(Helper.dpToPx(60), Helper.dpToPx(20)));
		bottom.setBackgroundColor(getResources().getColor(today ? R.color.orangeLight : R.color.grayCalendarBottom));
		bottom.setGravity(Gravity.CENTER);

		topText.setSingleLine(true);
		topText.setGravity(Gravity.CENTER_HORIZONTAL);
		topText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		topText.setTypeface(null, Typeface.BOLD);
		topText.setTextColor(getResources().getColor(R.color.white));
		// Replaces the CENTER_HORIZONTAL gravity set above, so the weekday is centered both ways.
		topText.setGravity(Gravity.CENTER);
		topText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		bottomText.setTtfName("Roboto-Regular.ttf");
		bottomText.setTextColor(getResources().getColor(R.color.white));
		bottomText.setGravity(Gravity.CENTER);
		bottomText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		top.addView(topText);
		bottom.addView(bottomText);
		addView(top);
		addView(bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Sets the date text to 70% of the bottom band's measured height minus its vertical
		// padding, converted by Helper.pxToSp; an inner height worth 20 sp gives 14 sp.
		bottomText.setTextSize(0.7f
				* Helper.pxToSp(bottom.getMeasuredHeight() - bottom.getPaddingTop() - bottom
						.getPaddingBottom()));
		requestLayout();
		invalidate();
	}

	public void setToday(boolean today) {
		this.today = today;
		bottom.setBackgroundColor(getResources().getColor(today ? R.color.orangeLight : R.color.grayCalendarBottom));
		top.setBackgroundColor(getResources().getColor(today ? R.color.orangeDark : R.color.grayCalendarTop));
	}

	// Formats in the time zone found under the id "CST" instead of the device zone; the weekday
	// and "MMM d" strings use the default locale and are uppercased with it.
	public void setDateCST(Date date) {
		this.date = date;
		SimpleDateFormat top = new SimpleDateFormat("EEE");
		SimpleDateFormat bottom = new SimpleDateFormat("MMM d");
		TimeZone zone = TimeZone.getTimeZone("CST");
		top.setTimeZone(zone);
		bottom.setTimeZone(zone);

		topText.setText(top.format(this.date).toUpperCase());
		bottomText.setText(bottom.format(this.date).toUpperCase());
		requestLayout();
		invalidate();
	}

	public void setDate(Date date) {
		this.date = date;
		SimpleDateFormat top = new SimpleDateFormat("EEE");
		SimpleDateFormat bottom = new SimpleDateFormat("MMM d");

		topText.setText(top.format(this.date).toUpperCase());
		bottomText.setText(bottom.format(this.date).toUpperCase());
		requestLayout();
		invalidate();
	}

	// Updates only the weekday line; the stored date and the bottom line keep their previous
	// values.
	public void setDay(Date date) {
		SimpleDateFormat top = new SimpleDateFormat("EEE");
		topText.setText(top.format(date).toUpperCase());
		requestLayout();
		invalidate();
	}
}
