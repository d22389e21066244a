/*
 * A list of Routine entries, mapped to the JSON key "routine".
 */
package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class RoutineSet extends BaseModel {

    @JsonProperty("routine")
    public List<Routine> routines = new ArrayList<Routine>();
}
