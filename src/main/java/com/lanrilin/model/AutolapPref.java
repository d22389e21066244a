package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrilin.lanrilin.SettingsActivity;

public class AutolapPref extends BaseModel {

    @JsonProperty("distance")
    public int distance;

    @JsonProperty("off")
    public boolean off;

    /**
     * Returns the distance represented by this preference in miles.
     *
     * @return the distance represented by this preference in miles
     */
    @JsonIgnore
    public double autolapDistanceMiles() {
        // distance is an index, not a length: 0 to length-1 picks an entry, anything else falls
        // back to 1.0.
        return ((distance >= 0) && ((distance+1) <= SettingsActivity.AUTOLAP_DISTANCES.length))
                ? SettingsActivity.AUTOLAP_DISTANCES[distance] : 1.0;
    }

    @JsonIgnore
    public String autolapDistanceMilesLabel() {
        // Same index check as above; an out-of-range index yields an empty label.
        return ((distance >= 0) && ((distance+1) <= SettingsActivity.AUTOLAP_DISTANCE_NAMES.length))
                ? SettingsActivity.AUTOLAP_DISTANCE_NAMES[distance] : "";
    }
}
