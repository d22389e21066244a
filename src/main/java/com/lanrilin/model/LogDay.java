/*
 * Jackson model for one calendar day of log entries, keyed by a Date at midnight. Both
 * constructors create an empty entry list. The Calendar constructor truncates its argument to
 * midnight, and the no-argument one starts at epoch 0 for Jackson to overwrite. The summary
 * methods read each entry's duration or distance quantity, depending on isTime, to build totals
 * and formatted strings.
 */
package com.lanrilin.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.TrackActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogDay extends BaseModel {

    @JsonProperty("entry")
    public List<LogEntry> entries;

    @JsonProperty("date")
    public Date date;

    /**
     * Mutates the caller's Calendar, which is left set to midnight.
     */
    public LogDay(Calendar cal) {
        super();
        entries = new ArrayList<LogEntry>();

        // Make sure the day is exactly midnight
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        date = new Date();
        // Overwrites the time of the Date built by new Date() instead of replacing the object.
        date.date.setTime(cal.getTimeInMillis());
    }

    public LogDay() {
        super();
        entries = new ArrayList<LogEntry>();

        // These can't be null so that Jackson can set them
        date = new Date();
        date.date.setTime(0);
    }

    /**
     * @return true if any entry has planned = true
     */
    public boolean plannedIsLogged() {
        // Stops at the first planned entry; an empty list gives false.
        for (LogEntry entry : entries)
            if (entry.planned)
                return true;
        return false;
    }

    public static java.util.Date getToday() {
        Calendar cal = Calendar.getInstance();
        // Starts from today's local midnight shifted by the zone offset, then truncates again to
        // midnight in the Calendar's zone.
        cal.setTime(new Date().adjustToUTC().date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * @param isTime true to sum durations, false to sum distances
     * @return the total duration/distance for this log day
     */
    public float getTotal(boolean isTime) {
        float total = 0;
        if (entries != null)
            for (LogEntry p : entries) {
                // No unit conversion is applied, so totals are in whatever unit each quantity
                // holds.
                total += isTime ? p.duration.quantity : p.distance.quantity;
            }
        return total;
    }

    public String getLogList(Context context, boolean isTime) {
        String str = "";
        for (LogEntry entry : entries) {
            if (isTime)
                str += context.getString(R.string.log_summary_minutes, TrackActivity.formatTime((long)entry.duration.quantity * 1000, false));
            else
                str += context.getString(R.string.log_summary_miles, TrackActivity.formatDistance(entry.distance.quantity));
            // pace() is in decimal minutes, so multiplying by 60 * 1000 gives milliseconds: 7.5
            // becomes 450000.
            if (entry.pace() > 0)
                str += " " + context.getString(R.string.log_summary_pace, TrackActivity.formatTime((long)(entry.pace() * 60 * 1000), false));
            str += ", ";
        }
        if (str.isEmpty())
            return str;
        // Each entry ends with ", " and the last two characters are dropped, so two entries give
        // "A, B".
        return str.substring(0, str.length()-2);
    }

    public String getLogTotal(Context context, boolean isTime) {
        int n = entries.size();
        // Plural strings are chosen only for two or more entries; zero entries use the singular
        // form.
        boolean plural = n > 1;
        int s;
        if (isTime)
            s = plural ? R.string.log_total_minutes_plural : R.string.log_total_minutes;
        else
            s = plural ? R.string.log_total_miles_plural : R.string.log_total_miles;
        // The float total is cast to long before scaling, so 90.7 seconds formats as 90000
        // milliseconds; n fills the first format argument.
        return context.getString(s, n, isTime ? TrackActivity.formatTime((long)getTotal(isTime)*1000, false)
                                              : TrackActivity.formatDistance(getTotal(isTime)));
    }

}
