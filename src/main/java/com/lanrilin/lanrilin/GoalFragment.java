/*
 * A setup step where the user picks a goal finishing time for the race with hours, minutes and
 * seconds pickers. init fills in a default goal for the race type when none is set and loads it
 * into the pickers. isValid checks the picked time against per-race bounds, getValidationError
 * reports which bound failed, and save stores the picker values once the goal is marked modified.
 * next routes by button code. PRIMARY marks the goal modified and leads to the recent-race step or
 * the harder/easier step. SECONDARY leads to the predict step. TERTIARY clears the goal and recent
 * race data and leads to the harder/easier step.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

public class GoalFragment extends SetupFragment {

    private NumberPicker hours;
    private NumberPicker minutes;
    private NumberPicker seconds;

    //            5k 10k Half Full
    private static final int[] MIN_TIMES = { 750, 1590, 3510, 7380};
    /**
     * Bounds in seconds, indexed by setup.getRaceType() from 0 to 3. For example, a 5k goal must
     * lie strictly between 750 (12:30) and 4200 (1:10:00).
     */
    private static final int[] MAX_TIMES = {4200, 7200, 14400, 25200};

    /**
     * Each route keeps its own next fragment, created on first use and then reused. candidatesNext
     * and harderEasierNext hold separate HarderEasierFragment instances.
     */
    private SetupFragment iHaveNext;
    private SetupFragment candidatesNext;
    private SetupFragment notSureNext;
    private SetupFragment harderEasierNext;

    @Override
    public void save() {
        // Picker values are stored only once the goal is marked modified. Otherwise setup.goal
        // keeps the default, or the null set by next(TERTIARY).
        if(setup.hasModifiedGoal) {
            setup.setGoal(hours.getValue(), minutes.getValue(), seconds.getValue());
        }
    }

    @Override
    public void init() {
        // The goal is null on the first visit and after a TERTIARY choice cleared it. The getters
        // below read setup.goal, so it must be set first.
        if(setup.goal == null){
            setup.goal = defaultGoal(setup.getRaceType());
        }

        hours.setFormatter(new NumberFormatter("%2dh"));
        minutes.setFormatter(new NumberFormatter("%2dm"));
        seconds.setFormatter(new NumberFormatter("%2ds"));

        hours.setMinValue(0);
        minutes.setMinValue(0);
        seconds.setMinValue(0);

        // Hours run from 0 to 99, so the longest time that can be picked is 99:59:59. Only the
        // hours wheel stops at its ends; minutes and seconds wrap.
        hours.setMaxValue(99);
        minutes.setMaxValue(59);
        seconds.setMaxValue(59);

        hours.setValue(setup.getGoalHours());
        minutes.setValue(setup.getGoalMinutes());
        seconds.setValue(setup.getGoalSeconds());

        hours.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
        // values change by scrolling the wheels.
        hours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        seconds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Returns a default goal in seconds: race type 0 gives 1800, 1 gives 3300, 2 gives 8100, and
     * any other value gives 17100.
     */
    private static int defaultGoal(int rt){
        int ret;

        switch (rt){
            case 0:
                //30:00 for 5k
                ret = 30*60;
                break;
            case 1:
                //55:00 for 10k
                ret = 55*60;
                break;
            case 2:
                //2:15 for HM
                ret = 2*3600 + 15*60;
                break;
            default:
                //4:45 for Full
                ret = 4*3600 + 45*60;
                break;
        }

        return ret;
    }

    @Override
    public SetupFragment next(int code) {
        SetupFragment ret = null;
        if(code == PRIMARY){
            setup.hasModifiedGoal = true;
        }

        // Skipping the goal discards it and any recent race, so HarderEasierFragment later sees
        // hasModifiedGoal false and sends no goal.
        if(code == TERTIARY){
            setup.hasModifiedGoal = false;
            setup.goal = null;
            setup.recentRaceDistance = null;
            setup.recentRaceTime = null;
        }

        // forceShowRecent is cleared here, so it sends the user to RecentRaceFragment just once,
        // even when a recent time already exists.
        if(code == PRIMARY && (!setup.hasRecentTime() || setup.forceShowRecent)){
            setup.forceShowRecent = false;

            if(iHaveNext == null) {
                iHaveNext = new RecentRaceFragment();
            }

            ret = iHaveNext;
        }

        else if(code == PRIMARY && setup.hasRecentTime()){
            // PRIMARY with a recent time already known skips straight to choosing among candidate
            // plans.
            if(candidatesNext == null) {
                candidatesNext = new HarderEasierFragment();
            }

            ret = candidatesNext;
        }

        else if(code == SECONDARY){
            if(notSureNext == null){
                notSureNext = new PredictFragment();
            }

            ret = notSureNext;
        }

        else if(code == TERTIARY){
            if(harderEasierNext == null){
                harderEasierNext = new HarderEasierFragment();
            }

            ret = harderEasierNext;
        }

        return ret;
    }

    @Override
    protected String getValidationError(){
        // Reports only too high or too low. Any time below the maximum reads as too low, so this
        // only makes sense after isValid(PRIMARY) returned false.
        int time = hours.getValue()*3600 + minutes.getValue()*60 + seconds.getValue();
        int maxTime = MAX_TIMES[setup.getRaceType()];

        return (time >= maxTime) ? getString(R.string.goal_too_high) : getString(R.string.goal_too_low);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps the cached next fragments across configuration changes. The
        // picker fields are rebound here each time the view is created.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_goal, container, false);

        hours = (NumberPicker) rootView.findViewById(R.id.hour);
        minutes = (NumberPicker) rootView.findViewById(R.id.minutes);
        seconds = (NumberPicker) rootView.findViewById(R.id.seconds);

        return rootView;
    }

    @Override
    public boolean isValid(int code) {
        boolean ret = true;

        if(code == PRIMARY) {
            int time = hours.getValue()*3600 + minutes.getValue()*60 + seconds.getValue();
            int minTime = MIN_TIMES[setup.getRaceType()];
            int maxTime = MAX_TIMES[setup.getRaceType()];
            // Both bounds are exclusive. For a 5k, 0h12m30s (750) fails and 0h12m31s (751) passes.
            if(minTime >= time || time >= maxTime) {
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public boolean hasNext(int code) {
        // Every button code has a next step, so this step never ends setup.
        return true;
    }
}
