package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The setup answers that the user's plan was built from.
 */
public class TrainingPreference extends BaseModel {

    @JsonProperty("entry")
    public PlanSetup entry = new PlanSetup();
}
