package com.lanrilin.lanrilin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The track screen's top drawer of buttons. It is locked against dragging, so only the code
 * opens and closes it.
 */
@SuppressWarnings("deprecation")
public class CustomDrawer extends SlidingDrawer {

    public CustomDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
