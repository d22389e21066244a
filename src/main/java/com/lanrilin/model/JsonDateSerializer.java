package com.lanrilin.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JsonDateSerializer extends JsonSerializer<java.util.Date> {

    @Override
    public void serialize(java.util.Date date, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        // Written as a number, not a string, so the deserializer can read it back with
        // Long.parseLong.
        jgen.writeNumber(adjustToUTC(date.getTime()));
    }

    /**
     * Adjusts an epoch timestamp to have the same time in the UTC time zone.
     * @param epoch the epoch time in milliseconds to convert to UTC
     * @return the milliseconds that in UTC show the same wall-clock time as this epoch does locally
     */
    public static long adjustToUTC(long epoch) {
        Calendar utc = new GregorianCalendar();
        utc.setTimeInMillis(epoch);
        TimeZone localZone = utc.getTimeZone();
        // Adds the raw offset, then DST savings if the shifted instant is in daylight time; e.g.
        // at UTC-5 a local midnight moves five hours earlier and reads 00:00 in UTC.
        utc.add(Calendar.MILLISECOND, localZone.getRawOffset());
        if (localZone.inDaylightTime(utc.getTime()))
            utc.add(Calendar.MILLISECOND, localZone.getDSTSavings());
        return utc.getTimeInMillis();
    }

    public static java.util.Date adjustToUTC(java.util.Date date) {
        return new java.util.Date(adjustToUTC(date.getTime()));
    }

}
