/*
 * Checks that a championship built from two event tables awards points by overall place at each
 * event and totals them per driver.
 */
package com.dormerix.timing_core.lib;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChampionshipTableTest {

    @Test
    void pointsByPositionAddUpOverTwoEvents() {
        TimingTableConfig config = Results.config();
        // DNFs are left out of scoring at the first event only; the second event uses the default
        // config.
        config.excludeDnfFromScoring = true;
        // overall: Carl 1, Bob 2, Alice 3, Dan unplaced
        TimingTable first = new TimingTable(config, TableTest.twoClasses().data);

        Results second = new Results(2, "Points 2").cls(1, "STR").cls(2, "SS");
        second.run(second.entry(20, 1, "Alice", 7), 1, 45000);
        second.run(second.entry(21, 2, "Carl", 9), 1, 46000);
        second.run(second.entry(22, 1, "Bob", 8), 1, 47000);
        TimingTable secondTable = new TimingTable(Results.config(), second.data);

        ChampionshipTableConfig cc = new ChampionshipTableConfig();
        cc.pointsAllocation = List.of(10, 6, 4);
        // Places 1, 2 and 3 earn 10, 6 and 4 points: car #9 gets 10+6=16, car #7 gets 4+10=14 and
        // car #8 gets 6+4=10.
        ChampionshipTable champ = new ChampionshipTable(cc, List.of(first, secondTable));

        assertEquals(List.of("Points 1", "Points 2"), champ.eventNames);
        List<List<String>> rows = champ.overallTable.rows.stream()
                .map(r -> r.cells.stream().map(c -> c.content).toList()).toList();
        // Rows are ordered by total, and each event cell shows points with the place in brackets;
        // the driver unplaced at the first event and absent from the second gets no row.
        assertEquals(List.of(
                List.of("1", "Carl (#9)", "10 (1)", "6 (2)", "16"),
                List.of("2", "Alice (#7)", "4 (3)", "10 (1)", "14"),
                List.of("3", "Bob (#8)", "6 (2)", "4 (3)", "10")), rows);

        // class points: Bob won STR at the first event, Alice at the second
        ChampionshipRow alice = champ.overallStandings.get(1);
        assertEquals(16, alice.getTotalClassPoints("STR", null));
    }
}
