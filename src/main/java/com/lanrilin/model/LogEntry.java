/*
 * Jackson model for one logged activity: duration and distance quantities, calories, effort,
 * notes, a planned flag and laps. The constructor fills laps with an empty list and sets duration
 * to seconds and distance to miles. pace depends on those units.
 */
package com.lanrilin.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrilin.lanrilin.R;

import java.util.ArrayList;
import java.util.List;

public class LogEntry extends BaseModel {

    @JsonProperty("duration")
    public Quantity duration;

    @JsonProperty("distance")
    public Quantity distance;

    @JsonProperty("calories")
    public int calories;

    @JsonProperty("perceived_effort")
    public int effort;

    @JsonProperty("notes")
    public String notes;

    /**
     * True if this log corresponds to a planned workout
     */
    @JsonProperty("planned")
    public boolean planned;

    /**
     * Each lap in this log
     */
    @JsonProperty("lap")
    public List<Lap> laps;

    public LogEntry() {
        laps = new ArrayList<Lap>();
        duration = new Quantity("SECOND");
        distance = new Quantity("MILE");
    }

    /**
     * @return pace in decimal minutes per mile; 0 if there is 0 distance
     */
    @JsonIgnore
    public double pace() {
        // Converts seconds to minutes before dividing: 1800 seconds over 3 miles gives 30 / 3 =
        // 10.0 minutes per mile.
        return ((distance.quantity > 0)
               ? ((duration.quantity / 60.0) / distance.quantity)
               : 0);
    }

    public class Quantity {

        @JsonProperty("quantity")
        public double quantity;

        @JsonProperty("unit")
        public String unit;

        @JsonProperty("format")
        public Object format = new Object();

        /**
         * Without an argument the unit defaults to MILE.
         */
        public Quantity() {
            this.unit = "MILE";
        }

        public Quantity(String unit) {
            this.unit = unit;
        }
    }

    @JsonIgnore
    public String getEffort(Context context) {
        String[] efforts = context.getResources().getStringArray(R.array.effort);
        // effort is used directly as an index, so it must lie within the effort string array.
        return efforts[effort];
    }

}
