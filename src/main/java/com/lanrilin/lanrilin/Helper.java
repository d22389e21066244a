/*
 * Static helpers for converting dp and sp to pixels, reading the screen size, and building
 * SpannableStrings whose font regions are marked with "__". Display metrics come from the
 * application context; they are read on first use and then cached. Screen width and height are
 * computed together on first use and reused from then on.
 */
package com.lanrilin.lanrilin;

import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.lanrilin.LanriLinApplication;

public final class Helper {

    private static DisplayMetrics displayMetrics;

    private static int screenWidth = 0;
    private static int screenHeight = 0;

    private Helper(){}

    public static int dpToPx(int dpValue){
        // applyDimension returns a float that the cast truncates. For example, 10 dp at density
        // 1.5 gives 15, and 3 dp at 1.5 gives 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getDisplayMetrics());
    }

    private static DisplayMetrics getDisplayMetrics(){
        if(displayMetrics == null){
            displayMetrics = LanriLinApplication.getAppContext().getResources().getDisplayMetrics();
        }

        return displayMetrics;
    }

    public static int spToPx(int spValue){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, getDisplayMetrics());
    }

    public static float pxToSp(float px) {
        // scaledDensity includes the user's font scale, so this is the inverse of spToPx apart
        // from the truncation there.
        return px / getDisplayMetrics().scaledDensity;
    }

    public static int getScreenWidthPx(){
        initScreenWidthAndHeight();

        return screenWidth;
    }

    public static int getScreenHeightPx(){
        initScreenWidthAndHeight();

        return screenHeight;
    }

    private static void initScreenWidthAndHeight(){
        // A width of 0 means not yet computed. Both values are filled together and kept for the
        // rest of the process.
        if(screenWidth == 0){
            screenWidth = getDisplayMetrics().widthPixels;
            // The height excludes an estimated status bar height.
            screenHeight = getDisplayMetrics().heightPixels - getStatusBarHeightPx();
        }
    }

    private static int getStatusBarHeightPx(){
        // Estimates the status bar as 25 dp. For example, density 2.0 gives 50 px.
        return (int) (25 * getDisplayMetrics().density);
    }

    /**
     * Text between a pair of __ markers gets the tag font, the rest gets the normal font.
     * The markers are removed, e.g. 2__/12__ becomes 2/12 with "/12" in the tag font.
     */
    public static SpannableString stringToSpannableWithTwoStyles(String str, String fontNormal, int sizeFontNormal, String fontTag, int sizeFontTag){
        String strCleaned = str.replaceAll("__", "");
        SpannableString spannable = new SpannableString(strCleaned);
        // The normal font covers the whole cleaned text, and tag spans are laid over it below.
        spannable.setSpan(new TypefaceSpan(LanriLinApplication.getAppContext(), fontNormal, sizeFontNormal), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int next_;
        int removed = 0;
        int start = 0;
        boolean in__ = false;
        // Marker positions come from the original string, so each span is shifted left by the 4
        // characters removed for every earlier pair. The end also drops the opening marker's 2.
        // Trace for "2__/3__": the first marker is at 1 and the second at 5, giving span 1 to 3 in
        // "2/3", which is "/3".
        while((next_ = str.indexOf("__", start + 1)) >= 0){
            if(in__){
                in__ = false;
                spannable.setSpan(new TypefaceSpan(LanriLinApplication.getAppContext(), fontTag, sizeFontTag), start - removed, next_ - removed - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                removed += 4;
            }

            else{
                in__ = true;
            }

            start = next_;
        }
        return spannable;
    }

    public static SpannableString stringToSpannableWithOneStyle(String str, String fontNormal, int sizeFontNormal){
        // Removes the markers but gives the whole text a single font and size.
        String strCleaned = str.replaceAll("__", "");
        SpannableString spannable = new SpannableString(strCleaned);
        spannable.setSpan(new TypefaceSpan(LanriLinApplication.getAppContext(), fontNormal, sizeFontNormal), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
