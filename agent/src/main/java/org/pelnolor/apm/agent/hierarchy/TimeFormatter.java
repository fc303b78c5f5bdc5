/*
 * Formats epoch milliseconds, or the current time, as zero-padded date and time text in the JVM's
 * default time zone using Calendar, and converts milliseconds to whole days since the epoch. Every
 * numeric field except the year passes through appendPadded.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.util.Calendar;

public class TimeFormatter {

    /**
     * 86,400,000 ms, which fits in an int.
     */
    public static final int    MILLIS_PER_DAY         = (24 * 60 * 60 * 1000);
    public static final char   DATE_SEPARATOR         = '-';
    public static final char   DATE_TIME_SEPARATOR    = ' ';
    public static final char   TIME_SEPARATOR         = ':';

    public TimeFormatter(){

    }

    /**
     * Produces "yyyy-MM-dd HH:mm:ss"; Calendar counts months from 0, hence the +1.
     */
    public static String formatDateTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        StringBuffer sb = new StringBuffer();
        sb.append(calendar.get(Calendar.YEAR)).append(DATE_SEPARATOR);
        appendPadded(sb, calendar.get(Calendar.MONTH) + 1);
        sb.append(DATE_SEPARATOR);
        appendPadded(sb, calendar.get(Calendar.DAY_OF_MONTH));
        sb.append(DATE_TIME_SEPARATOR);
        appendPadded(sb, calendar.get(Calendar.HOUR_OF_DAY));
        sb.append(TIME_SEPARATOR);
        appendPadded(sb, calendar.get(Calendar.MINUTE));
        sb.append(TIME_SEPARATOR);
        appendPadded(sb, calendar.get(Calendar.SECOND));
        
        return sb.toString();
    }

    public static String formatDateOfMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String formatDate(int year, int month, int date) {
        StringBuffer sb = new StringBuffer();
        sb.append(year).append(DATE_SEPARATOR);
        appendPadded(sb, month);
        sb.append(DATE_SEPARATOR);
        appendPadded(sb, date);
        return sb.toString();
    }

    public static int toEpochDays(long millis) {
        // Integer division truncates toward zero: 86,400,000 gives 1, and -1 gives 0, the same as
        // 0.
        return (int) (millis / MILLIS_PER_DAY);
    }
    
    /**
     * Uses the current time. With false the date is written first; with true only the time is
     * written. Both end with three millisecond digits.
     */
    public static StringBuffer formatTime(boolean isDateTime) {
        Calendar calendar = Calendar.getInstance();

        StringBuffer sb = new StringBuffer();

        if (!isDateTime) {
            sb.append(calendar.get(Calendar.YEAR)).append(DATE_SEPARATOR);
            appendPadded(sb, calendar.get(Calendar.MONTH) + 1);
            sb.append(DATE_SEPARATOR);
            appendPadded(sb, calendar.get(Calendar.DAY_OF_MONTH));
            sb.append(DATE_TIME_SEPARATOR);
        }

        appendPadded(sb, calendar.get(Calendar.HOUR_OF_DAY));
        sb.append(TIME_SEPARATOR);
        appendPadded(sb, calendar.get(Calendar.MINUTE));
        sb.append(TIME_SEPARATOR);
        appendPadded(sb, calendar.get(Calendar.SECOND));
        // Example: 7 becomes ".007", 45 becomes ".045" and 123 becomes ".123".
        if (calendar.get(Calendar.MILLISECOND) < 100) {
            sb.append('.').append('0');
            appendPadded(sb, calendar.get(Calendar.MILLISECOND));
        } else {
            sb.append('.').append(Integer.toString(calendar.get(Calendar.MILLISECOND)));
        }
        return sb;
    }
    
    private static void appendPadded(StringBuffer buffer, int value) {
        // Values under 100 become exactly two digits, so 5 becomes "05"; larger values print in
        // full.
        if (value < 100) {
            buffer.append((char) (value / 10 + '0')).append((char) (value % 10 + '0'));
        } else {
            buffer.append(Integer.toString(value));
        }
    }
}
