/*
 * Builds a TimingData fixture for the scoring tests. The constructor sets up one event with a
 * fastest-time scoring type and empty lists. cls adds classes in a chain, while entry, run and
 * penalty append records and return them, so a run can be passed on to penalty. The static helpers
 * find a column by its ColType in the heading row and a row by driver name, for use in assertions.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;

import java.util.ArrayList;

/**
 * Builds small TimingData fixtures for the scoring tests.
 */
class Results {
    final TimingData data = new TimingData();
    /**
     * Runs and penalties take their ids from this one counter, which starts at 1000, above the
     * entry and class ids the tests pass in.
     */
    private long nextId = 1000;

    Results(long eventId, String name) {
        data.event = new Event();
        data.event.id = new ID(eventId);
        data.event.name = name;
        data.event.type = new EventType();
        data.event.type.classes = new ArrayList<>();
        data.event.type.run_result_format = "Run [number]";
        data.event.type.run_time_format = TimeFormat.FORMAT_RAW;
        data.event.type.scoring_type = "FT";
        data.competitors = new ArrayList<>();
        data.vehicles = new ArrayList<>();
        data.entries = new ArrayList<>();
        data.runResults = new ArrayList<>();
        data.penalties = new ArrayList<>();
    }

    Results cls(long id, String name) {
        CompClass cc = new CompClass();
        cc.id = new ID(id);
        cc.name = name;
        cc.name_short = name;
        data.event.type.classes.add(cc);
        return this;
    }

    Entry entry(long id, long classId, String driver, int number) {
        Entry e = new Entry();
        e.id = new ID(id);
        e.entry_class_id = new ID(classId);
        e.driver_name = driver;
        e.vehicle_number = number;
        data.entries.add(e);
        return e;
    }

    /**
     * A null ms gives a run with no time.
     */
    RunResult run(Entry e, int runNumber, Integer ms) {
        RunResult r = new RunResult();
        r.id = new ID(nextId++);
        r.entry_id = e.id;
        r.run_number = runNumber;
        r.duration_ms = ms;
        data.runResults.add(r);
        return r;
    }

    /**
     * The penalty takes both the run's entry id and the run id; ms may be null, as for a DNF.
     */
    Penalty penalty(RunResult r, String type, Long ms) {
        Penalty p = new Penalty();
        p.id = new ID(nextId++);
        p.entry_id = r.entry_id;
        p.run_result_id = r.id;
        p.type = type;
        p.duration_ms = ms;
        data.penalties.add(p);
        return p;
    }

    /**
     * Each call returns a new config, so a test may change its fields.
     */
    static TimingTableConfig config() {
        TimingTableConfig c = new TimingTableConfig();
        c.doSorting = true;
        c.showPlace = true;
        c.showOverallPlace = true;
        return c;
    }

    static int col(Table t, ColType type) {
        return Row.getCellIndexBySortType(t.heading, type);
    }

    /**
     * Class header rows have no entry and are skipped; when no row matches, the test fails naming
     * the driver.
     */
    static Row row(Table t, String driver) {
        for (Row r : t.rows) {
            if (r.entry != null && driver.equals(r.entry.driver_name)) return r;
        }
        throw new AssertionError("no row for " + driver);
    }

    static String cell(Table t, String driver, ColType type) {
        return row(t, driver).cells.get(col(t, type)).content;
    }
}
