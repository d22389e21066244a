package com.lanrilin.client;

import com.lanrilin.model.Pace;

/**
 * JSON data formatter for comm with LanriLinAPI/APIPace
 * @private
 */
public class APIPace {
	private static final String TAG = "lanrilin - APIPace";

	private static final String API_PACE = "pace_table_user";
    
    /**
     * Convert API response JSON to Pace
     * @param json {@link String}   JSON response from API
     * @return Filled Pace object
     * @private
     */
    public static Pace fromGetPace(String json) {
        // The whole body is parsed directly, with no wrapping key as in the other formatters.
        return Pace.fromStorage(json, Pace.class);
    }
}
