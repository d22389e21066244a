package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonRootName("pace_table_user")
public class Pace extends BaseModel {

    @JsonProperty("pace_user")
    public List<IntensityWrapper> paces = new ArrayList<IntensityWrapper>();

    @JsonProperty("pace_user_index_offset")
    public int offset;

    public Pace() {
    }

    /**
     * Returns the time quantity stored for the input intensity parameter
     *
     * @param intensity the name of the intensity to look up
     * @return the time quantity of the first matching intensity; 0 if none is found
     */
    public double getPaceFor(String intensity) {
        if ((paces != null) && (paces.size() != 0)) {
            // Wrappers are scanned in list order and the first one holding the name wins; its time
            // must be non-null.
            for (IntensityWrapper iw : paces)
                if ((iw.intensities != null) && (iw.intensities.get(intensity) != null))
                    return iw.intensities.get(intensity).time.quantity;
        }
        // Also returned for a null or empty list.
        return 0;
    }

}
