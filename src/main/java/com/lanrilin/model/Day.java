package com.lanrilin.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrilin.lanrilin.R;

import java.util.List;

public class Day extends BaseModel {

    private static final String DEFAULT_PRIMARY = "";

    @JsonProperty("workout")
    public List<Workout> workouts;

    @JsonProperty("date")
    public Date date = new Date();

    public Day() {
    }

    /**
     * @return title of the first workout if there is one; the default if not
     */
    @JsonIgnore
    public String firstWorkoutTitle(Context context) {
        // workouts must be non-null here; an empty list gives the localized default title.
        return workouts.size() == 0
               ? context.getString(R.string.default_activity_title)
               : workouts.get(0).label;
    }

    @JsonIgnore
    public String title(Context context) {
        return firstWorkoutTitle(context);
    }

    /**
     * @return the first workout's total volume, if there are any workouts; an empty string otherwise
     */
    @JsonIgnore
    public String primary() {
        return totalVolume();
    }

    /**
     * @return the routine descriptions of the first workout
     */
    @JsonIgnore
    public String secondary() {
        return routinesDescription();
    }

    /**
     * @return the descriptions of the first routine set of the first workout, one per line
     */
    @JsonIgnore
    public String routinesDescription() {
        // Each empty level returns DEFAULT_PRIMARY, an empty description.
        if (workouts.size() == 0)
            return DEFAULT_PRIMARY;
        Workout w = workouts.get(0);
        if (w.routineSets.size() == 0)
            return DEFAULT_PRIMARY;
        RoutineSet rs = w.routineSets.get(0);
        if (rs.routines.size() == 0)
            return DEFAULT_PRIMARY;
        String result = "";
        for (Routine routine : rs.routines)
            result += "\n" + routine.description;
        // Every routine adds a leading newline, so dropping the first character joins them by
        // single newlines; e.g. A and B give "A\nB".
        return result.substring(1);
    }

    @JsonIgnore
    public boolean isTimeVolume() {
        // A time volume needs a first workout with a non-zero quantity whose unit is exactly
        // MINUTE.
        return workouts != null && workouts.size() > 0
            && workouts.get(0).totalVolume != null
            && workouts.get(0).totalVolume.quantity != 0.0
            && workouts.get(0).totalVolume.unit.equals("MINUTE");
    }

    @JsonIgnore
    public double totalVolumeValue() {
        // 0.0 when there is no first workout or it has no total volume.
        return workouts != null && workouts.size() > 0 && workouts.get(0).totalVolume != null
               ? workouts.get(0).totalVolume.quantity
               : 0.0;
    }

    /**
     * @return the formatted total volume of the first workout of this day
     */
    @JsonIgnore
    public String totalVolume() {
        return workouts != null && workouts.size() > 0 && workouts.get(0).totalVolume != null
               ? workouts.get(0).totalVolume.formatted
               : "";
    }

    @JsonIgnore
    public String averageIntensity() {
        return workouts != null && workouts.size() > 0 && workouts.get(0).totalVolume != null
               ? workouts.get(0).averageIntensity
               : "";
    }
    
}
