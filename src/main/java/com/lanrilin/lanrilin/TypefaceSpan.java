/*
 * Applies one font from the assets and a fixed pixel size, converted from sp once in the
 * constructor, to both measuring and drawing. This keeps laid-out text and drawn text the same
 * size. Loaded fonts are cached by asset name in a map shared by all spans.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Styles text with a font from the assets at a size in sp.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * The map is static, so a font is loaded from the assets once and then reused by any later
     * span with the same name.
     */
    private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private Typeface typeface;
    private float size;

    public TypefaceSpan(Context context, String fontName, int size) {
        typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            typefaces.put(fontName, typeface);
        }
        // The sp value is scaled by the display's font scaling; for example, 16 sp at a scale of
        // 2.0 becomes 32 px.
        this.size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        apply(p);
    }

    private void apply(Paint p) {
        p.setTypeface(typeface);
        p.setTextSize(size);
        // The subpixel flag is added to the paint's existing flags rather than replacing them.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
