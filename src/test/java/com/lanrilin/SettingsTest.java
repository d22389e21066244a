/*
 * Tests SettingsActivity and the navigation drawer from a logged-in TrainActivity. Autolap and
 * voice cue changes are stored as soon as they are made and shown in the action bar subtitle, and
 * a new TrackActivity reads them back. Deleting the plan asks first, then opens SetupActivity at
 * the race-in-mind step, where a new plan is built from the account's earlier choices. A
 * just-get-fit plan made through direct HTTP calls hides the race section and lists its days. The
 * last test opens each screen from the drawer and logs out.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrilin.lanrilin.BaseActivity;
import com.lanrilin.lanrilin.GetStartedActivity;
import com.lanrilin.lanrilin.GoalFragment;
import com.lanrilin.lanrilin.ProfileActivity;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.RaceActivity;
import com.lanrilin.lanrilin.RaceInMindFragment;
import com.lanrilin.lanrilin.SettingsActivity;
import com.lanrilin.lanrilin.SetupActivity;
import com.lanrilin.lanrilin.TrackActivity;
import com.lanrilin.lanrilin.TrainActivity;
import com.lanrilin.model.Day;
import com.lanrilin.model.Plan;
import com.lanrilin.storage.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void racePlanSettingsAreSavedAtOnceAndThePlanDeleted() throws Exception {
        TrainActivity train = train("j11@example.com");
        SettingsActivity settings = drawer(train, BaseActivity.ACTION_SETTINGS, SettingsActivity.class);
        // The race type and goal are shown from the stored preference, with a 55-minute goal
        // formatted as 00h 55m 00s.
        assertEquals("10K", text(settings, R.id.raceType));
        assertEquals("00h 55m 00s", text(settings, R.id.raceGoal));

        ((CheckBox) settings.findViewById(R.id.autolap_on)).setChecked(false);
        ((Spinner) settings.findViewById(R.id.autolap_distance)).setSelection(2);
        // No save button is pressed: the checkbox, the spinner and this click are each saved as
        // they happen.
        settings.findViewById(R.id.voicecues_pace).performClick();
        settle(settings);
        TextView saved = (TextView) settings.getActionBar().getCustomView().findViewById(R.id.actionbar_subtitle);
        assertEquals(settings.getString(R.string.all_saved), saved.getText().toString());
        assertTrue(saved.getHeight() >= saved.getLineHeight());     // shows whole beside the title
        Storage storage = new Storage(settings);
        // Storage holds autolap off and pace cues off, while voice cues as a whole stay on.
        assertTrue(storage.getAutolapPref().off);
        assertTrue(storage.getVoiceCuesPref().paceOff);
        assertFalse(storage.getVoiceCuesPref().off);
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class).setup().get();
        // A new TrackActivity reads the autolap setting: with autolap off the lap button shows and
        // the autolap summary is hidden.
        assertEquals(View.VISIBLE, track.findViewById(R.id.button_lap).getVisibility());
        assertEquals(View.GONE, track.findViewById(R.id.auto_lap_summary).getVisibility());

        settings.deletePlan(null);
        // The negative button cancels and leaves the plan in place.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(storage.getPlan().numberOfWeeks() > 0);
        settings.deletePlan(null);
        // Confirming deletes the plan and opens SetupActivity with a RaceInMindFragment among its
        // fragments.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        SetupActivity setup = next(settings, SetupActivity.class);
        assertEquals(0, storage.getPlan().numberOfWeeks());
        boolean raceInMind = false;
        for (Fragment f : setup.getSupportFragmentManager().getFragments())
            raceInMind |= f instanceof RaceInMindFragment;
        assertTrue(raceInMind);

        setup.next(null);                             // a race in mind, then no goal
        step(setup, GoalFragment.class);
        setup.next3(null);
        // The new plan is read from the storage of the activity that finish returns.
        Plan plan = new Storage(finish(setup)).getPlan();
        for (Day day : plan.getDays().subList(0, 7))  // runs every day, as the account chose before
            assertEquals(1, day.workouts.size());
    }

    @Test
    public void justGetFitSettingsListTheTrainingDays() throws Exception {
        String auth = account("fitset@example.com", "secret");
        http("POST", "users/" + id(auth) + "/bio", "{\"weight\": 150}", auth);
        // Three days are sent, but Saturday has 0 minutes; the settings list is expected to show
        // only the 2 days that have time.
        http("POST", "users/" + id(auth) + "/plan/candidates",
                "{\"just_get_fit\": true, \"just_get_fit_days\": {\"mon\": 30, \"thu\": 45, \"sat\": 0}}", auth);
        http("PUT", "users/" + id(auth) + "/plan/candidate/0", "", auth);
        TrainActivity train = openTrain("fitset@example.com");
        SettingsActivity settings = drawer(train, BaseActivity.ACTION_SETTINGS, SettingsActivity.class);
        // A just-get-fit plan hides the race plan section.
        assertEquals(View.GONE, settings.findViewById(R.id.race_plan).getVisibility());
        assertEquals(2, ((ViewGroup) settings.findViewById(R.id.just_get_fit_list)).getChildCount());
    }

    @Test
    public void drawerOpensEachScreenAndLogsOut() throws Exception {
        TrainActivity train = train("j12@example.com");
        assertEquals("Ann Lee", text(train, R.id.menuTitle));
        drawer(train, BaseActivity.ACTION_TRACK, TrackActivity.class);
        // A fresh TrainActivity is built for each drawer choice here instead of reusing the first
        // one.
        drawer(Robolectric.buildActivity(TrainActivity.class).setup().get(), BaseActivity.ACTION_PROFILE, ProfileActivity.class);
        RaceActivity race = drawer(Robolectric.buildActivity(TrainActivity.class).setup().get(), BaseActivity.ACTION_RACE, RaceActivity.class);
        // From the race screen the drawer leads back to TrainActivity.
        drawer(race, BaseActivity.ACTION_TRAIN, TrainActivity.class);
        TrainActivity named = Robolectric.buildActivity(TrainActivity.class).setup().get();
        named.findViewById(R.id.menuTitle).performClick();
        // Tapping the drawer title opens the profile only after the main looper is moved on 200
        // ms, so the started activity is checked after that.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        next(named, ProfileActivity.class);

        TrainActivity last = Robolectric.buildActivity(TrainActivity.class).setup().get();
        last.confirmLogout();
        // Cancelling logout keeps the user; confirming it goes to GetStartedActivity and clears
        // the user id and the plan.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("j12@example.com", new Storage(last).getUser().email);
        last.confirmLogout();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(last, GetStartedActivity.class);
        assertNull(new Storage(last).getUser().id);
        assertEquals(0, new Storage(last).getPlan().numberOfWeeks());
    }
}
