/*
 * Jackson model wrapping a single string, bound to the "key" property.
 */
package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IntensityKey extends BaseModel {
    
    @JsonProperty("key")
    public String key;

}
