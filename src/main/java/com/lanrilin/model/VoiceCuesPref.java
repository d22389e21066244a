/*
 * Four flags mapped to JSON keys: one for voice cues as a whole, and one each for distance, time
 * and pace.
 */
package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VoiceCuesPref extends BaseModel {

    @JsonProperty("off")
    public boolean off;

    @JsonProperty("distance_off")
    public boolean distanceOff;

    @JsonProperty("time_off")
    public boolean timeOff;

    @JsonProperty("pace_off")
    public boolean paceOff;
}
