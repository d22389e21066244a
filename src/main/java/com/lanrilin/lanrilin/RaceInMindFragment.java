/*
 * One setup step that asks for the kind and date of a race, or whether the user just wants to get
 * fit. init() loads the values from the setup object into the controls, and save() writes them
 * back. next() records the choice from the pressed button and returns the step that follows. Each
 * of the two following steps is created once and then kept, so moving back and forth reuses the
 * same fragment.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.lanrilin.model.Date;
import com.lanrilin.model.PlanSetup;

import java.util.Calendar;
import java.util.GregorianCalendar;

import popoverseekbar.PopoverSeekBar;

/**
 * A race in mind (its kind and date, then the goal) or just getting fit.
 */
public class RaceInMindFragment extends SetupFragment {

    /**
     * When no race date is saved, the picker starts this many weeks after today.
     */
    private static final int DEFAULT_WEEKS_TO_RACE = 12;

    private PopoverSeekBar raceKind;
    private DatePicker raceDate;
    private SetupFragment goalNext;
    private SetupFragment justGetFitNext;

    @Override
    public void save() {
        // The slider position is turned into a race type name through the RACE_TYPES list.
        setup.raceType = PlanSetup.getRaceTypeName(raceKind.getProgress(), PlanSetup.RACE_TYPES);
        setup.raceDate = new Date();
        // Only year, month and day are kept; the stored time is local midnight.
        setup.raceDate.date = new GregorianCalendar(raceDate.getYear(), raceDate.getMonth(), raceDate.getDayOfMonth()).getTime();
    }

    @Override
    public void init() {
        raceKind.setProgress(setup.getRaceType());
        Calendar date = new GregorianCalendar();
        if (setup.raceDate != null)
            date.setTime(setup.raceDate.date);
        else
            date.add(Calendar.WEEK_OF_YEAR, DEFAULT_WEEKS_TO_RACE);
        raceDate.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public SetupFragment next(int code) {
        // SECONDARY means the user just wants to get fit. Any other code leads to the goal step.
        setup.justGetFit = code == SECONDARY;
        if (setup.justGetFit) {
            if (justGetFitNext == null)
                justGetFitNext = new JustGetFitFragment();
            return justGetFitNext;
        }
        if (goalNext == null)
            goalNext = new GoalFragment();
        return goalNext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment is retained across configuration changes, so its cached next steps survive
        // them.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_race_in_mind, container, false);
        raceKind = (PopoverSeekBar) rootView.findViewById(R.id.race_kind);
        raceDate = (DatePicker) rootView.findViewById(R.id.date);
        return rootView;
    }

    @Override
    public boolean isValid(int code) {
        // This step accepts any input, whichever button is pressed.
        return true;
    }
}
