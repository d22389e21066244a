/*
 * Jackson model holding a list of candidate Plan objects under "candidate" and a feedback string.
 */
package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Candidates extends BaseModel {

    @JsonProperty("candidate")
    public List<Plan> candidates;

    @JsonProperty("feedback")
    public String feedback;

}
