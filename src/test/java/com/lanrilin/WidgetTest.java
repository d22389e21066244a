/*
 * Robolectric tests of two widgets. `PopoverSeekBar`, inflated from the bio and how-often layouts,
 * must show a label for its value and report changes. The custom action bar on `LogActivity`
 * cancels or finishes the form. For a tracked run, cancelling asks first.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanrilin.lanrilin.LogActivity;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.TrainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import popoverseekbar.PopoverSeekBar;

public class WidgetTest extends AppTest {

    @Test
    public void popoverSeekBarShowsTheLabelOfItsValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View bio = LayoutInflater.from(activity).inflate(R.layout.fragment_bio, null);
        PopoverSeekBar height = (PopoverSeekBar) bio.findViewById(R.id.height);
        // The bar's first child is the label that shows its value.
        TextView popover = (TextView) height.getChildAt(0);
        assertEquals("4 ft 0 in", popover.getText().toString());

        final List<Integer> changes = new ArrayList<Integer>();
        height.setOnChangeListener(new PopoverSeekBar.OnChangeListener() {
            public void onChange(int progress) {
                changes.add(progress);
            }

            public void onStopTracking(int progress) {
            }
        });
        // After `setProgress(15)` the label reads 5 ft 3 in. That is 63 inches, 15 more than the
        // 48 of 4 ft 0 in.
        height.setProgress(15);
        assertEquals("5 ft 3 in", popover.getText().toString());
        assertEquals(15, height.getProgress());
        // Setting the progress in code also calls the listener, with 15 as its first change.
        assertEquals(Integer.valueOf(15), changes.get(0));

        PopoverSeekBar howOften = (PopoverSeekBar) LayoutInflater.from(activity).inflate(R.layout.fragment_how_often, null).findViewById(R.id.how_often);
        // The how-often bar starts at progress 2, labelled three days a week.
        assertEquals(2, howOften.getProgress());
        assertEquals("3 days a week", ((TextView) howOften.getChildAt(0)).getText().toString());
    }

    @Test
    public void modalBarCancelsAndIsDone() throws Exception {
        TrainActivity train = train("modal@example.com");
        train.log(null);
        LogActivity log = next(train, LogActivity.class);
        // An untracked entry is cancelled at once, with no dialog, and `RESULT_CANCELED`.
        log.getActionBar().getCustomView().findViewById(R.id.action_cancel).performClick();
        assertTrue(log.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(log).getResultCode());

        // a tracked run asks before it is thrown away
        Intent run = new Intent(train, LogActivity.class).putExtra(LogActivity.EXTRA_DONT_OVERRIDE_WITH_PLANNED, true);
        LogActivity tracked = Robolectric.buildActivity(LogActivity.class, run).setup().get();
        tracked.getActionBar().getCustomView().findViewById(R.id.action_cancel).performClick();
        // Declining the dialog leaves the form open. Done then finishes it with `RESULT_OK`,
        // checked after `await` since finishing doesn't happen at once.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(tracked.isFinishing());
        tracked.getActionBar().getCustomView().findViewById(R.id.action_done).performClick();
        await(tracked::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tracked).getResultCode());
    }
}
