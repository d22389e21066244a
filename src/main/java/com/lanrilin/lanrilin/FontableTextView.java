/*
 * A TextView that chooses its typeface from XML attributes and loads the font file from the app's
 * assets. The two constructors that take an AttributeSet call init, which reads the condensed,
 * italic, fontWeight and family attributes, builds a file name from them and passes it to
 * setTtfName. setTtfName reuses a cached Typeface or loads a new one and caches it. The cache is
 * static, so every instance shares each font file once it has been loaded.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontableTextView extends TextView {

    String TAG = getClass().getName();

    private Context context;

    /**
     * Loaded typefaces keyed by exact asset file name, shared by all instances for the life of the
     * process.
     */
    private static Map<String, Typeface> typeFaces = new HashMap<String, Typeface>();

    /**
     * Code-only constructor: it reads no attributes and sets no typeface, so the view keeps the
     * default typeface until setTtfName is called.
     */
    public FontableTextView(Context context) {
        super(context);

        this.context = context;
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        init(attrs);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        init(attrs);
    }

    private void init(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontableTextView);

        boolean isCondensed = a.getBoolean(R.styleable.FontableTextView_condensed, false);
        boolean isItalic = a.getBoolean(R.styleable.FontableTextView_italic, false);
        // A missing weight defaults to 3, which getByNumber maps to REGULAR.
        int fontWeightInt = a.getInt(R.styleable.FontableTextView_fontWeight, 3);
        String fontFamily = a.getString(R.styleable.FontableTextView_family);
        if(fontFamily == null){
            fontFamily = "Roboto";
        }

        // Example: family unset, condensed true, italic false and weight 5 give
        // "RobotoCondensed-Bold.ttf". The enum supplies its display value through toString.
        // Recycle runs only after every attribute has been read.
        String ttfName = fontFamily + (isCondensed ? "Condensed" : "") + "-" + FontWeightEnum.getByNumber(fontWeightInt) + (isItalic ? "Italic" : "") + ".ttf";
        a.recycle();

        setTtfName(ttfName);
    }

    public void setTtfName(String ttfName){
        // A cache miss loads the file with the Context stored by the constructor, and the result
        // is stored for later lookups.
        Typeface typeface = typeFaces.get(ttfName);

        if(typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), ttfName);
            typeFaces.put(ttfName, typeface);
        }

        super.setTypeface(typeface);
    }

    public enum FontWeightEnum{
        BOLD("Bold"), BLACK("Black"), MEDIUM("Medium"), REGULAR("Regular"), LIGHT("Light"), THIN("Thin");

        String value;

        FontWeightEnum(String value){
            this.value = value;
        }

        /**
         * Maps 1 to 6 from THIN up to BLACK. Any other number, including 0 or negatives, falls
         * back to REGULAR.
         */
        public static FontWeightEnum getByNumber(int number){
            FontWeightEnum fwe;

            switch(number){
                case 1:
                    fwe = THIN;
                    break;
                case 2:
                    fwe = LIGHT;
                    break;
                case 3:
                    fwe = REGULAR;
                    break;
                case 4:
                    fwe = MEDIUM;
                    break;
                case 5:
                    fwe = BOLD;
                    break;
                case 6:
                    fwe = BLACK;
                    break;
                default:
                    fwe = REGULAR;
                    break;
            }

            return fwe;
        }

        /**
         * Returns the capitalised word that becomes the weight part of the font file name.
         */
        @Override
        public String toString(){
            return value;
        }
    }
}
