/*
 * Jackson model for one lap: the distance and duration are serialized, while the current and fake
 * flags stay local. The get methods convert the stored seconds to milliseconds and build
 * SpannableStrings through Helper and TrackActivity formatting. The distance and pace texts use
 * bold and light-condensed fonts at the same size.
 */
package com.lanrilin.model;

import android.content.Context;
import android.text.SpannableString;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrilin.lanrilin.Helper;
import com.lanrilin.lanrilin.R;
import com.lanrilin.lanrilin.TrackActivity;

public class Lap extends BaseModel {

    @JsonProperty("distance")
    public float distance;

    /**
     * This is stored and transmitted in seconds
     */
    @JsonProperty("duration")
    public long time;

    /**
     * True for the currently entered lap; false once the lap has been saved
     */
    @JsonIgnore
    public boolean current = true;

    /**
     * This lap is currently showing faked values
     */
    @JsonIgnore
    public boolean fake;

    public Lap() {
        new Lap(false);
    }

    /**
     * Creates a lap with current set to true and the given fake flag.
     */
    public Lap(boolean fake) {
        this.fake = fake;
    }

    @JsonIgnore
    public long getTimeMSec() {
        // Seconds become milliseconds, e.g. 75 becomes 75000.
        return time * 1000;
    }

    @JsonIgnore
    public long getPaceMsec() {
        // Gives truncated milliseconds per distance unit: 600 seconds over 1.5 gives 600000 / 1.5
        // = 400000. A distance of 0 or less yields 0 instead of dividing.
        return distance > 0 ? (long)(getTimeMSec() / distance) : 0;
    }

    @JsonIgnore
    public SpannableString getDistance(Context context, int size) {
        return Helper.stringToSpannableWithTwoStyles(context.getString(R.string.lap_row_distance,
                TrackActivity.formatDistance(distance, 3)), "Roboto-Bold.ttf", size,
                "RobotoCondensed-Light.ttf", size);
    }

    /**
     * @return the slowest pace, in milliseconds per distance unit, that is still shown to the user
     */
    private long getMaxPaceMsec() {
        double milesMin = 0.053644800000000006;
        return (long) (1 / milesMin * 60 * 1000);
    }

    @JsonIgnore
    public SpannableString getPace(Context context, int size) {
        long pace = getPaceMsec();
        // A pace of 0, or one not below getMaxPaceMsec, shows the placeholder "--:--" instead of a
        // formatted time.
        return pace > 0 && pace < getMaxPaceMsec()
               ? Helper.stringToSpannableWithTwoStyles(context.getString(R.string.lap_row_pace,
                                                   TrackActivity.formatTime(getPaceMsec(), false)),
                                                   "Roboto-Bold.ttf", size,
                                                   "RobotoCondensed-Light.ttf", size)
               : Helper.stringToSpannableWithTwoStyles(context.getString(R.string.lap_row_pace,
                                                   "--:--"),
                                                   "Roboto-Bold.ttf", size,
                                                   "RobotoCondensed-Light.ttf", size);

    }

    @JsonIgnore
    public SpannableString getTime(Context context, int size) {
        // Unlike the other two texts, the time text uses a single bold style.
        return Helper.stringToSpannableWithOneStyle(context.getString(R.string.lap_row_time,
                TrackActivity.formatTime(getTimeMSec(), false)), "Roboto-Bold.ttf", size);
    }

}
