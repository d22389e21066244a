/*
 * Jackson model with one time Quantity, read from the "time" property.
 */
package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Intensity {

    @JsonProperty(value="time")
    public Quantity time;

}
