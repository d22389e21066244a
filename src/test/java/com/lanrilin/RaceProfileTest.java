/*
 * Tests the race search and profile screens, each reached from a logged-in TrainActivity through
 * the drawer. The race test searches by state and date and pages through the results with the list
 * footer. It then searches by device location and length, and last with a state that has no races.
 * The profile test saves the weight, then checks that a save failing while the server is stopped
 * keeps the stored value.
 */
package com.lanrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrilin.lanrilin.BaseActivity;
import com.lanrilin.lanrilin.ProfileActivity;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.RaceActivity;
import com.lanrilin.lanrilin.TrainActivity;
import com.lanrilin.storage.Storage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import popoverseekbar.PopoverSeekBar;

public class RaceProfileTest extends AppTest {

    private static String msg(RaceActivity race) {
        return ((TextView) race.findViewById(R.id.msg)).getText().toString();
    }

    /** Races in the list, the footer with the next page's button aside. */
    private static int races(RaceActivity race) {
        ListView list = (ListView) race.findViewById(R.id.races);
        // The adapter counts the footer view that holds the next-page button, so it is taken off:
        // 10 races and one footer make the adapter report 11.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void racesAreFoundPageByPage() throws Exception {
        TrainActivity train = train("j13@example.com");
        RaceActivity race = drawer(train, BaseActivity.ACTION_RACE, RaceActivity.class);
        ((EditText) race.findViewById(R.id.state)).setText("ma");
        ((DatePicker) race.findViewById(R.id.date)).updateDate(2027, 0, 1);
        // DatePicker months count from 0, so the date set above is January 1.
        race.search(null);
        await(() -> races(race) > 0);
        assertEquals(10, races(race));
        ListView list = (ListView) race.findViewById(R.id.races);
        settle(race);
        assertTrue(list.getChildCount() > 1);             // the results show below the filters
        // The footer sits at position races(race), just after the last race; clicking it loads the
        // next page, bringing the total to 12 and hiding the footer.
        View more = list.getAdapter().getView(races(race), null, list);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        await(() -> races(race) > 10);
        assertEquals(12, races(race));
        assertEquals(View.GONE, more.getVisibility());

        // near the current location, 5K and under; none known yet at first
        ((CheckBox) race.findViewById(R.id.use_location)).setChecked(true);
        race.search(null);
        // With no known location the search fails at once with location_unavailable, and the list
        // is emptied.
        assertEquals(race.getString(R.string.location_unavailable), msg(race));
        assertEquals(0, races(race));
        Location boston = new Location(LocationManager.GPS_PROVIDER);
        boston.setLatitude(42.36);
        boston.setLongitude(-71.06);
        // Only once a last known GPS location is set can the location search run.
        shadowOf((LocationManager) race.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, boston);
        ((PopoverSeekBar) race.findViewById(R.id.length)).setProgress(1);
        race.search(null);
        await(() -> races(race) > 0);
        // The location filter with length progress 1 gives 4 races.
        assertEquals(4, races(race));

        ((CheckBox) race.findViewById(R.id.use_location)).setChecked(false);
        ((EditText) race.findViewById(R.id.state)).setText("ZZ");
        race.search(null);
        await(() -> msg(race).length() > 0);
        assertEquals(race.getString(R.string.no_races), msg(race));
        settle(race);
        // The no_races message must take up height on screen, not just hold the text.
        assertTrue(race.findViewById(R.id.msg).getHeight() > 0);
    }

    @Test
    public void profileShowsTheUserAndSavesTheBio() throws Exception {
        TrainActivity train = train("j14@example.com");
        ProfileActivity profile = drawer(train, BaseActivity.ACTION_PROFILE, ProfileActivity.class);
        assertEquals(profile.getString(R.string.Profile_loggedInAs, "Ann Lee"),
                ((TextView) profile.findViewById(R.id.loggedInAs)).getText().toString());
        PopoverSeekBar weight = (PopoverSeekBar) profile.findViewById(R.id.weight);
        // Weight progress counts 5 lb steps: 14 is 150 and 20 is 180.
        assertEquals(14, weight.getProgress());           // 150 lb

        weight.setProgress(20);
        profile.save(null);
        await(() -> new Storage(profile).getUser().bio.weight == 180);
        assertEquals(profile.getString(R.string.saved_toast), ShadowToast.getTextOfLatestToast());

        // With the server stopped the save fails with profile_save_error and the stored weight
        // stays 180 rather than the value for 21; the server is then restarted on the same port.
        server.stop();
        weight.setProgress(21);
        profile.save(null);
        await(() -> profile.getString(R.string.profile_save_error).equals(ShadowToast.getTextOfLatestToast()));
        server.start(server.getPort());
        assertEquals(180, new Storage(profile).getUser().bio.weight);
    }
}
