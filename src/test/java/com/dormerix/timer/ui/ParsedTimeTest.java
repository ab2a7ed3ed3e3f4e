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
        assertEquals(214567, parse("3:34.567").getTimeMS());
        assertEquals(3340, parse("3.34").getTimeMS());
        assertEquals(63000, parse("1m3s").getTimeMS());
        assertEquals(4136700, parse("1:8:56.7").getTimeMS());
        assertTrue(parse("").isDNF() && parse("DNF").isDNF());
        assertFalse(parse("abc").isValid());
        assertTrue(parse("45.2").isValid());
    }
}
