/*
 * Jackson model pairing a pace_offset integer with a map of intensities keyed by name. Unknown
 * JSON properties are stored in that map through set, and any returns the same map, so its entries
 * are written back as top-level properties.
 */
package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds any number of named intensities, collected through the any-getter and any-setter.
 */
public class IntensityWrapper extends BaseModel {

    @JsonProperty("pace_offset")
    public int offset;

    @JsonProperty("intensity") protected Map<String, Intensity> intensities = new HashMap<String, Intensity>();

    /**
     * Returns null when no intensity is stored under the name.
     */
    public Object get(String name) {
        return intensities.get(name);
    }

    @JsonAnyGetter
    public Map<String, Intensity> any() {
        return intensities;
    }

    @JsonAnySetter
    public void set(String name, Intensity value) {
        intensities.put(name, value);
    }

}
