package com.lanrilin.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.TrackActivity;
import com.lanrilin.lanrilin.TrainListItem;
import com.lanrilin.lanrilin.WeekListHeader;
import com.lanrilin.lanrilin.WeekListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A training plan: consecutive days from a Sunday, in weeks of 7. In the list built from it each
 * week is a header row followed by its 7 day rows.
 */
public class Plan extends BaseModel {

    private static final long DAY_MSEC = 24 * 60 * 60 * 1000;

    @JsonProperty("day")
    public List<Day> days = new ArrayList<Day>();

    @JsonIgnore
    public List<Day> getDays() {
        return days;
    }

    @JsonIgnore
    public int numberOfWeeks() {
        return (days.size() + 6) / 7;
    }

    /**
     * @return the 1-based number of the plan week that holds date
     */
    @JsonIgnore
    public int weekNumberStartingAt(java.util.Date date) {
        if (days.isEmpty())
            return 0;
        return Math.max(0, daysBetween(days.get(0).date.date, date)) / 7 + 1;
    }

    /**
     * @return the plan's day for the date; a day with no workouts when the plan has none then
     */
    @JsonIgnore
    public Day getDay(Calendar cal) {
        java.util.Date midnight = Date.toMidnight(cal.getTime());
        for (Day day : days)
            if (day.date.date.getTime() == midnight.getTime())
                return day;
        Day day = new Day();
        day.workouts = new ArrayList<Workout>();
        day.date.date = midnight;
        return day;
    }

    @JsonIgnore
    public Day getToday() {
        return getDay(Calendar.getInstance());
    }

    /**
     * @return today's row in the list of toDayListItems: 0 before the plan starts,
     * numberOfWeeks() * 8 once it is over
     */
    @JsonIgnore
    public int todayPosition() {
        if (days.isEmpty())
            return 0;
        int d = daysBetween(days.get(0).date.date, new java.util.Date());
        if (d < 0)
            return 0;
        if (d >= days.size())
            return numberOfWeeks() * 8;
        return d + d / 7 + 1;
    }

    @JsonIgnore
    public List<TrainListItem> toDayListItems(Logs logs, Pace pace, Context context) {
        List<TrainListItem> items = new ArrayList<TrainListItem>();
        java.util.Date today = Date.todayMidnight();
        SimpleDateFormat format = new SimpleDateFormat("MMM d");
        for (int w = 0; w < numberOfWeeks(); w++) {
            List<Day> week = days.subList(w * 7, Math.min(days.size(), w * 7 + 7));
            java.util.Date first = week.get(0).date.date;
            java.util.Date last = week.get(week.size() - 1).date.date;
            items.add(new WeekListHeader("#" + (w + 1), format.format(first) + " - " + format.format(last),
                    !last.before(today)));
            for (Day day : week)
                items.add(toListItem(day, "#" + (w + 1), logs, pace, context, today));
        }
        return items;
    }

    /**
     * @return the 7 day rows of the week that starts at start
     */
    @JsonIgnore
    public List<TrainListItem> weekStartingAt(java.util.Date start, Logs logs, Pace pace, Context context) {
        int row = (weekNumberStartingAt(start) - 1) * 8;
        return new ArrayList<TrainListItem>(toDayListItems(logs, pace, context).subList(row + 1, row + 8));
    }

    private static WeekListItem toListItem(Day day, String week, Logs logs, Pace pace, Context context,
            java.util.Date today) {
        LogDay logDay = logs.getLogDay(day.date.date);
        String logList = logDay != null && logDay.entries.size() > 0 ? logDay.getLogList(context, day.isTimeVolume()) : "";
        boolean restDay = day.totalVolumeValue() == 0;
        String secondary = "";
        if (!restDay) {
            secondary = day.secondary();
            double secondsPerMile = pace.getPaceFor(day.averageIntensity());
            if (secondsPerMile > 0)
                secondary += "\n" + context.getString(R.string.activity_pace,
                        TrackActivity.formatTime((long) (secondsPerMile * 1000), false));
        }
        return new WeekListItem(day.title(context), logList, restDay ? "" : day.primary(), secondary, week,
                day.date.date, day.date.date.before(today), day.date.date.after(today), restDay);
    }

    /**
     * Whole days between the midnights of two dates; daylight saving shifts are rounded away.
     */
    private static int daysBetween(java.util.Date from, java.util.Date to) {
        return (int) Math.floor((Date.toMidnight(to).getTime() - Date.toMidnight(from).getTime() + DAY_MSEC / 2.0)
                / DAY_MSEC);
    }
}
