/*
 * Checks how typed times and distances are parsed into milliseconds and metres, including the DNF
 * cases and text with no valid number.
 */
package com.dormerix.timer.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParsedTimeTest {
    private static ParsedTime parse(String text) {
        return new ParsedTime(text).parse();
    }

    @Test
    void readsItsExamplesAndRejectsTextWithNoNumber() {
        // Colons separate larger units. 3:34.567 is 3 × 60 000 + 34 567 = 214 567 ms, and 1:8:56.7
        // is 3 600 000 + 480 000 + 56 700 = 4 136 700 ms. A bare 3.34 is seconds, 3 340 ms.
        assertEquals(214567, parse("3:34.567").getTimeMS());
        assertEquals(3340, parse("3.34").getTimeMS());
        assertEquals(63000, parse("1m3s").getTimeMS());
        assertEquals(4136700, parse("1:8:56.7").getTimeMS());
        // Empty text and DNF both mean did not finish, while letters alone are invalid rather than
        // DNF.
        assertTrue(parse("").isDNF() && parse("DNF").isDNF());
        assertFalse(parse("abc").isValid());
        assertTrue(parse("45.2").isValid());
    }

    @Test
    void malformedNumbersAreInvalid() {
        assertFalse(parse(".").isValid());
        assertFalse(parse("1..2").isValid());
    }

    @Test
    void distanceStopsAtTheFirstGapAndKeepsTheRestAsNote() {
        // Reading stops at the first word that is not a distance, so only 100 m counts. "lap" and
        // the 5m after it stay as the note.
        ParsedDistance lap = new ParsedDistance("100m lap 5m").parse();
        assertEquals(100.0, lap.getDistanceMeters(), 1e-9);
        assertEquals("lap 5m", lap.getNote());
        // adjacent parts still add up: 1 mi + 680 ft
        assertEquals(1609.344 + 680 * 0.3048, new ParsedDistance("1mi 680ft").parse().getDistanceMeters(), 1e-6);
    }
}
