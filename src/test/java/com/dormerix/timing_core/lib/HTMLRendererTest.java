/*
 * Renders the two-class fixture through TimingTable and HTMLRenderer, then checks the HTML text:
 * the row count in the body, a class heading cell, one entry row, the escaped JSON value of the
 * all-days filter option, and that a range ending at an earlier clock time on the next day lists
 * both dates.
 */
package com.dormerix.timing_core.lib;

import org.junit.jupiter.api.Test;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HTMLRendererTest {

    @Test
    void createTableRendersTheRows() {
        Results res = TableTest.twoClasses();
        TimingTableConfig config = Results.config();
        config.excludeDnfFromScoring = true;
        TimingTable table = new TimingTable(config, res.data);
        String html = HTMLRenderer.createTable(res.data, table, config, null, null).render();

        // two class header rows and four entry rows
        String body = html.substring(html.indexOf("<tbody>"));
        // Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one
        // counts each "<tr>": 2 class rows plus Alice, Bob, Carl and Dan.
        assertEquals(6, body.split("<tr>", -1).length - 1);
        assertTrue(body.contains("<td colspan=\"8\">STR</td>"), body);
        assertTrue(body.contains("<td>Carl</td><td>1</td><td>1</td><td>48.0s</td><td>48.0s FTOD</td><td></td></tr>"), body);
        assertTrue(html.contains("<option value=\"{&quot;displayValue&quot;:&quot;All Days&quot;"), html);
    }

    @Test
    void eventEndingEarlierInTheDayOffersItsLastDay() {
        Results res = TableTest.twoClasses();
        TimingTableConfig config = Results.config();
        OffsetDateTime start = OffsetDateTime.of(2026, 5, 1, 9, 0, 0, 0, ZoneOffset.UTC);
        // The end, 08:00 on 2 May, comes 23 hours after the 09:00 start on 1 May.
        String html = HTMLRenderer.createTable(res.data, new TimingTable(config, res.data), config, start, start.plusDays(1).withHour(8)).render();

        assertTrue(html.contains(">2026-05-01</option>"), html);
        assertTrue(html.contains(">2026-05-02</option>"), html);
    }
}
