/*
 * Robolectric tests of the training screens: the weeks list, a day's logs, the log form and week
 * editing. Each test makes an account with a plan through `http`, seeds or reshapes its data on
 * the server, opens `TrainActivity` and drives its views. It then checks both what the screens
 * show and what the server keeps, read back through `serverLog` or the plan endpoint. Screens that
 * load or send in the background are checked inside `await`, so assertions run only once the
 * condition holds.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.lanrilin.lanrilin.DayActivity;
import com.lanrilin.lanrilin.EditWeekActivity;
import com.lanrilin.lanrilin.LapsActivity;
import com.lanrilin.lanrilin.LogActivity;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.TrainActivity;
import com.lanrilin.lanrilin.WeekListItem;
import com.lanrilin.model.Lap;
import com.lanrilin.model.LogDay;
import com.lanrilin.model.LogEntry;
import com.lanrilin.model.Logs;
import com.lanrilin.model.PendingLogEntries;
import com.lanrilin.model.Plan;
import com.lanrilin.storage.Storage;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TrainTest extends AppTest {

    /**
     * Builds an entry at 600 seconds a mile (a 10:00 pace) and 100 calories, with `laps` equal
     * laps that share the distance and time. For example, entry(4, 2) gives two laps of 2.0 miles
     * and 1200 seconds each; with 0 laps the loop never runs and the list stays empty.
     */
    private static LogEntry entry(double miles, int laps) {
        LogEntry e = new LogEntry();
        e.distance.quantity = miles;
        e.duration.quantity = miles * 600;
        e.calories = 100;
        for (int i = 0; i < laps; i++) {
            Lap lap = new Lap();
            lap.distance = (float) (miles / laps);
            lap.time = (long) (600 * miles / laps);
            e.laps.add(lap);
        }
        return e;
    }

    /** Today's log on the stand-in, as the app would have sent it. */
    private static void logToday(String auth, LogEntry... entries) throws Exception {
        // A `Calendar` for now, so the posted day is always today's, which is the row `todayRow`
        // reads.
        LogDay day = new LogDay(Calendar.getInstance());
        for (LogEntry e : entries)
            day.entries.add(e);
        http("POST", "users/" + id(auth) + "/log", day.toStorage(), auth);
    }

    /**
     * The server answers GET log with `log.day`, an array holding one object per logged day.
     */
    private static JSONArray serverLog(String auth) throws Exception {
        return http("GET", "users/" + id(auth) + "/log", null, auth).getJSONObject("log").getJSONArray("day");
    }

    /**
     * Picks today's row by the plan's own `todayPosition`, so the tests don't depend on the date
     * they run on.
     */
    private static WeekListItem todayRow(TrainActivity train) {
        ListView list = (ListView) train.findViewById(R.id.weeks_list);
        return (WeekListItem) list.getAdapter().getItem(new Storage(train).getPlan().todayPosition());
    }

    @Test
    public void trainShowsWeeksLogsAndToday() throws Exception {
        String auth = accountWithPlan("j6@example.com", "secret");
        logToday(auth, entry(3, 0));
        TrainActivity train = openTrain("j6@example.com");
        ListView list = (ListView) train.findViewById(R.id.weeks_list);
        Plan plan = new Storage(train).getPlan();
        // Today's row is read only once it has log text, since the logs posted before opening
        // aren't there at the first check.
        await(() -> todayRow(train).logs.length() > 0);

        // Eight rows a week: one header and seven days.
        assertEquals(plan.numberOfWeeks() * 8, list.getAdapter().getCount());
        // Row 8 is the header of the second week, which follows from the eight-row layout with the
        // first header at row 0.
        assertTrue(((com.lanrilin.lanrilin.TrainListItem) list.getAdapter().getItem(8)).isHeader());
        assertTrue(todayRow(train).today());
        // 3 miles at 600 s/mi is 1800 s, shown as a 10:00 pace.
        assertEquals("3 mi at 10:00 /mi", todayRow(train).logs);
        assertEquals(1, ((android.view.ViewGroup) train.findViewById(R.id.today)).getChildCount());
    }

    @Test
    public void dayShowsItsLogsAndDeletesThem() throws Exception {
        String auth = accountWithPlan("j7@example.com", "secret");
        logToday(auth, entry(2, 0), entry(4, 2));
        TrainActivity train = openTrain("j7@example.com");
        await(() -> todayRow(train).logs.length() > 0);
        ListView list = (ListView) train.findViewById(R.id.weeks_list);
        int today = new Storage(train).getPlan().todayPosition();
        // Clicking today's row opens `DayActivity`. Position and id are both passed as the row
        // index.
        list.getOnItemClickListener().onItemClick(list, null, today, today);
        DayActivity day = next(train, DayActivity.class);

        LinearLayout logs = (LinearLayout) day.findViewById(R.id.log_list);
        day.onWindowFocusChanged(true);                      // drawn, the window takes focus as on a device
        // One child per entry: entry(2, 0) and entry(4, 2).
        assertEquals(2, logs.getChildCount());
        // The first entry has no laps, so its laps button is hidden. The second has two, and its
        // `LapsActivity` lists both.
        assertEquals(View.GONE, logs.getChildAt(0).findViewById(R.id.view_laps).getVisibility());
        logs.getChildAt(1).findViewById(R.id.view_laps).performClick();
        LapsActivity laps = next(day, LapsActivity.class);
        assertEquals(2, ((ListView) laps.findViewById(R.id.laps)).getAdapter().getCount());

        logs.getChildAt(0).findViewById(R.id.edit).performClick();
        LogActivity edit = next(day, LogActivity.class);
        // The edit form opens on the first entry and shows its 2 miles.
        assertEquals("2", ((EditText) edit.findViewById(R.id.distance)).getText().toString());

        // Delete asks first, and only the positive button removes the entry.
        logs.getChildAt(0).findViewById(R.id.delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> logs.getChildCount() == 1);
        settle(day);
        // The row left after the delete has its controls folded to zero height, not left open from
        // the deleted row.
        assertEquals(0, logs.getChildAt(0).findViewById(R.id.run_log_control).getHeight());   // collapsed again
        // The server keeps today with the one entry that remains.
        assertEquals(1, serverLog(auth).getJSONObject(0).getJSONArray("entry").length());

        logs.getChildAt(0).findViewById(R.id.delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> new Storage(day).getLogs().getToday().entries.isEmpty());
        // Deleting the last entry removes today's day from the server log altogether, not just its
        // entries.
        assertEquals(0, serverLog(auth).length());

        Storage storage = new Storage(day);                  // logs updated elsewhere: a run, then none
        Logs logged = storage.getLogs();
        logged.getToday().entries.add(entry(1, 0));
        storage.saveLogs(logged);
        // A `RESULT_OK` result makes the day screen read the logs again from `Storage`. This takes
        // the list from none to one row, then back to none after `saveLogs(new Logs())`.
        shadowOf(day).receiveResult(edit.getIntent(), android.app.Activity.RESULT_OK, null);
        assertEquals(1, logs.getChildCount());
        storage.saveLogs(new Logs());
        shadowOf(day).receiveResult(edit.getIntent(), android.app.Activity.RESULT_OK, null);
        assertEquals(0, logs.getChildCount());
    }

    @Test
    public void logKeepsTimeEqualToPaceTimesDistanceAndSyncsPendingEntries() throws Exception {
        String auth = accountWithPlan("j8@example.com", "secret");
        TrainActivity train = openTrain("j8@example.com");
        train.log(null);
        LogActivity log = next(train, LogActivity.class);
        EditText distance = (EditText) log.findViewById(R.id.distance);
        EditText time = (EditText) log.findViewById(R.id.time);
        EditText pace = (EditText) log.findViewById(R.id.pace);
        EditText calories = (EditText) log.findViewById(R.id.calories);
        // With no distance chosen, the form starts at today's planned volume in `TrackActivity`'s
        // format.
        assertEquals(com.lanrilin.lanrilin.TrackActivity.formatDistance(new Storage(log).getPlan().getToday().totalVolumeValue()), distance.getText().toString());

        // Distance is set through a picker dialog of whole miles and tenths; 3 and 0 give 3.0
        // miles.
        distance.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.miles)).setValue(3);
        ((NumberPicker) picker.findViewById(R.id.decimals)).setValue(0);
        picker.findViewById(R.id.ok).performClick();
        time.performClick();
        picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.minutes)).setValue(27);
        picker.findViewById(R.id.ok).performClick();
        assertEquals("09:00", pace.getText().toString());
        pace.performClick();
        picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.minutes)).setValue(10);
        ((NumberPicker) picker.findViewById(R.id.seconds)).setValue(0);
        picker.findViewById(R.id.ok).performClick();
        assertEquals("30:00", time.getText().toString());

        calories.setText("250");
        // The calories field takes digits only, so the appended "x" is dropped.
        calories.append("x");
        assertEquals("250", calories.getText().toString());
        log.getActionBar().getCustomView().findViewById(R.id.action_done).performClick();
        await(log::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(log).getResultCode());
        // The result is handed back to `TrainActivity` by hand, and today's row then shows the new
        // run.
        returnResult(log, train);
        assertEquals("3 mi at 10:00 /mi", todayRow(train).logs);
        assertEquals(250, serverLog(auth).getJSONObject(0).getJSONArray("entry").getJSONObject(0).getInt("calories"));

        // no answer: the entry is kept, then sent when the next screen starts
        server.stop();
        train.log(null);
        LogActivity offline = next(train, LogActivity.class);
        offline.getActionBar().getCustomView().findViewById(R.id.action_done).performClick();
        await(offline::isFinishing);
        // The form ends with `RESULT_FAILED`, tells the user the run is pending, and keeps exactly
        // one pending entry in `Storage`.
        assertEquals(LogActivity.RESULT_FAILED, shadowOf(offline).getResultCode());
        assertEquals(offline.getString(R.string.pending_log), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new Storage(offline).getPendingLogEntries().entries.size());
        // Restarted on the same port, so the app's endpoint still reaches it.
        server.start(server.getPort());
        // A freshly started `TrainActivity` sends what is pending. The server then has two entries
        // today: the one sent before and the one kept offline.
        TrainActivity again = Robolectric.buildActivity(TrainActivity.class).setup().get();
        await(() -> new Storage(again).getPendingLogEntries().entries.isEmpty());
        assertEquals(2, serverLog(auth).getJSONObject(0).getJSONArray("entry").length());

        // rejected by the server (signed out elsewhere): that entry is dropped, the next one kept
        http("POST", "auth/logout", null, new Storage(again).getUser().getRequestCredentials().getHeaderString());
        PendingLogEntries pending = new PendingLogEntries();
        pending.add(entry(1, 0), System.currentTimeMillis());
        pending.add(entry(2, 0), System.currentTimeMillis());
        new Storage(again).savePendingLogEntries(pending);
        Robolectric.buildActivity(TrainActivity.class).setup();
        // The wait ends when exactly one of the two saved entries is left pending.
        await(() -> new Storage(again).getPendingLogEntries().entries.size() == 1);
    }

    @Test
    public void editedWeekIsSentAndThePlanReloaded() throws Exception {
        String auth = accountWithPlan("j9@example.com", "secret");
        // The plan as the server keeps it, under `plan_user`, with one object per day and its date
        // as `$date` milliseconds.
        JSONObject started = http("GET", "users/" + id(auth) + "/plan", null, auth).getJSONObject("plan_user");
        JSONArray days = started.getJSONArray("day");
        for (int i = 0; i < days.length(); i++) {     // the plan started two weeks ago
            JSONObject date = days.getJSONObject(i).getJSONObject("date");
            // 14 days of 86,400,000 ms each. After the shift, today is in the third week, whose
            // header is row 16 (2 × 8).
            date.put("$date", date.getLong("$date") - 14 * 86400000L);
        }
        http("POST", "users/" + id(auth) + "/plan", started.toString(), auth);
        TrainActivity train = openTrain("j9@example.com");
        Plan before = new Storage(train).getPlan();
        ListView list = (ListView) train.findViewById(R.id.weeks_list);
        View header = list.getAdapter().getView(0, null, list);
        // A header for a week already past hides its edit control.
        assertEquals(View.GONE, header.findViewById(R.id.edit).getVisibility());
        // Passing the first header back as the recycled view checks that the edit control is shown
        // again for the current week, not left hidden.
        header = list.getAdapter().getView(16, header, list);   // recycled for this week
        assertEquals(View.VISIBLE, header.findViewById(R.id.edit).getVisibility());
        train.editWeek(header.findViewById(R.id.editButton));
        EditWeekActivity edit = next(train, EditWeekActivity.class);
        DragSortListView week = (DragSortListView) edit.findViewById(R.id.week);
        ListView dates = (ListView) edit.findViewById(R.id.dates);
        // Compares the top of each date row with the day row beside it, for all seven days.
        for (int i = 0; i < 7; i++)                             // each date beside its day
            assertEquals(dates.getChildAt(i).getTop(), week.getChildAt(i).getTop());
        ((DragSortListView.DropListener) week.getInputAdapter()).drop(0, 1);
        edit.getActionBar().getCustomView().findViewById(R.id.action_done).performClick();
        returnResult(edit, train);

        // Day 14 is the first day of the third week (2 × 7). The wait ends once the reloaded plan
        // has the old day 15 there, and the old day 14 must then be at 15.
        await(() -> new Storage(train).getPlan().getDays().get(14).title(train).equals(before.getDays().get(15).title(train)));
        assertEquals(before.getDays().get(14).title(train), new Storage(train).getPlan().getDays().get(15).title(train));
    }
}
