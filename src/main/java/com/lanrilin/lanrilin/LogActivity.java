/*
 * Lets the user record or edit one run log entry (time, distance, pace, calories, effort, notes)
 * and syncs it to the server. onCreate fills the form from an existing entry, an entry passed in
 * the intent, or the day's planned volume. The time, distance and pace fields open picker dialogs,
 * and updateOneOfThree keeps the three consistent and mirrors time and distance into the shared
 * entry. done() sends the entry through syncLogEntry, which updates the in-memory logs before the
 * request. A failure that is not a server error puts the entry in the pending queue instead.
 */
package com.lanrilin.lanrilin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.lanrilin.client.Client;
import com.lanrilin.client.RequestData;
import com.lanrilin.client.RequestRunnable;
import com.lanrilin.model.Day;
import com.lanrilin.model.LogDay;
import com.lanrilin.model.LogEntry;
import com.lanrilin.model.Logs;
import com.lanrilin.model.PendingLogEntries;
import com.lanrilin.model.User;
import com.lanrilin.storage.Storage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import popoverseekbar.PopoverSeekBar;

public class LogActivity extends BaseModalActivity
{
    private EditText distance;
    private EditText time;
    private EditText pace;
    private EditText calories;
    private EditText notes;
    private PopoverSeekBar effort;

    private FontableTextView distanceLabel;
    private FontableTextView timeLabel;
    private FontableTextView paceLabel;
    private FontableTextView caloriesLabel;
    private Logs logs;

    /**
     * Taken from the "planned" intent extra; copied onto the entry in done() and decides whether
     * the form is prefilled from the plan.
     */
    private boolean planned;
    /**
     * When set, the planned volume is not used for a new entry, and backing out asks for
     * confirmation before discarding the timer state.
     */
    private boolean dontOverrideWithPlanned;
    private Calendar date;
    /**
     * Position of the edited entry within its log day, or -1 for a new entry appended to the day.
     */
    private int index;
    /**
     * Shared model object; the pickers, the calories focus listener and done() all write into it
     * before it is synced.
     */
    private LogEntry entry;

    private static final String TAG = "lanrilin - LogActivity";

    public static final String EXTRA_ENTRY = "extra-entry";
    public static final String EXTRA_DONT_OVERRIDE_WITH_PLANNED = "extra-dont-override";
    /**
     * Digits with at most one decimal point; the empty string and a bare "." also match, so a
     * field can be cleared while typing.
     */
    private static final String DISTANCE_MATCH = "[0-9]*(\\.[0-9]*)?";
    private static final String CALORIES_MATCH = "[0-9]*(\\.[0-9]*)?";
    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0) so the caller can tell that the entry
     * was queued for a later sync.
     */
    public static final int RESULT_FAILED = 2;

    /**
     * Validation rule used by EditTextFilter to test the text a field would hold after an edit.
     */
    private interface Matcher
    {
        boolean matches(String s);
        int length();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log);

        distance = (EditText) findViewById(R.id.distance);
        time = (EditText) findViewById(R.id.time);
        pace = (EditText) findViewById(R.id.pace);
        calories = (EditText) findViewById(R.id.calories);
        notes = (EditText) findViewById(R.id.notes);
        effort = (PopoverSeekBar) findViewById(R.id.effort);

        distanceLabel = (FontableTextView) findViewById(R.id.distance_label);
        distanceLabel.setText(Helper.stringToSpannableWithTwoStyles(
                    getString(R.string.distance_label),
                    "Roboto-Light.ttf", 20,
                    "Roboto-Thin.ttf", 16));

        timeLabel = (FontableTextView) findViewById(R.id.time_label);
        timeLabel.setText(Helper.stringToSpannableWithTwoStyles(
                    getString(R.string.time_label),
                    "Roboto-Light.ttf", 20,
                    "Roboto-Thin.ttf", 16));

        paceLabel = (FontableTextView) findViewById(R.id.pace_label);
        paceLabel.setText(Helper.stringToSpannableWithTwoStyles(
                    getString(R.string.pace_label),
                    "Roboto-Light.ttf", 20,
                    "Roboto-Thin.ttf", 16));

        caloriesLabel = (FontableTextView) findViewById(R.id.calories_label);
        caloriesLabel.setText(Helper.stringToSpannableWithTwoStyles(
                    getString(R.string.calories_label),
                    "Roboto-Light.ttf", 20,
                    "Roboto-Thin.ttf", 16));


        Intent i = getIntent();
        planned = i.getBooleanExtra("planned", false);
        dontOverrideWithPlanned = i.getBooleanExtra(EXTRA_DONT_OVERRIDE_WITH_PLANNED, false);

        // -1 means a new entry; any other value selects an existing entry in the stored log for
        // this date.
        index = i.getIntExtra("index", -1);

        // The date extra is milliseconds since the epoch; a missing extra gives 0, the epoch
        // itself.
        Date d = new Date(i.getLongExtra("date", 0));
        date = new GregorianCalendar();
        date.setTime(d);

        try
        {
            // A missing or unparsable entry extra is ignored and leaves entry null, which the
            // branch below replaces with a new LogEntry.
            entry = LogEntry.fromStorage(i.getStringExtra(EXTRA_ENTRY), LogEntry.class);
        }
        catch(Exception e)
        {
        }

        this.logs = this.storage.getLogs();
        Day day = this.storage.getPlan().getDay(date);

        if(index == -1)
        {
            if(entry == null)
                entry = new LogEntry();
        }
        else
            entry = logs.getLogDay(date.getTime()).entries.get(index);

        // Time, distance and pace refuse focus so that a tap opens a picker dialog instead of the
        // keyboard; each tap first normalizes the three fields so the picker opens on consistent
        // values.
        time.setFocusable(false);
        time.setFocusableInTouchMode(false);
        time.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    updateOneOfThree(false, false);
                    showTimePicker();
                }
            });

        distance.setFocusable(false);
        distance.setFocusableInTouchMode(false);
        distance.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    updateOneOfThree(false, false);
                    showDistancePicker();
                }
            });

        pace.setFocusable(false);
        pace.setFocusableInTouchMode(false);
        pace.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    updateOneOfThree(false, false);
                    showPacePicker();
                }
            });

        calories.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        final EditTextFilter caloriesFilter = new EditTextFilter(calories, new Matcher()
            {
                public boolean matches(String s)
                {
                    return s.matches(CALORIES_MATCH);
                }

                public int length()
                {
                    return 0;
                }
            });

        calories.setFilters(new InputFilter[] {caloriesFilter});
        calories.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Focus loss commits the typed value; the filter is disabled first so the
                    // reformatted text is not run through it. For example "250" becomes 250.0 in
                    // the field and 250 in entry.calories; unparsable text gives 0.
                    if(!hasFocus)
                    {
                        caloriesFilter.setDisabled(true);

                        float cals = 0;

                        try
                        {
                            cals = Float.parseFloat(calories.getText().toString());
                        }
                        catch(NumberFormatException e) {}

                        calories.setText(cals + "");

                        entry.calories = (int) cals;
                    }
                    else
                    {
                        calories.setText(TrackActivity.formatDistance(entry.calories));
                        caloriesFilter.setDisabled(false);
                    }
                }
            });

        // Only a new entry for a planned day takes the plan's volume. A time volume is in minutes,
        // so 45 becomes 2700 s and 2,700,000 ms for display; otherwise the value is used as a
        // distance.
        if(planned && index == -1 && !dontOverrideWithPlanned) {
            if(day.isTimeVolume())
            {
                time.setText(TrackActivity.formatTime((long)(day.totalVolumeValue()*60*1000), false));
                distance.setText(TrackActivity.formatDistance(0));
                entry.duration.quantity = day.totalVolumeValue()*60;
            }
            else
            {
                time.setText(TrackActivity.formatTime(0, false));
                distance.setText(TrackActivity.formatDistance(day.totalVolumeValue()));
                entry.distance.quantity = day.totalVolumeValue();
            }
        }
        else
        {
            time.setText(TrackActivity.formatTime((long)(entry.duration.quantity*1000), false));
            distance.setText(TrackActivity.formatDistance(entry.distance.quantity));
            pace.setText(TrackActivity.formatTime((long)(entry.pace()*60*1000), false));

            updateOneOfThree(false, true);
        }

        calories.setText(entry.calories + "");
        effort.setProgress(entry.effort);
        notes.setText(entry.notes);

        // Derives pace from time and distance; firstTime skips clamping the pace so the stored
        // values are shown as they are.
        updateOneOfThree(false, true);
    }

    private static final int MIN_PACE = 20*60; // seconds per mile
    private static final int MAX_PACE = 220; // seconds per mile

    private void showTimePicker()
    {
        final Dialog d = new Dialog(this);
        d.setTitle(getString(R.string.time_dialog_title));

        d.setContentView(R.layout.dialog_time_picker);

        {
            Button ok = (Button) d.findViewById(R.id.ok);
            Button cancel = (Button) d.findViewById(R.id.cancel);
            // Hours run 0–10 with no wrap-around, so scrolling past 10 does not jump back to 0.
            final NumberPicker hours = (NumberPicker) d.findViewById(R.id.hours);
            final NumberPicker minutes = (NumberPicker) d.findViewById(R.id.minutes);
            final NumberPicker seconds = (NumberPicker) d.findViewById(R.id.seconds);

            hours.setFormatter(new NumberFormatter("%2dh"));
            minutes.setFormatter(new NumberFormatter("%2dm"));
            seconds.setFormatter(new NumberFormatter("%2ds"));

            hours.setMaxValue(10);
            hours.setMinValue(0);
            hours.setWrapSelectorWheel(false);

            minutes.setMaxValue(59);
            minutes.setMinValue(0);

            seconds.setMaxValue(59);
            seconds.setMinValue(0);

            // The current field text seeds the wheels, e.g. "1:05:30" gives 1 h, 5 m, 30 s.
            int[] hms = stringToHMS(time.getText().toString());

            hours.setValue(hms[0]);
            minutes.setValue(hms[1]);
            seconds.setValue(hms[2]);

            ok.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        long s = toSeconds(hours.getValue(), minutes.getValue(), seconds.getValue());
                        time.setText(TrackActivity.formatTime(s*1000, false));
                        // Committing a time keeps the distance and recomputes the pace from them.
                        updateOneOfThree(false, false);
                        d.dismiss();
                    }
                });

            cancel.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        d.dismiss();
                    }
                });
        }

        d.show();
    }

    private void showPacePicker()
    {
        final Dialog d = new Dialog(this);
        d.setTitle(getString(R.string.pace_dialog_title));

        d.setContentView(R.layout.dialog_pace_picker);

        {
            Button ok = (Button) d.findViewById(R.id.ok);
            Button cancel = (Button) d.findViewById(R.id.cancel);
            final NumberPicker minutes = (NumberPicker) d.findViewById(R.id.minutes);
            final NumberPicker seconds = (NumberPicker) d.findViewById(R.id.seconds);

            minutes.setFormatter(new NumberFormatter("%2dm"));
            seconds.setFormatter(new NumberFormatter("%2ds"));

            minutes.setMaxValue(59);
            minutes.setMinValue(0);

            seconds.setMaxValue(59);
            seconds.setMinValue(0);

            int[] hms = stringToHMS(pace.getText().toString());

            // Only minutes and seconds are used; an hours part in the pace text is dropped.
            minutes.setValue(hms[1]);
            seconds.setValue(hms[2]);

            ok.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        long s = toSeconds(0, minutes.getValue(), seconds.getValue());
                        pace.setText(TrackActivity.formatTime(s*1000, false));
                        // fromPace is true, so the time is recomputed as pace × distance instead
                        // of the pace being derived.
                        updateOneOfThree(true, false);
                        d.dismiss();
                    }
                });

            cancel.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        d.dismiss();
                    }
                });
        }

        d.show();
    }

    private void showDistancePicker()
    {
        final Dialog d = new Dialog(this);
        d.setTitle(getString(R.string.distance_dialog_title));

        d.setContentView(R.layout.dialog_distance_picker);

        {
            Button ok = (Button) d.findViewById(R.id.ok);
            Button cancel = (Button) d.findViewById(R.id.cancel);
            final NumberPicker miles = (NumberPicker) d.findViewById(R.id.miles);
            final NumberPicker decimals = (NumberPicker) d.findViewById(R.id.decimals);

            // Whole miles 0–40 on one wheel and hundredths 0–99 on the other; 3.5 opens as 3 and
            // 50.
            miles.setMaxValue(40);
            miles.setMinValue(0);
            miles.setWrapSelectorWheel(false);
            miles.setFormatter(new NumberFormatter("%2d"));
            decimals.setMaxValue(99);
            decimals.setMinValue(0);
            decimals.setFormatter(new NumberFormatter(". %02d mi"));

            double dist = Double.parseDouble(distance.getText().toString());

            miles.setValue((int) Math.floor(dist));
            decimals.setValue((int) Math.floor((dist%1)*100));

            ok.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Recombines the wheels: 3 and 50 give 3 + 50/100 = 3.5.
                        double dist = miles.getValue() + (double)decimals.getValue()/100;
                        distance.setText(TrackActivity.formatDistance(dist));
                        updateOneOfThree(false, false);
                        d.dismiss();
                    }
                });

            cancel.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        d.dismiss();
                    }
                });
        }

        d.show();
    }

    /**
     * Reconciles time, distance and pace. Distance falls back to 0.1 when unparsable. After the
     * first call, pace is clamped between MAX_PACE (220 s) and MIN_PACE (1200 s). If fromPace,
     * time becomes pace × distance. Otherwise pace becomes time / distance when distance is
     * positive: 1800 s over 3.0 mi gives 600 s. All three fields are rewritten, and the time and
     * distance are stored on the entry.
     */
    private void updateOneOfThree(boolean fromPace, boolean firstTime)
    {
        double t = stringToSeconds(time.getText().toString());
        double d = 0.1;
        double p;

        try
        {
            d = Double.parseDouble(distance.getText().toString());
        }
        catch(Exception e) {}

        try
        {
            p = stringToSeconds(pace.getText().toString());

            if(!firstTime)
                p = Math.max(MAX_PACE, Math.min(MIN_PACE, p));
        }
        catch(Exception e)
        {
            // Pace text that cannot be parsed becomes 1 s on the first pass and 220 s afterwards.
            p = firstTime ? 1 : MAX_PACE;
        }

        if(fromPace) t = p*d;
        else if(d > 0) p = t / d;

        time.setText(TrackActivity.formatTime((long)(t*1000), false));
        pace.setText(TrackActivity.formatTime((long)(p*1000), false));
        distance.setText(TrackActivity.formatDistance(d));

        entry.duration.quantity = t;
        entry.distance.quantity = d;
    }

    private static long toSeconds(int h, int m, int s)
    {
        return h*60*60 + m*60 + s;
    }

    /**
     * Right-aligns the colon-separated parts into hours, minutes and seconds, so "5:30" becomes
     * {0, 5, 30} and "" becomes {0, 0, 0}; empty parts count as 0 and non-numeric parts throw
     * NumberFormatException.
     */
    private static int[] stringToHMS(String s)
    {
        String[] split = s.split(":");

        int[] time = new int[3];

        for(int i = 0; i < split.length; i++)
            time[i + (3 - split.length)] = split[i].length() > 0 ? Integer.parseInt(split[i]) : 0;

        return new int[] {time[0], time[1], time[2]};
    }

    private static long stringToSeconds(String s)
    {
        int[] hms = stringToHMS(s);
        return toSeconds(hms[0], hms[1], hms[2]);
    }

    /**
     * InputFilter that accepts only edits leaving the field matching its Matcher. Returning null
     * keeps the edit as typed; returning text replaces the inserted part. An empty result briefly
     * flashes the field's TransitionDrawable background.
     */
    private class EditTextFilter implements InputFilter
    {
        private static final int DURATION = 200;
        private boolean disabled;
        private boolean feedbackActive;
        private Matcher matcher;
        private EditText edit;
        private TransitionDrawable feedbackBg;
        private Handler handler;

        public void setDisabled(boolean disabled)
        {
            this.disabled = disabled;
        }

        public EditTextFilter(EditText edit, Matcher matcher)
        {
            this.matcher = matcher;
            this.edit = edit;
            this.feedbackBg = (TransitionDrawable) edit.getBackground();
            this.handler = new Handler();
        }

        /**
         * Runs a 200 ms forward transition, reverses it 200 ms later, and clears feedbackActive
         * after a further 200 ms. The flag keeps a second flash from starting while one is
         * running, and the flash only fires when res is empty.
         */
        private CharSequence feedback(CharSequence res)
        {
            if(res != null && res.length() == 0 && !feedbackActive)
            {
                feedbackActive = true;
                edit.setBackgroundDrawable(feedbackBg);

                feedbackBg.startTransition(DURATION);

                handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            feedbackBg.reverseTransition(DURATION);

                            handler.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        feedbackActive = false;
                                    }
                                }, DURATION);
                        }
                    }, DURATION);
            }

            return res;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Disabled while text is set programmatically, so every change is accepted unfiltered.
            if(disabled) return null;

            // whole is the current text with the replaced range removed.
            String whole = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
            String acceptable = "";
            String res = "";

            if(end - start == 0)
            {
                // A pure deletion that would leave non-matching text is undone by returning the
                // deleted characters.
                if(!matcher.matches(whole))
                    return feedback(dest.subSequence(dstart, dend));
            }
            else
            {
                acceptable = source.subSequence(start, end).toString();

                whole = insert(whole, dstart, acceptable.charAt(0));

                // Inserts source characters one at a time and keeps the longest prefix that still
                // matches. Typing "1a2" after "5" accepts "1", since "51" matches and "51a" does
                // not; res is what gets inserted.
                for(int i = 0; matcher.matches(whole); whole = insert(whole, dstart + i, acceptable.charAt(i)))
                {
                    res += acceptable.charAt(i);

                    if(++i >= acceptable.length())
                        break;
                }

                return feedback(res);
            }

            return null;
        }

        private String insert(String whole, int i, char c)
        {
            return whole.substring(0, i) + c + whole.substring(i, whole.length());
        }
    }

    public void onBackPressed()
    {
        cancel();
    }

    protected void cancel()
    {
        // Confirmation is asked only in this mode. The confirming button discards the saved timer
        // state before closing, and the other button does nothing further.
        if(dontOverrideWithPlanned)
        {
            showDialog(getString(R.string.cancel_log_title), getString(R.string.cancel_log_msg), false,
                    getString(R.string.cancel_log_negative),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    },
                    getString(R.string.cancel_log_positive),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int buttonId)
                        {
                            storage.deleteTimerState();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    protected void done()
    {
        // Normalizes the fields once more, then rereads time and distance from their text so the
        // entry matches what is displayed.
        updateOneOfThree(pace.isFocused(), false);

        entry.duration.quantity = stringToSeconds(time.getText().toString());
        entry.distance.quantity = Double.parseDouble(distance.getText().toString());

        // the calories field may still be focused and hold an empty or partial value
        float cals = 0;

        try
        {
            cals = Float.parseFloat(calories.getText().toString());
        }
        catch(NumberFormatException e) {}

        entry.calories = (int) cals;
        entry.effort = effort.getProgress();
        entry.notes = notes.getText().toString();
        entry.planned = planned;

        // On success the result is RESULT_OK. A failure without a server error sets RESULT_FAILED
        // and queues the entry with its date in the pending entries. A server error sets no
        // result, so the caller sees the default RESULT_CANCELED. The activity finishes in all
        // three cases.
        syncLogEntry(this, client, storage, user, logs, entry, date, index, new RequestRunnable()
        {
            public void run()
            {
                if(result.ok())
                    LogActivity.this.setResult(RESULT_OK);
                else if(!result.serverError())
                {
                    LogActivity.this.setResult(RESULT_FAILED);

                    PendingLogEntries entries = storage.getPendingLogEntries();

                    if(entries == null)
                        entries = new PendingLogEntries();

                    entries.add(entry, date.getTimeInMillis());

                    storage.savePendingLogEntries(entries);
                    Log.i(TAG, "saved pending entry");
                    storage.deleteTimerState();
                    Toast.makeText(LogActivity.this, getString(R.string.pending_log), Toast.LENGTH_LONG).show();
                }

                finish();
            }
        });
    }

    /**
     * Applies the entry to the in-memory logs and then picks one request. A day without entries is
     * created locally and sent whole; otherwise the single entry is added or replaced at index.
     * The logs are written to storage only when the request succeeds, but the in-memory change
     * stays either way. The callback always receives the request result.
     */
    public static void syncLogEntry(final Activity ctx,
            final Client client,
            final Storage storage,
            final User user,
            final Logs logs,
            final LogEntry entry,
            final Calendar date,
            final int index,
            final RequestRunnable cb)
    {
        boolean creatingDay = false;

        LogDay day = logs.getLogDay(date.getTime());

        // A missing day or one with no entries counts as new; a fresh LogDay is appended to
        // logs.days, creating the list if needed.
        if(day == null || day.entries == null || day.entries.size() == 0)
        {
            creatingDay = true;
            day = new LogDay(date);

            if(logs.days == null)
                logs.days = new ArrayList<LogDay>();

            logs.days.add(day);
        }

        if(index == -1)
        {
            // A new entry also stamps the day with the full date and time of the log.
            day.date.date = date.getTime();
            day.entries.add(entry);
        }
        else
            day.entries.set(index, entry);

        if(creatingDay)
        {
            final LogDay d = day;
            RequestData rd = new RequestData(day.toStorage());
            client.addLogDay(user.id, rd, new RequestRunnable()
            {
                public void run()
                {
                    if(result.ok())
                    {
                        logs.setLogDay(d);
                        storage.saveLogs(logs);
                    }

                    cb.setResult(result);
                    cb.run();
                }
            });
        }
        else
        {
            RequestData rd = new RequestData(entry.toStorage());

            if(index != -1)
                putEntry(ctx, client, storage, user, logs, day, rd, index, cb);
            else
                addEntry(ctx, client, storage, user, logs, day, rd, cb);
        }
    }

    /**
     * Posts one new entry to an existing day identified by its date; on success records the day in
     * the logs and saves them, then forwards the result to cb.
     */
    private static void addEntry(final Activity ctx,
            final Client client,
            final Storage storage,
            final User user,
            final Logs logs,
            final LogDay day,
            final RequestData rd,
            final RequestRunnable cb)
    {
        client.addLogEntry(user.id, day.date, rd, new RequestRunnable()
            {
                public void run()
                {
                    if(result.ok())
                    {
                        logs.setLogDay(day);
                        storage.saveLogs(logs);
                    }

                    cb.setResult(result);
                    cb.run();
                }
            });
    }

    /**
     * Replaces the entry at index within the day on the server; storage is updated only on
     * success, and cb runs with the result in every case.
     */
    private static void putEntry(final Activity ctx,
            final Client client,
            final Storage storage,
            final User user,
            final Logs logs,
            final LogDay day,
            final RequestData rd,
            final int index,
            final RequestRunnable cb)
    {
        client.putLogEntry(user.id, day.date, index, rd, new RequestRunnable()
            {
                public void run()
                {
                    if(result.ok())
                    {
                        logs.setLogDay(day);
                        storage.saveLogs(logs);
                    }

                    cb.setResult(result);
                    cb.run();
                }
            });
    }
}
