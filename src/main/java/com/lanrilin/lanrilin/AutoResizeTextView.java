/*
 * Shrinks the text of a single line after each layout, one pixel at a time, until the measured
 * text fits the width inside the padding. It stops at a floor of 8 px.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text that shrinks its text size until the text fits its width.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_PX = 8;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getPaddingLeft() - getPaddingRight();
        float size = getTextSize();
        // Each pass lowers the size by 1 px, so a 40 px text that needs 30 px can take up to 10
        // passes. Nothing here makes the size grow again when the text gets shorter.
        while (width > 0 && size > MIN_TEXT_SIZE_PX && getPaint().measureText(getText().toString()) > width) {
            size--;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
