/*
 * A RelativeLayout whose horizontal position can be read and set as a fraction of the display
 * width, through a getter and setter pair named xFraction.
 */
package com.lanrilin.lanrilin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

class SlidingRelativeLayout extends RelativeLayout {
    private static final String TAG = SlidingRelativeLayout.class.getName();
    
    private Display display;
    
    public SlidingRelativeLayout(Context context) {
        super(context);
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    @SuppressLint("Instantiatable")
	public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    /**
     * Returns 0 instead of dividing by zero when the display reports no width.
     */
    public float getXFraction() {
        @SuppressWarnings("deprecation")
		int width = display.getWidth();
        return width == 0 ? 0 : getX() / width;
    }

    /**
     * For example, on a 1080 px display, 0.5 places the view at x = 540; a zero width puts it at
     * 0.
     */
    public void setXFraction(float xFraction) {
    	@SuppressWarnings("deprecation")
		int width = display.getWidth();
        setX((width > 0) ? (xFraction * width) : 0);
    }
}
