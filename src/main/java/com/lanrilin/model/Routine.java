/*
 * One entry of a RoutineSet, holding only its description text.
 */
package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Routine extends BaseModel {

    @JsonProperty("description")
    public String description;
}
