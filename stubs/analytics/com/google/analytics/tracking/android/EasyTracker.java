/*
 * Stand-in for Google Analytics' EasyTracker, which no package registry serves. It tracks
 * nothing: it only lets the activities that report their start and stop run.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
