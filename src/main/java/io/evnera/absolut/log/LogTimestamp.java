package io.evnera.absolut.log;

import java.util.Calendar;

/**
 * The moment a log entry is made, read as local calendar fields; month() counts from 1.
 */
public class LogTimestamp {

    private final Calendar calendar = Calendar.getInstance();

    public int year() {
        return calendar.get(Calendar.YEAR);
    }

    public int month() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int day() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int hour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int minute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int second() {
        return calendar.get(Calendar.SECOND);
    }

    public int millisecond() {
        return calendar.get(Calendar.MILLISECOND);
    }
}
