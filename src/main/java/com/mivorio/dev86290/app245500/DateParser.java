/*
 * Tries a fixed list of date patterns in order and returns the first one that consumes the whole
 * trimmed text.
 */
package com.mivorio.dev86290.app245500;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an episode's date: the RFC 822 form of feeds, with or without the weekday, or an ISO
 * date with or without its time.
 */
final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns null when no pattern reads the whole text.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new formatter for each pattern and call, since SimpleDateFormat is not
            // thread-safe. Locale.US lets English month and day names parse on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // A pattern that reads only a prefix is rejected, so a date-only pattern never wins on
            // text that still has a time after it.
            if ((date != null) && (position.getIndex() == trimmed.length())) {
                return date;
            }
        }
        return null;
    }
}
