/*
 * Checks the model classes without a server. It covers how a Plan lays out its days as list rows
 * with week headers and finds today's row, and how PlanSetup splits and joins times. It also
 * covers how models round-trip through toStorage and fromStorage JSON, including the plan file
 * that Storage writes. The plan helper builds plans from today's date, so the positions asserted
 * here follow the real calendar on the day the tests run.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.TrainListItem;
import com.lanrilin.lanrilin.WeekListItem;
import com.lanrilin.model.Date;
import com.lanrilin.model.Day;
import com.lanrilin.model.Lap;
import com.lanrilin.model.LogDay;
import com.lanrilin.model.LogEntry;
import com.lanrilin.model.Logs;
import com.lanrilin.model.Pace;
import com.lanrilin.model.Plan;
import com.lanrilin.model.PlanSetup;
import com.lanrilin.model.Quantity;
import com.lanrilin.model.TimerState;
import com.lanrilin.model.User;
import com.lanrilin.model.UserBio;
import com.lanrilin.model.Workout;
import com.lanrilin.storage.Storage;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * The Robolectric application, used for string resources and for Storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A plan of the given weeks from the Sunday weeksAgo weeks before this week's; every third day rests. */
    private static Plan plan(int weeksAgo, int weeks) {
        // Starts at today's midnight and moves to this week's Sunday, then back by weeksAgo weeks;
        // a negative weeksAgo, as in plan(-2, 2), puts the plan in the future.
        Calendar day = Calendar.getInstance();
        day.setTime(Date.todayMidnight());
        day.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        day.add(Calendar.WEEK_OF_YEAR, -weeksAgo);
        Plan plan = new Plan();
        for (int i = 0; i < weeks * 7; i++) {
            Day d = new Day();
            d.date.date = Date.toMidnight(day.getTime());
            d.workouts = new ArrayList<Workout>();
            Workout w = new Workout();
            w.label = "Run " + i;
            w.totalVolume = new Quantity();
            // Volume is i % 3, so days 0, 3, 6 and so on have zero volume and show as rest days,
            // while day 1 has 1 and day 2 has 2.
            w.totalVolume.quantity = (double) (i % 3);
            d.workouts.add(w);
            plan.days.add(d);
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return plan;
    }

    @Test
    public void planRowsWeekNumbersAndTodaysPosition() {
        Plan plan = plan(0, 2);
        List<TrainListItem> rows = plan.toDayListItems(new Logs(), new Pace(), context);
        // Two weeks give 16 rows: each week is one header row followed by its seven days.
        assertEquals(16, rows.size());
        for (int r = 0; r < rows.size(); r++) {
            assertEquals(r % 8 == 0, rows.get(r).isHeader());
            if (r % 8 != 0)
                assertEquals(plan.getDays().get(r - r / 8 - 1).date.date, ((WeekListItem) rows.get(r)).date);
        }
        // Row 1 is day 0, whose volume is zero.
        assertTrue(((WeekListItem) rows.get(1)).restDay);
        assertEquals("", ((WeekListItem) rows.get(2)).secondary);     // a run with no routines
        // Week numbers start at 1, so day 9 falls in week 2.
        assertEquals(1, plan.weekNumberStartingAt(new java.util.Date()));
        assertEquals(2, plan.weekNumberStartingAt(plan.getDays().get(9).date.date));
        assertEquals(7, plan.weekStartingAt(plan.getDays().get(7).date.date, new Logs(), new Pace(), context).size());

        // DAY_OF_WEEK counts Sunday as 1, so today is 0 on a Sunday; the expected position adds 1
        // for week one's header row.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(today + 1, plan.todayPosition());
        assertTrue(((WeekListItem) rows.get(plan.todayPosition())).today());
        // A plan wholly in the past puts today past its last row, at 16, and one wholly in the
        // future puts it at row 0.
        assertEquals(16, plan(3, 2).todayPosition());
        assertEquals(0, plan(-2, 2).todayPosition());
    }

    @Test
    public void dayOutsideThePlanHasNoWorkouts() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.YEAR, 1);
        // A date a year after a one-week plan still gives a Day at that date's midnight, with no
        // workouts, the default title and zero volume.
        Day day = plan(0, 1).getDay(later);
        assertTrue(day.workouts.isEmpty());
        assertEquals(Date.toMidnight(later.getTime()), day.date.date);
        assertEquals(context.getString(R.string.default_activity_title), day.title(context));
        assertEquals(0.0, day.totalVolumeValue(), 0);
    }

    @Test
    public void goalSplitAndPrediction() {
        PlanSetup setup = new PlanSetup();
        // A new setup has no goal, which reads as zero hours.
        assertEquals(0, setup.getGoalHours());
        setup.setGoal(1, 2, 3);
        // The goal is kept in seconds: 1 h 2 m 3 s is 3600 + 120 + 3 = 3723.
        assertEquals(Integer.valueOf(3723), setup.goal);
        assertEquals(1, setup.getGoalHours());
        assertEquals(2, setup.getGoalMinutes());
        assertEquals(3, setup.getGoalSeconds());
        assertFalse(setup.hasRecentTime());
        setup.setRecentRaceTime(0, 25, 0);
        setup.setRecentRaceType(2);
        assertTrue(setup.hasRecentTime());
        assertEquals(2, setup.getRecentRaceType());
        // Setting the race name directly makes getRaceType return 2 for a half marathon.
        setup.raceType = "Half Marathon";
        assertEquals(2, setup.getRaceType());
        // Pins the prediction for 1500 seconds, with the 10K and 5K lengths, at 3127 seconds, a
        // little over twice the time given.
        assertEquals(3127, PlanSetup.predictedTime(1500, PlanSetup.raceNameToLength("10K"), PlanSetup.raceNameToLength("5K")));
    }

    @Test
    public void storedModelsComeBackAsTheyWere() throws Exception {
        LogDay day = new LogDay(Calendar.getInstance());
        LogEntry entry = new LogEntry();
        entry.distance.quantity = 3.5;
        entry.laps.add(new Lap());
        day.entries.add(entry);
        String json = day.toStorage();
        // The day's date is written as a $date value in milliseconds at UTC midnight of today's
        // date, which the check rebuilds with java.time.
        long utcMidnight = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        assertTrue(json, json.contains("\"$date\":" + utcMidnight));
        // An unset format is written as an empty object, and reading it back gives a non-null
        // format.
        assertTrue(json, json.contains("\"format\":{}"));
        LogDay back = LogDay.fromStorage(json, LogDay.class);
        assertEquals(Date.todayMidnight(), back.date.date);
        assertEquals(3.5, back.entries.get(0).distance.quantity, 0);
        assertNotNull(back.entries.get(0).distance.format);
        assertEquals(1, back.entries.get(0).laps.size());
        // Writing the read-back day again must give the same JSON, so a round trip loses or
        // changes no field.
        assertEquals(json, back.toStorage());
        Logs logs = new Logs();                                   // the first day logged, and a later one
        logs.setLogDay(day);
        LogDay later = new LogDay(Calendar.getInstance());
        // 86400000 ms is one day, so this second LogDay is dated tomorrow.
        later.date.date = new java.util.Date(day.date.date.getTime() + 86400000L);
        logs.setLogDay(later);
        // Two different dates give two entries, with the later one second.
        assertEquals(2, logs.days.size());
        assertEquals(later, logs.days.get(1));

        // Unknown JSON fields are ignored when a User is read.
        assertEquals("x", User.fromStorage("{\"id\": \"x\", \"unknown\": 1}", User.class).id);
        // A TimerState read from empty JSON is invalid; one that is started and has a day stays
        // valid after a round trip.
        assertFalse(TimerState.fromStorage("{}", TimerState.class).isValid());
        TimerState state = new TimerState();
        state.started = true;
        state.day = new Date();
        assertTrue(TimerState.fromStorage(state.toStorage(), TimerState.class).isValid());
        UserBio bio = new UserBio();
        // Weight is set by slider step: step 14 stores 150, and getWeight turns 150 back into 14.
        bio.setWeight(14);
        assertEquals(150, bio.weight);
        assertEquals(14, UserBio.fromStorage(bio.toStorage(), UserBio.class).getWeight());
    }

    @Test
    public void storedPlanIsDumpedToAFile() throws Exception {
        Storage storage = new Storage(context);
        Plan plan = plan(0, 1);
        storage.savePlan(plan);
        File file = File.createTempFile("plan", ".json");
        // The file is written from the saved plan and parses back to its seven days; text that is
        // not JSON makes fromStorage return null.
        assertTrue(storage.dumpPlanToFile(file));
        assertEquals(7, Plan.fromStorage(new String(Files.readAllBytes(file.toPath()), "UTF-8"), Plan.class).getDays().size());
        assertNull(Plan.fromStorage("not json", Plan.class));
    }
}
