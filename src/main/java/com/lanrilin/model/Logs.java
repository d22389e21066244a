package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class Logs extends BaseModel {

    @JsonProperty("day")
    public List<LogDay> days = new ArrayList<LogDay>();

    @JsonIgnore
    public LogDay getLogDay(java.util.Date date) {
        if (days != null) {
            // The list of log days is sorted in increasing date order
            int i = 0;
            for (LogDay day : days) {
                // Dates must match to the millisecond, so callers pass normalized midnights.
                if (day.date.date.getTime() == date.getTime())
                    return day;
                if (day.date.date.getTime() > date.getTime()) {
                    Calendar c = new GregorianCalendar();
                    c.setTime(date);
                    // A missing date before a later day gets a new empty day at that spot, keeping
                    // the list in order.
                    days.add(i, new LogDay(c));
                    return days.get(i);
                }
                i++;
            }
        }
        // null when days is null or empty, or every stored day is earlier than date.
        return null;
    }

    /**
     * Sets the logs for a particular date
     *
     * @param day the log for this date to set. It replaces the day with the same date or is
     *                inserted before the first later day; otherwise it is added at the end
     */
    @JsonIgnore
    public void setLogDay(LogDay day) {
        int i = 0;
        for (LogDay d : days) {
            // Matching requires the exact same millisecond, as in getLogDay.
            if (d.date.date.getTime() == day.date.date.getTime()) {
                days.set(i, day);
                break;
            }
            // The days are ordered in increasing date order
            if (d.date.date.getTime() > day.date.date.getTime()) {
                days.add(i, day);
                break;
            }
            i++;
        }
        if (i == days.size())
            days.add(day);
    }

    @JsonIgnore
    public LogDay getToday() {
        return getLogDay(LogDay.getToday());
    }

}
