package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Date extends BaseModel {

    /**
     * Stored under $date as epoch milliseconds, shifted between local time and UTC by the custom
     * serializer and deserializer.
     */
    @JsonProperty("$date")
    @JsonDeserialize(as=java.util.Date.class, using=JsonDateDeserializer.class)
    @JsonSerialize(as=java.util.Date.class, using=JsonDateSerializer.class)
    public java.util.Date date;

    /**
     * Constructs a date set to today at midnight.
     */
    public Date() {
        // Used by Jackson as well, so every fresh instance starts at today's local midnight until
        // overwritten.
        date = todayMidnight();
    }

    /**
     * @return the date for today at local midnight
     */
    public static java.util.Date todayMidnight() {
        return toMidnight(new java.util.Date());
    }

    /**
     * Translates the parameter date into a date with the time set to midnight (00:00:00.000) in the local time zone
     * @param date the date to translate
     * @return the modified date
     */
    public static java.util.Date toMidnight(java.util.Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * @return a new date whose time is this date's time shifted by the local time zone offset
     */
    @JsonIgnore
    public Date adjustToUTC() {
        // The new instance briefly holds today's midnight before its date is replaced.
        Date ret = new Date();
        ret.date = JsonDateSerializer.adjustToUTC(date);
        return ret;
    }

}
