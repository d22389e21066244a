/*
 * Runs TrackActivity with simulated GPS fixes and a main looper moved on by hand. The first test
 * goes from the start button through pauses, cues and settings to the LogActivity that the stop
 * opens. Each fix moves the location a fixed step north and advances the looper one second, so
 * distance and time grow by known amounts. The fixes counter is shared by all fix calls within a
 * test. Other tests save and edit TimerState through Storage to check resumed runs and the GPS
 * timeout restart, and one checks that voice cues stay silent when turned off.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrilin.lanrilin.BaseActivity;
import com.lanrilin.lanrilin.LapsActivity;
import com.lanrilin.lanrilin.LogActivity;
import com.lanrilin.lanrilin.ProfileActivity;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.RaceActivity;
import com.lanrilin.lanrilin.TrackActivity;
import com.lanrilin.lanrilin.TrainActivity;
import com.lanrilin.model.LogEntry;
import com.lanrilin.model.TimerState;
import com.lanrilin.model.VoiceCuesPref;
import com.lanrilin.storage.Storage;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class TrackTest extends AppTest {

    /** 0.0015 degrees of latitude: about 0.104 miles. */
    private static final double STEP = 0.0015;

    /**
     * Counts the fixes sent in the current test and sets the latitude and time of the next one;
     * JUnit makes a new instance for each test, so each test starts at zero.
     */
    private int fixes;

    private static LocationManager locations(Context c) {
        return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix a step north of the last, a second after it, at running speed. */
    private void fix(Context c) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Fix n sits n steps north, so 11 fixes after the start add about 11 x 0.104 = 1.14 miles.
        l.setLatitude(42.0 + STEP * fixes);
        l.setLongitude(-71.0);
        l.setAccuracy(5);
        l.setSpeed(3.0f);
        // Fix times start 15 s in the past and advance one second per fix, while the elapsed
        // realtime is the clock's current value.
        l.setTime(System.currentTimeMillis() - 15000 + 1000 * fixes);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        fixes++;
        shadowOf(locations(c)).simulateLocation(l);
        // Idling the main looper one second after each fix runs whatever falls due in that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ActivityController<TrackActivity> track(TrainActivity train) {
        train.run(null);
        // Robolectric does not launch started activities itself, so the intent that run started is
        // taken from the shadow and used to build TrackActivity.
        Intent intent = shadowOf(train).getNextStartedActivity();
        return Robolectric.buildActivity(TrackActivity.class, intent).setup();
    }

    private static String spoken() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Gives null when there is no shadow engine to ask, which the silence test asserts.
        return tts == null ? null : tts.getLastSpokenText();
    }

    @Test
    public void runFromStartToThePrefilledLog() throws Exception {
        TrainActivity train = train("j10@example.com");
        ActivityController<TrackActivity> controller = track(train);
        TrackActivity run = controller.get();

        shadowOf(locations(run)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, start shows the activate_gps dialog instead of starting.
        run.start(null);
        assertEquals(run.getString(R.string.activate_gps), shadowOf(dialog()).getTitle());
        dialog().dismiss();

        shadowOf(locations(run)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Two fixes are sent before the start and eleven after it, and the distance is checked
        // after those eleven steps.
        fix(run);
        fix(run);
        tap(run.findViewById(R.id.start));
        settle(run);
        for (int i = 0; i < 11; i++)
            fix(run);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Eleven steps of about 0.104 miles give a distance that starts with 1.1.
        assertTrue(((TextView) run.findViewById(R.id.distance)).getText().toString().startsWith("1.1"));
        TextView pace = (TextView) run.findViewById(R.id.pace);
        assertTrue(pace.getHeight() >= pace.getLayout().getHeight());   // the pace line shows whole
        assertEquals(run.getString(R.string.calories, 128), ((TextView) run.findViewById(R.id.calories)).getText().toString());
        // Passing the mile mark speaks a cue with the distance and the pace.
        assertTrue(spoken(), spoken().contains("1 miles. Pace "));

        // the GPS settings dialog changes the location manager
        run.lmSettings(null);
        Dialog settings = ShadowDialog.getLatestDialog();
        String inactive = ((EditText) settings.findViewById(R.id.gpsInactiveInterval)).getText().toString();
        ((EditText) settings.findViewById(R.id.interval)).setText("");    // a cleared field keeps it open
        // With the interval field empty, OK does not close the dialog.
        settings.findViewById(R.id.ok).performClick();
        assertTrue(settings.isShowing());
        ((EditText) settings.findViewById(R.id.interval)).setText("5");
        // With 5 entered, OK saves it; reopening the dialog shows 5, with the inactive interval
        // unchanged.
        settings.findViewById(R.id.ok).performClick();
        run.lmSettings(null);
        assertEquals("5", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.interval)).getText().toString());
        assertEquals(inactive, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.gpsInactiveInterval)).getText().toString());

        drawer(run, BaseActivity.ACTION_RACE, RaceActivity.class);          // the run stays open behind
        drawer(run, BaseActivity.ACTION_PROFILE, ProfileActivity.class);    // only the last choice opens
        assertNull(shadowOf(run).getNextStartedActivity());

        run.laps(null);
        LapsActivity laps = next(run, LapsActivity.class);
        assertEquals(2, ((ListView) laps.findViewById(R.id.laps)).getAdapter().getCount());

        run.start(null);                               // pause
        assertEquals(run.getString(R.string.vc_pause), spoken());
        controller.pause();
        NotificationManager notifications = (NotificationManager) run.getSystemService(Context.NOTIFICATION_SERVICE);
        // While paused and in the background, the activity posts a notification under the
        // REQUEST_LOG_RUN id.
        assertNotNull(shadowOf(notifications).getNotification(TrackActivity.REQUEST_LOG_RUN));
        controller.resume();
        // resume restarts the run and speaks vc_start.
        run.resume(null);
        assertEquals(run.getString(R.string.vc_start), spoken());
        tap(run.findViewById(R.id.start));            // pause: the drawer opens
        settle(run);
        ArrayList<View> stop = new ArrayList<>();
        // The stop button is found by its text in the buttons group, not by id.
        run.findViewById(R.id.buttons).findViewsWithText(stop, run.getString(R.string.stop), View.FIND_VIEWS_WITH_TEXT);
        tap(stop.get(0));
        settle(run);

        LogActivity log = next(run, LogActivity.class);
        // The LogActivity intent carries the run as LogEntry JSON; its laps, its formatted
        // distance and its totals are checked against the screen.
        LogEntry entry = LogEntry.fromStorage(log.getIntent().getStringExtra(LogActivity.EXTRA_ENTRY), LogEntry.class);
        assertEquals(2, entry.laps.size());
        assertEquals(((EditText) log.findViewById(R.id.distance)).getText().toString(),
                TrackActivity.formatDistance(entry.distance.quantity));
        // A distance over 1.1 and a duration over 10 confirm that the eleven fixes and the idle
        // time were all counted.
        assertTrue(entry.distance.quantity > 1.1 && entry.duration.quantity > 10);
    }

    @Test
    public void savedRunResumes() throws Exception {
        TrainActivity train = train("resume@example.com");
        ActivityController<TrackActivity> controller = track(train);
        fix(controller.get());
        fix(controller.get());
        controller.get().start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Taking the activity through pause, stop and destroy leaves its TimerState saved in
        // Storage.
        controller.pause().stop().destroy();
        TextView timer = (TextView) controller.get().findViewById(R.id.timer);
        String stopped = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(stopped, timer.getText().toString());                    // a destroyed screen counts no more
        TimerState saved = new Storage(train).getTimerState();
        assertTrue(saved.isValid());
        // The saved quantity is in kilometres, since miles are multiplied by KMS_IN_A_MILE, and
        // the resumed screen must show 0.55.
        saved.logEntry.distance.quantity = 0.55 * TrackActivity.KMS_IN_A_MILE;   // as saved a minute on
        saved.lastTime -= 60000;                                                  // after the last fix
        new Storage(train).saveTimerState(saved);

        TrackActivity again = track(train).get();
        assertEquals(again.getString(R.string.resume_or_restart_title), shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // After 12 seconds of idling, the resumed timer must read between 10 and 19 seconds.
        assertTrue(((TextView) again.findViewById(R.id.timer)).getText().toString(),
                ((TextView) again.findViewById(R.id.timer)).getText().toString().startsWith("00h 00m 1"));
        assertTrue(((TextView) again.findViewById(R.id.distance)).getText().toString().startsWith("0.55"));
        fix(again);                                            // the first fix after the gap gives a pace
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotEquals(again.getString(R.string.stopped), ((TextView) again.findViewById(R.id.pace)).getText().toString());

        saved.paused = true;                                   // saved while paused, ten minutes ago
        saved.savedAtMsec -= 10 * 60000;
        new Storage(train).saveTimerState(saved);
        TrackActivity paused = track(train).get();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String time = ((TextView) paused.findViewById(R.id.timer)).getText().toString();
        // A state saved while paused ten minutes ago resumes with under a minute on the timer, so
        // the paused time is not counted.
        assertTrue(time, time.startsWith("00h 00m"));
    }

    @Test
    public void gpsTimeoutRestartCountsTheTimeOnce() throws Exception {
        TrainActivity train = train("timeout@example.com");
        ActivityController<TrackActivity> first = track(train);
        first.get().start(null);
        // Starting with no fix brings up a dialog whose negative button starts the run anyway.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();     // start without a fix
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();
        TrackActivity run = track(train).get();                             // resumed, still no fix
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The resumed run still has no fix, so once the looper idles the GPS timeout dialog
        // appears.
        assertEquals(run.getString(R.string.gps_timeout_dialog_title), shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();     // restart
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();     // start without a fix
        // Six seconds later the timer must read under ten seconds, so the time from before the
        // restart is not added again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String time = ((TextView) run.findViewById(R.id.timer)).getText().toString();
        assertTrue(time, time.startsWith("00h 00m 0"));                   // counted once
    }

    @Test
    public void cuesAreSilentWhenOff() throws Exception {
        TrainActivity train = train("silent@example.com");
        VoiceCuesPref off = new VoiceCuesPref();
        // With voice cues off, passing the mile mark and then pausing must speak nothing.
        off.off = true;
        new Storage(train).saveVoiceCuesPref(off);
        TrackActivity run = track(train).get();
        fix(run);
        fix(run);
        run.start(null);
        for (int i = 0; i < 11; i++)
            fix(run);
        run.tapMain(null);
        run.start(null);
        assertNull(spoken());
    }
}
