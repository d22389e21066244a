/*
 * Jackson deserializer that reads a date token as epoch milliseconds and shifts it by the local
 * zone offset, the reverse of the shift in JsonDateSerializer.adjustToUTC.
 */
package com.lanrilin.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JsonDateDeserializer extends JsonDeserializer<java.util.Date> {
    @Override
    public java.util.Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The token text must parse as a long; anything else throws NumberFormatException.
        return new java.util.Date(adjustFromUTC(Long.parseLong(jp.getText())));
    }

    public static long adjustFromUTC(long epoch) {
        Calendar local = new GregorianCalendar();
        local.setTimeInMillis(epoch);
        TimeZone localZone = local.getTimeZone();
        // Subtracts the raw offset: in a UTC+2 zone without daylight time, 7200000 becomes 0.
        local.add(Calendar.MILLISECOND, -localZone.getRawOffset());
        // Daylight time is checked at the already-shifted instant, and its savings are subtracted
        // too.
        if (localZone.inDaylightTime(local.getTime()))
            local.add(Calendar.MILLISECOND, -localZone.getDSTSavings());
        return local.getTimeInMillis();
    }

    public static java.util.Date adjustFromUTC(java.util.Date date) {
        return new java.util.Date(adjustFromUTC(date.getTime()));
    }
}
