package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

/**
 * What a race search asks for: a place (city and state, or the current location), a radius in
 * miles, a start date and a range of race lengths in miles.
 */
public class RaceFilters extends BaseModel {

    @JsonProperty("city")
    public String city = "";

    @JsonProperty("state")
    public String state = "";

    @JsonProperty("use_location")
    public boolean useLocation;

    @JsonProperty("latitude")
    public double latitude;

    @JsonProperty("longitude")
    public double longitude;

    @JsonProperty("radius")
    public int radius = 25;

    @JsonProperty("start")
    public java.util.Date start = Date.todayMidnight();

    @JsonProperty("min")
    public double min;

    @JsonProperty("max")
    public double max = 100;

    /**
     * @return the state as its upper-case code
     */
    public String getState() {
        return state.trim().toUpperCase(Locale.US);
    }
}
