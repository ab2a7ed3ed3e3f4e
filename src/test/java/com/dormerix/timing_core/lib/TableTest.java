package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Penalty;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dormerix.timing_core.lib.Results.cell;
import static com.dormerix.timing_core.lib.Results.col;
import static com.dormerix.timing_core.lib.Results.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableTest {

    /** Two classes; Alice coned her slower run, Dan's faster run is a DNF. */
    static Results twoClasses() {
        Results res = new Results(1, "Points 1").cls(1, "STR").cls(2, "SS");
        Entry alice = res.entry(10, 1, "Alice", 7);
        // Run 1 at 50.0s plus the 2000 ms cone scores 52.0s, slower than run 2's 51.0s.
        res.penalty(res.run(alice, 1, 50000), "cone", 2000L);
        res.run(alice, 2, 51000);
        Entry bob = res.entry(11, 1, "Bob", 8);
        res.run(bob, 1, 49000);
        res.run(bob, 2, 53000);
        Entry carl = res.entry(12, 2, "Carl", 9);
        res.run(carl, 1, 48000);
        Entry dan = res.entry(13, 2, "Dan", 10);
        // Dan's 40.0s would be the fastest of the day, but the dnf keeps it out of FTOD.
        res.penalty(res.run(dan, 1, 40000), "dnf", null);
        return res;
    }

    static Table table(Results res, TimingTableConfig config) {
        // Only the first table is used, and the tests expect every class in it.
        return new TimingTable(config, res.data).tables.get(0);
    }

    @Test
    void placesPenaltiesAndFastestTimes() {
        TimingTableConfig config = Results.config();
        config.excludeDnfFromScoring = true;
        Table t = table(twoClasses(), config);

        // class header rows come before each class, STR first (class sort is descending)
        assertEquals(List.of("STR", "Bob", "Alice", "SS", "Carl", "Dan"),
                t.rows.stream().map(r -> r.entry != null ? r.entry.driver_name : r.cells.get(0).content).toList());

        // the excluded DNF takes no place, in class or overall
        assertEquals("1", cell(t, "Carl", ColType.PLACE_CLASS));
        assertEquals("1", cell(t, "Carl", ColType.PLACE_OVERALL));
        assertEquals("", cell(t, "Dan", ColType.PLACE_CLASS));
        assertEquals("", cell(t, "Dan", ColType.PLACE_OVERALL));
        assertEquals("1", cell(t, "Bob", ColType.PLACE_CLASS));
        // Bob's 49.0s is behind Carl's 48.0s overall.
        assertEquals("2", cell(t, "Bob", ColType.PLACE_OVERALL));
        assertEquals("2", cell(t, "Alice", ColType.PLACE_CLASS));
        assertEquals("3", cell(t, "Alice", ColType.PLACE_OVERALL));

        // the cone adds its time to the run; the clean slower run is Alice's best
        int run1 = col(t, ColType.RUN);
        Cell aliceRun1 = row(t, "Alice").cells.get(run1);
        assertEquals("50.0s +1cone", aliceRun1.content);
        // The sortable value includes the cone: 50000 + 2000.
        assertEquals(52000, aliceRun1.sortableValue);
        assertEquals("51.0s", cell(t, "Alice", ColType.BEST_TIME));

        assertEquals("48.0s FTOD", row(t, "Carl").cells.get(run1).content);
        // Bob's 49.0s leads STR, but Carl's 48.0s holds FTOD.
        assertEquals("49.0s FTIC", row(t, "Bob").cells.get(run1).content);
        // The dnf run shows its raw time and the penalty tag.
        assertEquals("40.0s +1dnf", row(t, "Dan").cells.get(run1).content);
    }

    @Test
    void classModifierScalesScoredTime() {
        Results res = twoClasses();
        // The 0.9 factor is tied to class id 1, STR, so SS times stay unscaled.
        res.data.event.type.modifiers = List.of(new CompClassModifier("pax", 0.9, 1L));
        TimingTableConfig config = Results.config();
        config.useModifierType = "pax";
        Table t = table(res, config);

        // Bob's 49.0s in STR scores 44.1s and beats Carl's unmodified 48.0s
        int run1 = col(t, ColType.RUN);
        // 49000 * 0.9 = 44100.
        assertEquals(44100, row(t, "Bob").cells.get(col(t, ColType.BEST_TIME)).sortableValue);
        assertEquals("44.1s FTOD", row(t, "Bob").cells.get(run1).content);
        // a fastest-time event places by the best run, not by the sum of the runs
        assertTrue(Integer.parseInt(cell(t, "Bob", ColType.PLACE_OVERALL)) < Integer.parseInt(cell(t, "Carl", ColType.PLACE_OVERALL)));
        // Carl is in SS, so his time is not scaled.
        assertEquals(48000, row(t, "Carl").cells.get(run1).sortableValue);
        // the cone's time is added after scaling: 50.0s * 0.9 + 2.0s
        assertEquals(47000, row(t, "Alice").cells.get(run1).sortableValue);
    }

    @Test
    void dnfScoringFromEventType() {
        Results res = twoClasses();
        // Dan scores 40.0s + 10.0s = 50000, behind Carl's 48.0s in SS.
        res.data.event.type.scoring_dnf_penalty_seconds = 10;
        // excludeDnfFromScoring stays off here, so Dan is placed.
        Table t = table(res, Results.config());
        // penalty is given in seconds
        assertEquals(50000, row(t, "Dan").cells.get(col(t, ColType.BEST_TIME)).sortableValue);
        assertEquals("2", cell(t, "Dan", ColType.PLACE_CLASS));

        res = twoClasses();
        res.data.event.type.scoring_dnf_use_slowest_time_in_class = true;
        t = table(res, Results.config());
        // Dan scores Carl's 48.0s, the slowest other time in SS for that run
        assertEquals(48000, row(t, "Dan").cells.get(col(t, ColType.BEST_TIME)).sortableValue);
    }

    @Test
    void entryPenaltyCountsInCumulativeTotal() {
        Results res = new Results(1, "Points 1").cls(1, "STR");
        // In CM, the runs and penalties are added into TOTAL_TIME.
        res.data.event.type.scoring_type = "CM";
        Entry alice = res.entry(10, 1, "Alice", 7);
        res.run(alice, 1, 50000);
        Entry bob = res.entry(11, 1, "Bob", 8);
        res.run(bob, 1, 51000);
        Entry carl = res.entry(12, 1, "Carl", 9);
        // Carl has a run with no time.
        res.run(carl, 1, null);
        for (Entry e : List.of(alice, carl)) {
            // With no run_result_id set, the penalty belongs to the entry, not a run.
            Penalty p = new Penalty();
            p.entry_id = e.id;
            p.type = "time";
            p.duration_ms = 2000L;
            res.data.penalties.add(p);
        }
        Table t = table(res, Results.config());

        // Alice's 50.0s plus the 2s entry penalty places her behind Bob's 51.0s
        assertEquals(52000, row(t, "Alice").cells.get(col(t, ColType.TOTAL_TIME)).sortableValue);
        assertEquals("1", cell(t, "Bob", ColType.PLACE_CLASS));
        assertEquals("2", cell(t, "Alice", ColType.PLACE_CLASS));
        // a run with no time yet: the penalty alone is no scored time and gets no place
        assertEquals(0, row(t, "Carl").cells.get(col(t, ColType.TOTAL_TIME)).sortableValue);
        String carlPlace = cell(t, "Carl", ColType.PLACE_CLASS);
        // Either null or empty counts as no place.
        assertTrue(carlPlace == null || carlPlace.isEmpty(), carlPlace);
    }
}
