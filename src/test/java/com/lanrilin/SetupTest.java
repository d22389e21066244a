/*
 * Walks new accounts through SetupActivity's steps, from the launcher login to the TrainActivity
 * that finish returns, then checks the stored preference and plan. One test builds a race plan
 * whose goal is judged too hard. It goes back to lower the goal and keeps the recent race it
 * already entered. The other builds a just-get-fit plan and checks that runs fall only on the
 * chosen weekdays. Steps advance through next, next2 and next3 on the activity, and step reaches
 * the fragment on show.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.lanrilin.lanrilin.GetStartedActivity;
import com.lanrilin.lanrilin.GoalFragment;
import com.lanrilin.lanrilin.HarderEasierFragment;
import com.lanrilin.lanrilin.JustGetFitFragment;
import com.lanrilin.lanrilin.NameFragment;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.RecentRaceFragment;
import com.lanrilin.lanrilin.SetupActivity;
import com.lanrilin.lanrilin.TrainActivity;
import com.lanrilin.model.Day;
import com.lanrilin.model.TrainingPreference;
import com.lanrilin.storage.Storage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SetupTest extends AppTest {

    /** A new user, logged in from the launcher, at the first step of the setup. */
    private static SetupActivity setup(String email) throws Exception {
        // A new account has no plan, so logging in starts SetupActivity rather than TrainActivity.
        account(email, "pw");
        GetStartedActivity start = logIn(email, "pw");
        await(() -> shadowOf(start).peekNextStartedActivity() != null);
        return next(start, SetupActivity.class);
    }

    /** Name, how often, bio (posted), as a new user answers them. */
    private static void firstSteps(SetupActivity a) throws Exception {
        ((EditText) step(a, NameFragment.class).findViewById(R.id.name)).setText("Cy");
        // One next for each of the three steps; the answers already on the last two steps are
        // kept.
        a.next(null);
        a.next(null);
        a.next(null);
    }

    private static void setTime(View step, int hours, int minutes, int seconds) {
        ((NumberPicker) step.findViewById(R.id.hour)).setValue(hours);
        ((NumberPicker) step.findViewById(R.id.minutes)).setValue(minutes);
        ((NumberPicker) step.findViewById(R.id.seconds)).setValue(seconds);
    }

    @Test
    public void racePlanWithAnAmbitiousGoalRestartsFromTheGoal() throws Exception {
        SetupActivity a = setup("race@example.com");
        firstSteps(a);
        a.next(null);                                 // a race in mind: a 5K in 12 weeks
        setTime(step(a, GoalFragment.class), 0, 20, 0);
        a.next(null);
        View recent = step(a, RecentRaceFragment.class);
        setTime(recent, 0, 30, 0);                    // a recent mile in 30 minutes: too slow
        a.next(null);
        // A 30-minute mile against a 20-minute 5K goal is turned down with recent_too_high, and
        // the step stays.
        assertEquals(a.getString(R.string.recent_too_high), ShadowToast.getTextOfLatestToast());
        ((popoverseekbar.PopoverSeekBar) recent.findViewById(R.id.race_kind)).setProgress(1);   // a 5K in 30 minutes
        // Progress 1 on race_kind makes the same 30 minutes a 5K time, which passes.
        a.next(null);

        View candidates = step(a, HarderEasierFragment.class);
        // The goal is still judged too hard; the dialog's positive button goes back to
        // GoalFragment, where the goal is lowered to 29 minutes.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        setTime(step(a, GoalFragment.class), 0, 29, 0);
        a.next(null);
        a.next(null);                                 // the recent race again, as it was
        TrainActivity train = finish(a);

        TrainingPreference pref = new Storage(train).getTrainingPreference();
        assertEquals("5K", pref.entry.raceType);
        // The goal is stored in seconds, 29 * 60 = 1740.
        assertEquals(Integer.valueOf(29 * 60), pref.entry.goal);
        assertEquals("Cy", new Storage(train).getUser().displayName());
        // A race plan here spans at least 12 weeks.
        assertTrue(new Storage(train).getPlan().numberOfWeeks() >= 12);
    }

    @Test
    public void justGetFitPlanRunsOnTheChosenDays() throws Exception {
        SetupActivity a = setup("fit@example.com");
        ((EditText) step(a, NameFragment.class).findViewById(R.id.name)).setText("");
        // An empty name stops the first step with error_name; firstSteps then fills in the name
        // and goes on.
        a.next(null);
        assertEquals(a.getString(R.string.error_name), ShadowToast.getTextOfLatestToast());
        firstSteps(a);
        // next2 chooses just getting fit instead of a race.
        a.next2(null);                                // just to get fit
        View week = step(a, JustGetFitFragment.class);
        a.next(null);
        // With no minutes set on any day the step is refused with error.
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        ListView days = (ListView) week.findViewById(R.id.week);
        settle(a);
        ((SeekBar) days.getChildAt(1).findViewById(R.id.bar)).setProgress(6);   // Monday, 30 minutes
        ((SeekBar) days.getChildAt(3).findViewById(R.id.bar)).setProgress(9);   // Wednesday, 45 minutes
        settle(a);
        // ListView only has child views for rows on screen, so Saturday's row exists only after
        // the scroll, and it is then the last child.
        days.scrollListBy(days.getHeight());          // a finger scrolls down to Saturday
        settle(a);
        ((SeekBar) days.getChildAt(days.getChildCount() - 1).findViewById(R.id.bar)).setProgress(12);
        settle(a);
        a.next(null);
        TrainActivity train = finish(a);

        Storage storage = new Storage(train);
        assertTrue(storage.getTrainingPreference().entry.justGetFit);
        // Each plan day must be a time-volume day exactly when it is a Monday, Wednesday or
        // Saturday.
        for (Day day : storage.getPlan().getDays()) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(day.date.date);
            int weekday = c.get(java.util.Calendar.DAY_OF_WEEK);
            assertEquals(weekday == java.util.Calendar.MONDAY || weekday == java.util.Calendar.WEDNESDAY
                    || weekday == java.util.Calendar.SATURDAY, day.isTimeVolume());
        }
    }
}
