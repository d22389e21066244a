/*
 * Jackson model pairing one LogEntry with a long timestamp, under "entry" and "timestamp".
 */
package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LogEntryWrapper extends BaseModel {

    @JsonProperty("entry")
    public LogEntry entry;

    @JsonProperty("timestamp")
    public long timestamp;

}
