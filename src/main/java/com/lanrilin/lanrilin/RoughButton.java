/*
 * Reads three attributes once, in the constructor: a text size in dp, a background chosen by the
 * color index, and whether the text should shrink to fit. When shrinking is on, each layout lowers
 * the text size 1 px at a time until the text fits inside the padding.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A button coloured by its color attribute (orange, blue, gray or none), with its text size in
 * dp and, with sizeTextToFit, a text that shrinks to fit the button's width.
 */
public class RoughButton extends Button {

    /**
     * Indexed by the color attribute: 0 is orange, 1 blue, 2 gray, and 3 keeps the theme's
     * background. An unset attribute reads as 0, so orange is the default.
     */
    private static final int[] BACKGROUNDS = {
            R.drawable.orange_button_states, R.drawable.blue_button_states, R.drawable.gray_button_states, 0};

    private boolean sizeTextToFit;

    public RoughButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoughButton);
        int textSize = a.getInt(R.styleable.RoughButton_textSizeInDp, 0);
        // A size of 0, which is also what an unset attribute reads as, keeps the size from the
        // style.
        if (textSize > 0)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        sizeTextToFit = a.getBoolean(R.styleable.RoughButton_sizeTextToFit, false);
        int background = BACKGROUNDS[a.getInt(R.styleable.RoughButton_color, 0)];
        if (background != 0)
            setBackgroundResource(background);
        // The attribute array is recycled only after all three values are read.
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getPaddingLeft() - getPaddingRight();
        float size = getTextSize();
        // Nothing changes while sizeTextToFit is off. The loop stops at 1 px, a lower floor than
        // AutoResizeTextView's 8 px.
        while (sizeTextToFit && width > 0 && size > 1 && getPaint().measureText(getText().toString()) > width) {
            size--;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
