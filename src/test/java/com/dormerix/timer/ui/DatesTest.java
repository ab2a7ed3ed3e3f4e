/*
 * Checks the Dates helpers in both directions. Server-format text must round-trip to epoch
 * milliseconds and back to local time. parse reads the shown format, and on bad text returns null
 * or throws, depending on its flag.
 */
package com.dormerix.timer.ui;

import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import static org.junit.jupiter.api.Assertions.*;

class DatesTest {
    @Test
    void serverTextRoundTrips() {
        LocalDateTime utc = LocalDateTime.of(2024, 6, 29, 15, 15, 0, 123_000_000);
        // A UTC time formatted with formatAsServerFormat must read back to the same epoch
        // milliseconds, the 123 ms included.
        assertEquals(utc.toInstant(ZoneOffset.UTC).toEpochMilli(), Dates.serverToMS(Dates.formatAsServerFormat(utc)));

        // Truncated to milliseconds so that the round trip through server text can compare equal.
        LocalDateTime local = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
        assertEquals(local, Dates.serverToLocal(Dates.formatForServer(local)));
        assertEquals(Dates.format(local), Dates.serverToLocalFormat(Dates.formatForServer(local)));
        // A fixed time at offset -07:00 gives the epoch milliseconds of the same instant in UTC,
        // seven hours later on the clock.
        assertEquals(1719674100000L, Dates.serverToMS("2024-06-29T08:15:00.000-07:00"));
    }

    @Test
    void parseReadsShownTextAndRejectsBadText() {
        LocalDateTime when = LocalDateTime.of(2024, 6, 29, 20, 5, 9);
        // DateColumn upper-cases what is typed before parsing
        assertEquals(when, Dates.parse(Dates.format(when).toUpperCase(), true));
        // The second argument picks the failure mode: false gives null, true throws
        // IllegalArgumentException.
        assertNull(Dates.parse("not a date", false));
        assertThrows(IllegalArgumentException.class, () -> Dates.parse("not a date", true));
    }
}
