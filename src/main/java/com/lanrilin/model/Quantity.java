package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An amount with its unit (MILE, MINUTE, SECOND) and the server's text for it.
 */
public class Quantity extends BaseModel {

    @JsonProperty("quantity")
    public Double quantity = 0.0;

    @JsonProperty("unit")
    public String unit;

    @JsonProperty("formatted")
    public String formatted;

    @JsonIgnore
    public boolean isTimeVolume() {
        return "MINUTE".equals(unit);
    }
}
