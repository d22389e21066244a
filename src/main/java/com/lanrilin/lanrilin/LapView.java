/*
 * Row view for one lap that sets the text of its child TextViews with ids timer, distance and
 * pace. The layout it is used with must contain those ids. Each setter looks its child up again
 * with findViewById instead of caching it.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LapView extends LinearLayout { 
	
	public LapView(Context context) {
		super(context);
	}  

	public LapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
 	
	public void setTime(SpannableString spannableString){
		TextView tv = (TextView)findViewById(R.id.timer);
		tv.setText(spannableString);
	}

	public void setDistance(SpannableString spannableString) {
		TextView tv = (TextView)findViewById(R.id.distance);
		tv.setText(spannableString);	
	}

	public void setPace(SpannableString pace) {
		TextView tv = (TextView)findViewById(R.id.pace);
		tv.setText(pace);		
	} 
	
	public void setCurrent(boolean current) {
		if(current){
			TextView count =(TextView) findViewById(R.id.count);
		}		
	}
	
	 
}
