package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Workout extends BaseModel {

    @JsonProperty("label")
    public String label;

    @JsonProperty("routine_set")
    public List<RoutineSet> routineSets = new ArrayList<RoutineSet>();

    @JsonProperty("total_volume")
    public Quantity totalVolume;

    /**
     * The name of an intensity in the user's Pace table.
     */
    @JsonProperty("average_intensity")
    public String averageIntensity;
}
