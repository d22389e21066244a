package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Map;

/**
 * The answers of the setup steps, posted as they are for the plan candidates. Times are in
 * seconds and distances in miles.
 */
public class PlanSetup extends BaseModel {

    /**
     * The goal races, in the order of GoalFragment's time limits.
     */
    public static final String[] RACE_TYPES = {"5K", "10K", "Half Marathon", "Marathon"};

    public static final String[] RECENT_RACE_TYPES = {"1 Mile", "5K", "10K", "Half Marathon", "Marathon"};

    private static final double[] RECENT_RACE_LENGTHS = {1.0, 3.10686, 6.21371, 13.1094, 26.2188};

    private static final double RIEGEL_EXPONENT = 1.06;

    @JsonProperty("goal")
    public Integer goal;

    @JsonProperty("has_modified_goal")
    public boolean hasModifiedGoal;

    @JsonProperty("force_show_recent")
    public boolean forceShowRecent;

    @JsonProperty("recent_race_distance")
    public Double recentRaceDistance;

    @JsonProperty("recent_race_time")
    public Integer recentRaceTime;

    @JsonProperty("how_often")
    public int howOften;

    @JsonProperty("just_get_fit")
    public boolean justGetFit;

    /**
     * Minutes for each day, keyed "sun" to "sat".
     */
    @JsonProperty("just_get_fit_days")
    public Map<String, Integer> justGetFitDays;

    @JsonProperty("race_type")
    public String raceType;

    @JsonProperty("race_date")
    public Date raceDate;

    /**
     * @return the index of the race type in RACE_TYPES; 0 while none is chosen
     */
    @JsonIgnore
    public int getRaceType() {
        return Math.max(0, Arrays.asList(RACE_TYPES).indexOf(raceType));
    }

    public void setGoal(int hours, int minutes, int seconds) {
        goal = hours * 3600 + minutes * 60 + seconds;
    }

    @JsonIgnore
    public int getGoalHours() {
        return goal == null ? 0 : goal / 3600;
    }

    @JsonIgnore
    public int getGoalMinutes() {
        return goal == null ? 0 : goal % 3600 / 60;
    }

    @JsonIgnore
    public int getGoalSeconds() {
        return goal == null ? 0 : goal % 60;
    }

    public void setRecentRaceTime(int hours, int minutes, int seconds) {
        recentRaceTime = hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * @param type an index into RECENT_RACE_TYPES
     */
    public void setRecentRaceType(int type) {
        recentRaceDistance = raceNameToLength(RECENT_RACE_TYPES[type]);
    }

    @JsonIgnore
    public int getRecentHours() {
        return recentRaceTime == null ? 0 : recentRaceTime / 3600;
    }

    @JsonIgnore
    public int getRecentMinutes() {
        return recentRaceTime == null ? 0 : recentRaceTime % 3600 / 60;
    }

    @JsonIgnore
    public int getRecentSeconds() {
        return recentRaceTime == null ? 0 : recentRaceTime % 60;
    }

    /**
     * @return the index in RECENT_RACE_TYPES of the recent race's distance; 0 if there is none
     */
    @JsonIgnore
    public int getRecentRaceType() {
        for (int i = 0; i < RECENT_RACE_LENGTHS.length; i++)
            if (recentRaceDistance != null && RECENT_RACE_LENGTHS[i] == recentRaceDistance)
                return i;
        return 0;
    }

    public boolean hasRecentTime() {
        return recentRaceTime != null && recentRaceTime > 0;
    }

    public boolean hasRecentDistance() {
        return recentRaceDistance != null;
    }

    public static String getRaceTypeName(int type, String[] types) {
        return types[type];
    }

    /**
     * @return the race's length in miles; 0 for a name that is not a race
     */
    public static double raceNameToLength(String name) {
        int i = Arrays.asList(RECENT_RACE_TYPES).indexOf(name);
        return i < 0 ? 0 : RECENT_RACE_LENGTHS[i];
    }

    /**
     * Riegel's formula: t2 = t1 * (d2 / d1) ^ 1.06.
     *
     * @param recentTime the recent race's time in seconds
     * @param predictedLength the length of the race to predict
     * @param pastLength the length of the recent race
     * @return the predicted time in seconds
     */
    public static int predictedTime(int recentTime, double predictedLength, double pastLength) {
        return (int) Math.round(recentTime * Math.pow(predictedLength / pastLength, RIEGEL_EXPONENT));
    }
}
