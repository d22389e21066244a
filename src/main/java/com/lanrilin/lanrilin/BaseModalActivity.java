/*
 * Replaces the action bar of a screen without the drawer with a custom bar. Its Cancel and Done
 * views call the subclass's cancel() and done().
 */
package com.lanrilin.lanrilin;

import android.app.ActionBar;
import android.view.View;

/**
 * A screen without the drawer whose action bar holds Cancel and Done.
 */
public abstract class BaseModalActivity extends BaseNoSlidingActivity {

    @Override
    protected void init() {
        // The parent's setup runs first, and then the bar is changed on top of it.
        super.init();

        ActionBar actionBar = getActionBar();
        // This single flag turns off the title and home icon, so only the custom view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_action_bar);
        actionBar.getCustomView().findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        actionBar.getCustomView().findViewById(R.id.action_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                done();
            }
        });
    }

    protected abstract void cancel();

    protected abstract void done();
}
