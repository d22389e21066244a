package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A run in progress, saved so that it can be resumed after the screen is gone.
 */
public class TimerState extends BaseModel {

    @JsonProperty("log_entry")
    public LogEntry logEntry = new LogEntry();

    @JsonProperty("laps_timer_start")
    public long lapsTimerStart;

    @JsonProperty("laps_offset")
    public int lapsOffset;

    @JsonProperty("paused")
    public boolean paused;

    @JsonProperty("started")
    public boolean started;

    @JsonProperty("saved_at")
    public long savedAtMsec;

    @JsonProperty("timer")
    public long timer;

    @JsonProperty("day")
    public Date day;

    @JsonProperty("last_latitude")
    public double lastLatitude;

    @JsonProperty("last_longitude")
    public double lastLongitude;

    @JsonProperty("last_speed")
    public float lastSpeed;

    @JsonProperty("last_provider")
    public String lastProvider;

    @JsonProperty("last_time")
    public long lastTime;

    /**
     * @return true for a started run that was saved with its day
     */
    @JsonIgnore
    public boolean isValid() {
        return started && day != null;
    }
}
