/*
 * Turns a millisecond count into display text, either as spaced hours, minutes and seconds or
 * through TimeFormat.
 */
package com.dormerix.timer.ui;

import com.dormerix.timing_core.lib.TimeFormat;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public class Durations {
    public enum Format {
        HMS,
        SingleNumber
    }

    public static String humanReadableFormat(int timeMS, Format format) {
        switch (format) {
            case HMS:
                String preFormatted = Duration.of(timeMS, ChronoUnit.MILLIS).toString();
                // Drops the leading "PT" and puts a space after each unit letter that is not at
                // the end: 65500 ms gives "PT1M5.5S", then "1m 5.5s".
                return preFormatted.substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase();
            case SingleNumber:
                return TimeFormat.toSeconds(timeMS);
        }
        return "Invalid Format";
    }
    public static String humanReadableFormat(int timeMS, Format format, String pattern) {
        // The pattern is used only for SingleNumber.
        if (format == Format.SingleNumber) {
            return TimeFormat.format(timeMS, pattern, false);
        }
        return humanReadableFormat(timeMS, format);
    }
}
