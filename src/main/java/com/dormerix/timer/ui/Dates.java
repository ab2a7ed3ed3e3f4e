package com.dormerix.timer.ui;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

/**
 * Date-times as shown to the user (local time, e.g. "2024-06-29 08:15:00 AM") and as sent to the
 * server (ISO with offset, e.g. "2024-06-29T08:15:00.000-07:00"). Server text without an offset is
 * read as UTC.
 */
public class Dates {
    private static final DateTimeFormatter DISPLAY = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendPattern("yyyy-MM-dd hh:mm:ss a")
            .toFormatter(Locale.US);
    /**
     * XXX writes "Z" for a zero offset and "-07:00" style otherwise; SSS always writes
     * milliseconds.
     */
    private static final DateTimeFormatter SERVER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /** A local date-time for display. */
    public static String format(LocalDateTime local) {
        return local.format(DISPLAY);
    }

    /** A local date-time (this machine's zone) in server form. */
    public static String formatForServer(LocalDateTime local) {
        // Across a daylight-saving change, an ambiguous local time takes the earlier offset and a
        // skipped one is moved forward by the gap.
        return local.atZone(ZoneId.systemDefault()).format(SERVER);
    }

    /** A UTC date-time in server form. */
    public static String formatAsServerFormat(LocalDateTime utc) {
        return utc.atOffset(ZoneOffset.UTC).format(SERVER);
    }

    /**
     * Reads text in the display form. Bad text gives null, or an IllegalArgumentException saying
     * what is expected when throwIfBad is set.
     */
    public static LocalDateTime parse(String text, boolean throwIfBad) {
        try {
            // text must not be null; surrounding spaces are ignored.
            return LocalDateTime.parse(text.trim(), DISPLAY);
        } catch (DateTimeParseException e) {
            if (throwIfBad) {
                // The message shows the current time in display form as an example of the expected
                // form.
                throw new IllegalArgumentException(String.format("Could not read \"%s\" as a date and time; use the form %s.", text, format(LocalDateTime.now())), e);
            }
            return null;
        }
    }

    public static LocalDateTime serverToLocal(String server) {
        return LocalDateTime.ofInstant(serverToInstant(server), ZoneId.systemDefault());
    }

    public static String serverToLocalFormat(String server) {
        return format(serverToLocal(server));
    }

    public static long serverToMS(String server) {
        return serverToInstant(server).toEpochMilli();
    }

    private static Instant serverToInstant(String server) {
        // An offset is tried first, then a plain local date-time. Text that fits neither throws
        // DateTimeParseException from every server method here.
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(server, OffsetDateTime::from, LocalDateTime::from);
        if (parsed instanceof OffsetDateTime offsetDateTime) {
            return offsetDateTime.toInstant();
        }
        // No offset means UTC, so "2024-06-29T15:15:00" is 15:15Z.
        return ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC);
    }
}
