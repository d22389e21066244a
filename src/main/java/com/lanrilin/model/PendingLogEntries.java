package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Log entries that are still pending, each kept together with a timestamp.
 */
public class PendingLogEntries extends BaseModel{

    @JsonProperty("entries")
    public List<LogEntryWrapper> entries = new ArrayList<LogEntryWrapper>();

    @JsonIgnore
    public void add(LogEntry entry, long timestamp) {
        // Each call appends a new wrapper, so adding the same entry twice stores it twice.
        LogEntryWrapper w = new LogEntryWrapper();
        w.entry = entry;
        w.timestamp = timestamp;
        entries.add(w);
    }
}
