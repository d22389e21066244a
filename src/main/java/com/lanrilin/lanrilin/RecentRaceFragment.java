/*
 * One setup step that asks for the kind and finishing time of a recent race. The primary button is
 * allowed only when the time gives a pace between MIN_PACE and MAX_PACE seconds per mile, and
 * save() then stores time and kind. The other button makes save() clear both from the setup. Both
 * buttons lead to the same next step.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.lanrilin.model.PlanSetup;

import popoverseekbar.PopoverSeekBar;

/**
 * A recent race's kind and time, which the plan is sized from; the other button goes on without
 * one.
 */
public class RecentRaceFragment extends SetupFragment {

    /**
     * The fastest and the slowest believable paces, in seconds per mile.
     */
    private static final int MIN_PACE = 220;
    private static final int MAX_PACE = 20 * 60;

    private PopoverSeekBar raceKind;
    private NumberPicker hours;
    private NumberPicker minutes;
    private NumberPicker seconds;
    /**
     * save() reads the value left by the latest next() call. It is true until next() has run.
     */
    private boolean withRecentRace = true;

    @Override
    public void save() {
        if (withRecentRace) {
            setup.setRecentRaceTime(hours.getValue(), minutes.getValue(), seconds.getValue());
            setup.setRecentRaceType(raceKind.getProgress());
        } else {
            setup.recentRaceTime = null;
            setup.recentRaceDistance = null;
        }
    }

    @Override
    public void init() {
        // The formatters pad to two places, so 5 hours shows as " 5h".
        hours.setFormatter(new NumberFormatter("%2dh"));
        minutes.setFormatter(new NumberFormatter("%2dm"));
        seconds.setFormatter(new NumberFormatter("%2ds"));
        hours.setMaxValue(99);
        minutes.setMaxValue(59);
        seconds.setMaxValue(59);
        hours.setValue(setup.getRecentHours());
        minutes.setValue(setup.getRecentMinutes());
        seconds.setValue(setup.getRecentSeconds());
        // Only the hours wheel stops at its ends. Minutes and seconds keep the picker's default
        // wrapping.
        hours.setWrapSelectorWheel(false);
        raceKind.setProgress(setup.getRecentRaceType());
    }

    @Override
    public SetupFragment next(int code) {
        withRecentRace = code == PRIMARY;
        if (nextFragment == null)
            nextFragment = new HarderEasierFragment();
        return nextFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_recent_race, container, false);
        raceKind = (PopoverSeekBar) rootView.findViewById(R.id.race_kind);
        hours = (NumberPicker) rootView.findViewById(R.id.hour);
        minutes = (NumberPicker) rootView.findViewById(R.id.minutes);
        seconds = (NumberPicker) rootView.findViewById(R.id.seconds);
        return rootView;
    }

    private int time() {
        // This is the total time in seconds; for example, 1 h 5 m 30 s gives 3600 + 300 + 30 =
        // 3930.
        return hours.getValue() * 3600 + minutes.getValue() * 60 + seconds.getValue();
    }

    private double length() {
        // This is the race's length, which the paces per mile are multiplied by to get the time
        // bounds.
        return PlanSetup.raceNameToLength(PlanSetup.getRaceTypeName(raceKind.getProgress(), PlanSetup.RECENT_RACE_TYPES));
    }

    @Override
    public boolean isValid(int code) {
        // Only the primary button is checked, and both bounds are exclusive. For a length of 3.1,
        // the time must lie strictly between 220 × 3.1 = 682 and 1200 × 3.1 = 3720 seconds.
        return code != PRIMARY || (time() > MIN_PACE * length() && time() < MAX_PACE * length());
    }

    @Override
    protected String getValidationError() {
        // The message is picked by the bound that failed: a time at or below the lower bound is
        // too low, and anything else is reported as too high.
        return getString(time() <= MIN_PACE * length() ? R.string.recent_too_low : R.string.recent_too_high);
    }
}
