package com.gallavio.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date helpers: ISO-8601 parsing and day counts.
 */
public class DateUtil {

    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private DateUtil() {
    }

    /**
     * Parses an ISO-8601 date-time, in the basic form ("20140305T102030", as
     * made from EXIF dates) or the extended one ("2014-03-05T10:20:30.123Z").
     * The time may be missing (midnight), may carry fractions of a second and
     * may end with "Z" (UTC) or an offset ("+01:00", "-0500"); without a zone
     * the date is in the local time zone. A blank may stand for the 'T'.
     *
     * @throws IllegalArgumentException if the text is not such a date
     */
    public static Calendar parseDateTime(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No date");
        }
        String s = text.trim();
        int t = s.indexOf('T');
        if (t < 0) {
            // Without a 'T', a blank may separate date and time; with neither, the whole text is a
            // date at midnight.
            t = s.indexOf(' ');
        }
        String date = StringUtil.replaceAll(t < 0 ? s : s.substring(0, t), "-", "");
        String time = t < 0 ? "" : s.substring(t + 1);

        TimeZone zone = TimeZone.getDefault();
        if (time.endsWith("Z")) {
            zone = TimeZone.getTimeZone("UTC");
            time = time.substring(0, time.length() - 1);
        } else {
            // The date's dashes are already cut off, so a '+' or '-' here can only start an
            // offset. sign > 0 needs some time before it. For example, "10:20:30-05:00" gives
            // offset "0500", id "GMT-05:00" and time "10:20:30".
            int sign = Math.max(time.lastIndexOf('+'), time.lastIndexOf('-'));
            if (sign > 0) {
                String offset = StringUtil.replaceAll(time.substring(sign + 1), ":", "");
                if (offset.length() != 2 && offset.length() != 4) {
                    throw new IllegalArgumentException("Invalid time zone offset: " + text);
                }
                int hours = parseDigits(offset.substring(0, 2), text);
                int minutes = offset.length() == 4 ? parseDigits(offset.substring(2), text) : 0;
                String id = String.format("GMT%c%02d:%02d", time.charAt(sign), hours, minutes);
                zone = TimeZone.getTimeZone(id);
                time = time.substring(0, sign);
            }
        }
        time = StringUtil.replaceAll(time, ":", "");

        int millis = 0;
        int dot = time.indexOf('.');
        if (dot < 0) {
            dot = time.indexOf(',');
        }
        if (dot >= 0) {
            // Pads and cuts to exactly three digits: ".5" gives 500 ms, ".123456" gives 123 ms.
            String fraction = (time.substring(dot + 1) + "00").substring(0, 3);
            millis = parseDigits(fraction, text);
            time = time.substring(0, dot);
        }
        // Accepts a date of yyyyMMdd, and a time that is empty, HHmm or HHmmss once colons and the
        // fraction are gone.
        if (date.length() != 8 || (time.length() != 0 && time.length() != 4 && time.length() != 6)) {
            throw new IllegalArgumentException("Invalid date: " + text);
        }

        Calendar cal = Calendar.getInstance(zone);
        // clear() zeroes the fields not set below, instead of keeping the current time.
        cal.clear();
        // Non-lenient makes month 13 or 30 February fail rather than roll into the next month or
        // year.
        cal.setLenient(false);
        cal.set(Calendar.YEAR, parseDigits(date.substring(0, 4), text));
        cal.set(Calendar.MONTH, parseDigits(date.substring(4, 6), text) - 1);
        cal.set(Calendar.DAY_OF_MONTH, parseDigits(date.substring(6, 8), text));
        if (time.length() >= 4) {
            cal.set(Calendar.HOUR_OF_DAY, parseDigits(time.substring(0, 2), text));
            cal.set(Calendar.MINUTE, parseDigits(time.substring(2, 4), text));
        }
        if (time.length() == 6) {
            cal.set(Calendar.SECOND, parseDigits(time.substring(4, 6), text));
        }
        cal.set(Calendar.MILLISECOND, millis);
        try {
            // Validates the fields (non lenient) now rather than on first use
            cal.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid date: " + text);
        }
        return cal;
    }

    /**
     * The digit check rejects signs such as "+1" or "-5", which Integer.parseInt would accept.
     */
    private static int parseDigits(String digits, String text) {
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                throw new IllegalArgumentException("Invalid date: " + text);
            }
        }
        return Integer.parseInt(digits);
    }

    /**
     * @return the number of whole days from fromMs to toMs (negative if toMs
     * comes first)
     */
    public static long getDaysBetweenTimeStamps(long fromMs, long toMs) {
        // Integer division truncates toward zero: 36 hours gives 1, and -36 hours gives -1.
        return (toMs - fromMs) / DAY_MS;
    }
}
