/*
 * Shows the current training plan and lets the user change autolap and voice-cue settings, saving
 * each change at once through storage. onCreate reads the plan and both preference objects, fills
 * the views and wires the listeners. Each listener writes the changed preference and calls
 * allSaved, which flashes a status label in the custom action bar. The option panels open and
 * close by animating their height, which needs the open height that onWindowFocusChanged measures
 * after the first layout, so updates before then save without animating. deletePlan removes the
 * plan on the server and locally, then restarts setup.
 */
package com.lanrilin.lanrilin;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrilin.client.RequestRunnable;
import com.lanrilin.model.AutolapPref;
import com.lanrilin.model.TrainingPreference;
import com.lanrilin.model.VoiceCuesPref;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = "LanriLin - SettingsActivity";

    /**
     * Labels for the autolap spinner. The stored autolap distance is an index into both this array
     * and AUTOLAP_DISTANCES, so the two must keep the same order and length.
     */
    public static final String[] AUTOLAP_DISTANCE_NAMES = new String[] {
            "1 mile",
            "0.5 miles",
            "0.25 miles"
    };

    /**
     * Distances in miles, matching AUTOLAP_DISTANCE_NAMES by index; for example, index 1 gives 0.5
     * and "0.5 miles".
     */
    public static final double[] AUTOLAP_DISTANCES = new double[] { 1., .5, .25 };

    private TrainingPreference pref;
    /**
     * Dates in the current Sunday-to-Saturday week that have more than zero planned minutes;
     * filled only for just-get-fit plans.
     */
    private List<Date> days;

    private CheckBox autolap;
    private LinearLayout autolapContainer;
    private Spinner autolapDistance;
    /**
     * Full height of the autolap panel, measured once in onWindowFocusChanged. While it is zero,
     * updateAutolapPref skips its animation.
     */
    private int autolapOpenHeight;
    private AutolapPref autolapPref;

    private CheckBox voiceCues;
    private LinearLayout voiceCuesContainer;
    private CheckedTextView voiceCuesDistance;
    private CheckedTextView voiceCuesTime;
    private CheckedTextView voiceCuesPace;
    private int voiceCuesOpenHeight;
    private VoiceCuesPref voiceCuesPref;

    private TextView actionBarTitle;
    private TextView savingLabel;

    /**
     * Number of status-label timers still running; the label is hidden only when this drops back
     * to zero.
     */
    private int outstanding;

    /**
     * Shows the saved message for four seconds after the latest save. Each call adds one pending
     * timer and each timer removes one, so overlapping saves extend the display: saves at 0 s and
     * 3 s keep the label until 7 s instead of hiding it at 4 s.
     */
    private void allSaved() {
        ++outstanding;
        showSavingLabel(getString(R.string.all_saved));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                --outstanding;

                if (outstanding == 0)
                    hideSavingLabel();
            }
        }, 4000);
    }

    private void hideSavingLabel() {
        savingLabel.setVisibility(View.GONE);
        savingLabel.requestLayout();
    }

    private void showSavingLabel(String label) {
        savingLabel.setText(label);
        savingLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.title_activity_settings));

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.autosave_actionbar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);
        View actionBarView = actionBar.getCustomView();

        actionBarTitle = (TextView)actionBarView.findViewById(R.id.actionbar_title);
        savingLabel = (TextView)actionBarView.findViewById(R.id.actionbar_subtitle);

        // The display options leave out DISPLAY_SHOW_TITLE, so the title appears only through this
        // field of the custom view.
        actionBarTitle.setText(actionBar.getTitle());

        pref = storage.getTrainingPreference();
        // Just-get-fit plans list minutes per weekday; other plans show race type, date and goal.
        // The two plan layouts are switched to match.
        if (pref.entry.justGetFit) {
            Calendar cursor = new GregorianCalendar();
            cursor.setTime(new Date());
            // Moves to Sunday of the current calendar week, whatever day the locale starts weeks
            // on, so the loop below walks seven consecutive days.
            cursor.setFirstDayOfWeek(Calendar.SUNDAY);
            cursor.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

            days = new ArrayList<Date>();

            for (int i = 0; i < 7; i++) {
                String k = dateToDay(cursor.getTime());
                // Keys are lower-case English weekday abbreviations from dateToDay. Days missing
                // from the map or set to zero minutes are left out.
                if (pref.entry.justGetFitDays.get(k) != null && pref.entry.justGetFitDays.get(k) > 0)
                    days.add(cursor.getTime());

                cursor.add(Calendar.DAY_OF_WEEK, 1);
            }

            LayoutInflater vi = LayoutInflater.from(this);

            LinearLayout justGetFitList = (LinearLayout)findViewById(R.id.just_get_fit_list);

            for (Date day : days) {
                View v = vi.inflate(R.layout.just_get_fit_row_small, null);
                MiniCalendarSheet cal = (MiniCalendarSheet) v.findViewById(R.id.day);
                cal.setDay(day);
                FontableTextView minutes = (FontableTextView) v.findViewById(R.id.minutes);
                SpannableString s = Helper.stringToSpannableWithTwoStyles(formatTime(pref.entry.justGetFitDays.get(dateToDay(day))),
                        "Roboto-Bold.ttf", 25, "RobotoCondensed-Light.ttf", 20);
                minutes.setText(s);
                cal.setToday(true);
                justGetFitList.addView(v);
            }

            justGetFitList.requestLayout();

            View racePlan = findViewById(R.id.race_plan);
            racePlan.setVisibility(View.GONE);

            View jgfPlan = findViewById(R.id.just_get_fit_plan);
            jgfPlan.setVisibility(View.VISIBLE);
        } else {
            FontableTextView raceType = (FontableTextView)findViewById(R.id.raceType);
            raceType.setText(pref.entry.raceType);

            FontableTextView raceDate = (FontableTextView)findViewById(R.id.raceDate);
            // When there is no race date, or no goal below, the view keeps the text the layout
            // gives it.
            if (pref.entry.raceDate != null) {
                raceDate.setText(new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                        .format(pref.entry.raceDate.date));
            }

            FontableTextView raceGoal = (FontableTextView)findViewById(R.id.raceGoal);
            if (pref.entry.goal != null) {
                raceGoal.setText(Helper.stringToSpannableWithTwoStyles
                        (TrackActivity.formatTime(pref.entry.goal * 1000, true),
                                "Roboto-Bold.ttf", 30, "RobotoCondensed-Light.ttf", 22));
            }
        }

        autolapPref = storage.getAutolapPref();

        autolap = (CheckBox)findViewById(R.id.autolap_on);
        autolapContainer = (LinearLayout)findViewById(R.id.autolap);

        autolapDistance = (Spinner)findViewById(R.id.autolap_distance);

        // The stored flag means "off", so the checkbox shows its inverse.
        autolap.setChecked(!autolapPref.off);

        ArrayAdapter<String> distanceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, AUTOLAP_DISTANCE_NAMES);
        distanceAdapter.setDropDownViewResource(R.layout.spinner_row);

        autolapDistance.setAdapter(distanceAdapter);
        autolapDistance.setSelection(autolapPref.distance);

        // At this point the open height is still zero, so this call only stores the value. A panel
        // that is switched off is collapsed later, once its height has been measured.
        updateAutolapPref(!autolapPref.off);

        autolap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAutolapPref(isChecked);
                allSaved();
            }
        });

        autolapDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a changed index is saved and reported, so the callback from the initial
                // setSelection, or picking the same distance again, does not flash the label.
                if (autolapPref.distance != position) {
                    autolapPref.distance = position;
                    storage.saveAutolapPref(autolapPref);
                    allSaved();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        voiceCuesPref = storage.getVoiceCuesPref();

        voiceCues =(CheckBox)findViewById(R.id.voicecues_on);
        voiceCuesContainer = (LinearLayout)findViewById(R.id.voicecues);

        voiceCues.setChecked(!voiceCuesPref.off);
        updateVoiceCuesPref(!voiceCuesPref.off);

        voiceCues.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateVoiceCuesPref(isChecked);
                allSaved();
            }
        });

        voiceCuesDistance = (CheckedTextView)findViewById(R.id.voicecues_distance);
        voiceCuesTime = (CheckedTextView)findViewById(R.id.voicecues_time);
        voiceCuesPace = (CheckedTextView)findViewById(R.id.voicecues_pace);

        voiceCuesDistance.setChecked(!voiceCuesPref.distanceOff);
        voiceCuesTime.setChecked(!voiceCuesPref.timeOff);
        voiceCuesPace.setChecked(!voiceCuesPref.paceOff);

        voiceCuesDistance.setChecked(!voiceCuesPref.distanceOff);
        voiceCuesDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckedTextView does not toggle itself on click, so the handler flips it and
                // stores the inverse as the "off" flag. The time and pace handlers below work the
                // same way.
                voiceCuesDistance.setChecked(!voiceCuesDistance.isChecked());
                voiceCuesPref.distanceOff = !voiceCuesDistance.isChecked();
                storage.saveVoiceCuesPref(voiceCuesPref);
                allSaved();
            }
        });

        voiceCuesTime.setChecked(!voiceCuesPref.timeOff);
        voiceCuesTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceCuesTime.setChecked(!voiceCuesTime.isChecked());
                voiceCuesPref.timeOff = !voiceCuesTime.isChecked();
                storage.saveVoiceCuesPref(voiceCuesPref);
                allSaved();
            }
        });

        voiceCuesPace.setChecked(!voiceCuesPref.paceOff);
        voiceCuesPace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceCuesPace.setChecked(!voiceCuesPace.isChecked());
                voiceCuesPref.paceOff = !voiceCuesPace.isChecked();
                storage.saveVoiceCuesPref(voiceCuesPref);
                allSaved();
            }
        });
    }

    /**
     * The first time the window gains focus, layout has run, so each panel's expanded height can
     * be read and the panel collapsed to zero if its feature is off. The zero checks make this
     * happen once per panel; after that, only the toggle animations change the heights.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && autolapOpenHeight == 0) {
            autolapOpenHeight = autolapContainer.getMeasuredHeight();
            if (autolapPref.off) {
                autolapContainer.getLayoutParams().height = 0;
                autolapContainer.requestLayout();
            }
        }

        if (hasFocus && voiceCuesOpenHeight == 0) {
            voiceCuesOpenHeight = voiceCuesContainer.getMeasuredHeight();
            if (voiceCuesPref.off) {
                voiceCuesContainer.getLayoutParams().height = 0;
                voiceCuesContainer.requestLayout();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Records the new state, animates the panel between zero and its measured open height over 250
     * ms, and saves the preference. For an open height of 300 px, switching on runs 0 to 300 and
     * switching off runs 300 to 0.
     */
    private void updateAutolapPref(boolean on) {
        autolapPref.off = !on;
        if (autolapOpenHeight != 0) {
            ValueAnimator animator = ValueAnimator.ofInt(on ? 0 : autolapOpenHeight, on ? autolapOpenHeight : 0);
            animator.setDuration(250);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer val = (Integer) animation.getAnimatedValue();
                    // Each frame writes the animated value into the layout params and requests
                    // layout, so the panel follows the animation.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)autolapContainer.getLayoutParams();
                    params.height = val;
                    autolapContainer.setLayoutParams(params);
                    autolapContainer.requestLayout();
                }
            });
            animator.start();
        }

        storage.saveAutolapPref(autolapPref);
    }

    /**
     * Voice-cue counterpart of updateAutolapPref, with the same animation and save.
     */
    private void updateVoiceCuesPref(boolean on) {
        voiceCuesPref.off = !on;
        if (voiceCuesOpenHeight != 0) {
            ValueAnimator animator = ValueAnimator.ofInt(on ? 0 : voiceCuesOpenHeight,
                    on ? voiceCuesOpenHeight : 0);
            animator.setDuration(250);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer val = (Integer) animation.getAnimatedValue();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) voiceCuesContainer.getLayoutParams();
                    params.height = val;
                    voiceCuesContainer.setLayoutParams(params);
                    voiceCuesContainer.requestLayout();
                }
            });
            animator.start();
        }

        storage.saveVoiceCuesPref(voiceCuesPref);
    }

    /**
     * Asks for confirmation, then deletes the plan on the server through client. Local logs and
     * the plan are removed and setup restarted only after a successful response.
     */
    public void deletePlan(View v) {
        AlertDialog confirm = new AlertDialog.Builder(this).create();
        confirm.setTitle(getString(R.string.delete_plan_confirm_title));
        confirm.setMessage(getString(R.string.delete_plan_confirm));
        // Not cancelable, so the dialog closes only through one of its two buttons.
        confirm.setCancelable(false);
        confirm.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete_plan_confirm_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                client.deletePlan(user.id, new RequestRunnable() {
                    @Override
                    public void run() {
                        if (result.ok()) {
                            storage.deleteLogs();
                            storage.deletePlan();

                            Intent i = new Intent(SettingsActivity.this, SetupActivity.class);
                            // Makes SetupActivity start at the race question instead of the name
                            // step.
                            i.putExtra(SetupActivity.SKIP_FIRST_STEPS, true);
                            launch(i);

                            finish();
                        } else {
                            // On failure the response is only logged; local data stays and the
                            // user remains on this screen.
                            Log.i(TAG, result.getResponse());
                        }
                    }
                });
            }
        });
        confirm.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.delete_plan_confirm_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        confirm.show();
    }

    /**
     * Locale.US keeps the keys matching the stored map whatever the device language; for example,
     * a Sunday gives "sun".
     */
    private String dateToDay(Date date) {
        return new SimpleDateFormat("EEE", Locale.US).format(date).toLowerCase(Locale.US);
    }

    /**
     * Zero minutes give an empty string. Otherwise the count is right-aligned in three characters,
     * with "__ min__" on the next line; for example, 45 gives " 45".
     */
    private String formatTime(int minutes) {
        return minutes == 0 ? "" : String.format("%3d\n__ min__", minutes);
    }
}
