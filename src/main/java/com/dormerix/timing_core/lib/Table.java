package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds a results table from TimingData: heading cells, one Row per shown entry, class and
 * overall places, diffs and fastest-time marks. The constructor also changes the passed-in data:
 * it adds split entries and classes, rewrites entry ids on runs and penalties, may swap collapsed
 * 2wd classes into the class list, sets isScorable and scorable_run_number on runs, and fills in
 * default sorts on the config.
 */
public class Table {
    // Data this is based on
    public final TimingData data;

    // Output Data

    // Typically only one
    public List<String> titles = new ArrayList<>(1);
    public HeadingRow heading = new HeadingRow();
    public List<Row> rows = new ArrayList<>();
    /**
     * Map of run result id to its summary
     */
    public Map<ID, RunResultSummary> runResultSummaries;

    /**
     * Map of entry id to its runs that passed the date/segment filters
     */
    public final Map<ID, List<RunResult>> runsByEntry;
    
    /**
     * The order of the steps matters. Split entries and collapsed classes have to exist before the
     * lookups and runsByEntry are built. Scorable flags have to be set on every entry before any
     * row is built, and places can only be set once all rows exist. Class header rows are inserted
     * only after the final sort.
     */
    public Table(TimingTableConfig config, TimingData data) {
        this.data = data;
        if (data.title != null) {
            this.titles.add(data.title);
        }

        // setup entries for runs scored in a different class than their entry
        Map<ID, Entry> splitEntries = new HashMap<>();
        Map<ID, ID> runIdsToEntryIds = new HashMap<>();
        Map<ID, Entry> entryLookup = new HashMap<>();
        for (Entry entry : data.entries) {
            entryLookup.put(entry.id, entry);
        }
        for (RunResult r : data.runResults) {
            if (r.comp_class != null) {
                Entry e = entryLookup.get(r.entry_id);
                if (e == null) {
                    // shouldn't really be possible, just ignore
                    continue;
                }
                if (r.comp_class.id.equals(e.entry_class_id)) {
                    continue;
                }
                // The split entry id is the original entry id plus the short class name, e.g.
                // entry "42" run in class "STX" becomes "42_STX". So every run of one entry in one
                // foreign class shares a single split entry. Two classes with the same short name
                // would merge into one split entry.
                String id = e.id.toString() + "_" + r.comp_class.name_short;
                ID newId = new ID(id);
                Entry temp = splitEntries.get(newId);
                if (temp == null) {
                    // create this split entry
                    temp = e.clone();
                    temp.id = newId;
                    temp.entry_class_id = r.comp_class.id;
                    // clear any preset total time
                    temp.total_time = null;
                    splitEntries.put(newId, temp);

                    // If the class doesn't match one for the event type, the split entries won't show
                    // up in the output. So this will add the class to the event if it's a new class.
                    boolean found = false;
                    for (CompClass c : data.event.type.classes) {
                        if (c.id.equals(r.comp_class.id) || (c.name_short != null && c.name_short.equals(r.comp_class.name_short))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        data.event.type.classes.add(r.comp_class);
                    }
                }
                // Every run scored in a foreign class is recorded here, not only the first. The
                // loop below uses this map to move each of those runs.
                runIdsToEntryIds.put(r.id, newId);
            }
        }
        // move data over to the new split entries
        if (!splitEntries.isEmpty()) {
            // The split entries are appended after the originals, so the loops further down visit
            // them as ordinary entries.
            data.entries.addAll(splitEntries.values());
            for (RunResult r : data.runResults) {
                ID newId = runIdsToEntryIds.get(r.id);
                if (newId != null) {
                    r.entry_id = newId;
                }
            }
            // Only penalties tied to a moved run follow it. Entry-level penalties with no
            // run_result_id stay on the original entry.
            for (Penalty p : data.penalties) {
                if (p.run_result_id != null) {
                    ID newId = runIdsToEntryIds.get(p.run_result_id);
                    if (newId != null) {
                        p.entry_id = newId;
                    }
                }
            }
        }

        // setup collapse 2wd fake classes
        //  Figure out fake classes and map original class → fake class ID
        //  Replace collapsed classes in the class list with their fake class
        //  Remap entries to the fake classes
        if (config.collapse2wdClasses && data.event.type.allow_collapse_2wd_in_results) {
            // Keyed by alt_2wd_name, so every class sharing that name collapses into a single fake
            // class.
            Map<String, CompClass> fakeClasses = new HashMap<>();         // alt_2wd_name → fake class
            Map<ID, ID> origClassIdToFakeClassId = new HashMap<>();      // origClass.id → fake class ID

            // Build fake classes and mapping
            for (CompClass c: data.event.type.classes) {
                if (c.alt_2wd_name == null || c.alt_2wd_name.isEmpty()) {
                    continue;
                }

                CompClass fake = fakeClasses.get(c.alt_2wd_name);
                if (fake == null) {
                    fake = new CompClass();
                    // The id comes from the name alone, so the same alt_2wd_name gives the same
                    // fake class id every time the table is built.
                    fake.id = new ID("collapsed_" + c.alt_2wd_name); // Use stable ID
                    fake.name_short = c.alt_2wd_name;
                    fake.name = c.alt_2wd_name;
                    fakeClasses.put(c.alt_2wd_name, fake);
                }
                origClassIdToFakeClassId.put(c.id, fake.id);
            }

            // If any fake classes were created, update the data
            if (!fakeClasses.isEmpty()) {
                // Compute filtered, unique class list
                List<CompClass> filteredClasses = new ArrayList<>();
                Set<String> seenNames = new HashSet<>();
                // This keeps the original class order. Each collapsed group takes the position of
                // its first member and later members are dropped, e.g. [A, B(alt X), C(alt X)]
                // becomes [A, X].
                for (CompClass c: data.event.type.classes) {
                    if (c.alt_2wd_name == null || c.alt_2wd_name.isEmpty()) {
                        filteredClasses.add(c);
                    } else if (!seenNames.contains(c.alt_2wd_name)) {
                        filteredClasses.add(fakeClasses.get(c.alt_2wd_name));
                        seenNames.add(c.alt_2wd_name);
                    }
                }
                data.event.type.classes = filteredClasses;

                // Remap entries
                for (Entry e : data.entries) {
                    if (e.entry_class_id != null) {
                        ID mappedClassId = origClassIdToFakeClassId.get(e.entry_class_id);
                        if (mappedClassId != null) {
                            e.entry_class_id = mappedClassId;
                        }
                    }
                }
            }
        }

        ////////////////////////////////////////////////////////////////////////////////

        // figure out if we will need to sort
        boolean sortOnClass = false;
        boolean sortOnOverallPlace = false;
        // only check if config enabled, if we're doing this at all
        if (config.doSorting) {
            // default sorts if none given
            if (config.sorts == null) {
                // This writes the default into the caller's config, so later tables built with the
                // same config reuse these sorts.
                config.sorts = new ArrayList<>(2);
                // default
                config.sorts.add(new SortConfig(ColType.CLASS, SortDir.DESC));
                config.sorts.add(new SortConfig(ColType.PLACE_CLASS, SortDir.ASC));
            }

            for (SortConfig sc : config.sorts) {
                // Any overall-based sort switches scorability below to the overall rules instead
                // of the per-class rules.
                if (sc.type == ColType.PLACE_OVERALL || sc.type == ColType.DIFF_OVERALL) {
                    sortOnOverallPlace = true;
                } else if (sc.type == ColType.CLASS) {
                    sortOnClass = true;
                }
            }
        }

        // setup __entire__ heading
        // allows jumping around if conditional
        heading.cells.add(new HeadingCell("Class #", ColType.CLASS));
        heading.cells.add(new HeadingCell("#", ColType.ENTRY_NUMBER));
        heading.cells.add(new HeadingCell("Driver", ColType.DRIVER_NAME));
        if (data.event.type.allows_co_driver) {
            heading.cells.add(new HeadingCell("Co-Driver", ColType.CO_DRIVER_NAME));
        }
        if (config.showVehicle) {
            heading.cells.add(new HeadingCell("Vehicle", ColType.VEHICLE));
        }
        // Cumulative events show a Total column and build toShowCell. Other events show a Best
        // column and build bestOverallCell. Exactly one of the two is non-null for each row.
        boolean cumulative = data.isCumulative();
        if (config.showPlace) {
            heading.cells.add(new HeadingCell("Place", ColType.PLACE_CLASS));
        }
        if (config.showPlaceDiff) {
            heading.cells.add(new HeadingCell("Diff", ColType.DIFF_PLACE));
        }
        if (config.showOverallPlace) {
            heading.cells.add(new HeadingCell("Place Overall", ColType.PLACE_OVERALL));
        }
        if (config.showOverallDiff) {
            heading.cells.add(new HeadingCell("Diff (Overall)", ColType.DIFF_OVERALL));
        }
        if (cumulative) {
            heading.cells.add(new HeadingCell("Total", ColType.TOTAL_TIME));
        } else {
            heading.cells.add(new HeadingCell("Best", ColType.BEST_TIME));
        }

        Map<ID, CompClass> classesLookup = new HashMap<>();
        for (CompClass c : data.event.type.classes) {
            classesLookup.put(c.id, c);
        }
        Map<ID, Competitor> competitorLookup = new HashMap<>();;
        for (Competitor c : data.competitors) {
            competitorLookup.put(c.id, c);
        }
        Map<ID, Vehicle> vehLookup = new HashMap<>();
        for (Vehicle v : data.vehicles) {
            vehLookup.put(v.id, v);
        }

        // figure out max number of run columns (pending re-runs count towards the total)
        int maxRuns = 0;

        // First we need to figure what runs are the best. So build lists of runs per entry
        // (can't rely on any sort order)
        runsByEntry = new HashMap<>();
        Map<ID, Integer> runNumsByEntry = new HashMap<>();
        int maxSplits = 0;
        // Runs outside the date or segment filter are left out of runsByEntry entirely. Every
        // later count, best time and place therefore sees only the filtered runs.
        for (RunResult r : data.runResults) {
            // skip runs outside the requested date/segment filters
            if (config.dateFilter != null && !config.dateFilter.matches(r.when)) {
                continue;
            }
            if (config.segmentFilter != null && !config.segmentFilter.matches(r.when)) {
                continue;
            }

            List<RunResult> list = runsByEntry.get(r.entry_id);
            if (list == null) {
                list = new ArrayList<>();
                list.add(r);
                runsByEntry.put(r.entry_id, list);
            } else {
                list.add(r);
            }

            // A run with pending re-runs takes extra columns, e.g. a run with 2 pending re-runs
            // counts as 3. Negative values count as 0.
            int numTotalRuns = runNumsByEntry.merge(r.entry_id, 1 + Math.max(0, r.pending_re_runs), Integer::sum);
            // Once an entry has more runs than limitRunCount, its growing count no longer raises
            // maxRuns. The column count therefore reflects only runs within the limit.
            if (numTotalRuns > maxRuns && (config.limitRunCount == null || list.size() <= config.limitRunCount)) {
                maxRuns = numTotalRuns;
            }

            if (config.showSplits && r.realSplits() != null && r.realSplits().size() > maxSplits) {
                maxSplits = r.realSplits().size();
            }
        }
        // if we're not doing splits for this table or there aren't any, assume 0, so basically 1 column per run
        int numColsPerRun = 1 + (config.showSplits && maxSplits > 0 ? maxSplits + 1 : 0);

        // Fun stats rely on per-run summaries, so asking for them forces the summary map on.
        if (config.setupPreReqsForFunStats) {
            config.populateRunResultSummariesByID = true;
        }
        if (config.populateRunResultSummariesByID) {
            this.runResultSummaries = new HashMap<>(data.runResults.size());
        }

        // lowest total scorable time so far
        int fastestCumulative = Integer.MAX_VALUE;
        Cell fastestCumulativeCell = null;
        
        // fastest single run cell (null until found)
        Cell fastestTimeDayOfCell = null;

        // fastest single run cell per class
        Map<ID, Cell> fastestTimeInClassCellByID = new HashMap<>(10);

        // rows eligible for class placing, by class
        Map<ID, List<Row>> skipPlaceByClass = new HashMap<>(10);

        // rows eligible for overall placing
        List<Row> toSkipPlaceOverall = config.showOverallPlace ? new ArrayList<>() : null;

        // competitor filter, converted to set for faster lookups
        Set<ID> compIdFilter;
        if (config.competitorIdFilter != null && !config.competitorIdFilter.isEmpty()) {
            compIdFilter = new HashSet<>(config.competitorIdFilter);
        } else  {
            compIdFilter = null;
        }
        // This first pass only orders runs and sets scorable flags. It covers every entry,
        // including ones the competitor filter later hides, so class-wide counts stay complete.
        for (Entry e : data.entries) {
            // must do this first, if the entry doesn't have any valid runs, we better skip it
            List<RunResult> runs = runsByEntry.get(e.id);
            if (runs == null) {
                continue;
            }

            Set<Integer> runNums = new HashSet<>(runs.size());
            boolean hasDupRunNum = false;
            for (RunResult run : runs) {
                // Repeated run numbers mean run_number cannot order the runs, so the timestamp is
                // used instead.
                if (!runNums.add(run.run_number)) {
                    hasDupRunNum = true;
                    break;
                }
            }

            if (hasDupRunNum) {
                // duplicate run numbers, sort using run date
                runs.sort((a, b) -> {
                    // sort by when, then run num
                    if (a.when != null && b.when != null) {
                        try {
                            DateUtils.ParsedDate pd = DateUtils.parseISODateTimeString(a.when);
                            DateUtils.ParsedDate pd2 = DateUtils.parseISODateTimeString(b.when);
                            return Long.compare(pd.toEpochMillis(), pd2.toEpochMillis());
                        } catch (Exception ex) {
                            // fallback to run num for consistency
                            return Integer.compare(a.run_number, b.run_number);
                        }
                    }
                    if (a.when != null) {
                        return -1;
                    }
                    if (b.when != null) {
                        return 1;
                    }
                    return Integer.compare(a.run_number, b.run_number);
                });
            } else {
                runs.sort((a, b) -> Integer.compare(a.run_number, b.run_number));
            }

            // now determine if we need to mark runs scorable or not
            // countable runs, so only actual scorable runs
            int runNum = 1, countRun = 1;
            for (RunResult r : runs) {
                // runs beyond the run limit never score
                if (config.limitRunCount != null && countRun > config.limitRunCount) {
                    r.isScorable = false;
                } else {
                    // determine if scorable
                    r.isScorable = sortOnOverallPlace
                            ? data.isRunScorableOverall(config.useModifierType, runsByEntry, runNum, r, config.disableMostCommonRunCountScoring, config.scoreRunCount)
                            : data.isRunScorable(config.useModifierType, runsByEntry, e.entry_class_id, runNum, r, config.disableMostCommonRunCountScoring, config.scoreRunCount);

                    if (r.isScorable) {
                        r.scorable_run_number = countRun;
                        ++countRun;
                    }
                }
                ++runNum;
            }
        }

        // Second pass: build one output row per entry that passes the competitor filter. Entries
        // with no runs still get a row unless ignoreNoTime drops them.
        for (Entry e : data.entries) {
            // table view requested, only matching entries
            if (compIdFilter != null) {
                boolean filtered = false;
                // An entry matches if either its driver or its co-driver is in the filter.
                if (e.driver_id != null && compIdFilter.contains(e.driver_id)) {
                    filtered = true;
                } else if (e.co_driver_id != null && compIdFilter.contains(e.co_driver_id)) {
                    filtered = true;
                }
                if (!filtered) {
                    continue;
                }
            }

            Double classMod = data.getClassModifierCached(config.useModifierType, e.entry_class_id);

            // build new out row
            Row r = new Row();
            r.entry = e;

            CompClass ec = null;
            if (e.entry_class_id != null) {
                ec = classesLookup.get(e.entry_class_id);
            }
            Vehicle ve = null;
            if (e.vehicle_id != null) {
                ve = vehLookup.get(e.vehicle_id);
            }

            // overall entry time info
            int cutscoreTime = 0;
            int cutscoreRaw = 0;
            int cutscorePen = 0;
            int overallScorable = 0;
            int overallRaw = 0;
            int overallPen = 0;

            // penalty counts for the total and for the best run
            Map<String, Integer> totalPenaltyCounts = null;
            Map<String, Integer> cutscorePenaltyCounts = null;

            // true when the entry has a preset total time
            boolean best = false;
            boolean dnf = false;
            // A positive preset total_time replaces summing the runs. The best flag then blocks
            // run aggregation and entry penalties, so the preset value stays as it is.
            if (e.total_time != null && e.total_time > 0) {
                // override any time that may be scored differently
                overallRaw = e.total_time;
                overallScorable = e.total_time;
                best = true;
            }

            // go through runs to see if there are penalties for a DNF, and fastest run/cutscore
            List<RunResult> runs = runsByEntry.get(e.id);
            List<Penalty> penaltiesForEntry = data.getPenaltiesForEntryCached(e.id);

            // depending on mode, use this and skip best or vice versa
            Cell toShowCell = cumulative ? new Cell() : null;
            Cell bestOverallCell = cumulative ? null : new Cell();

            // number of scorable runs
            int localMostCommonRunCount = 0;

            // one cell per run
            // needs to be done outside of overall cell for ordering purposes
            List<Cell> runCells = new ArrayList<>();

            if (runs != null) {
                // all valid runs for this entry with scorable flag
                for (RunResult r2 : runs) {
                    if (r2.isScorable) {
                        ++localMostCommonRunCount;
                    }

                    // single run (not used entry sum)
                    Cell toAdd = new Cell();
                    toAdd.runResult = r2;

                    RunResultSummary rs = r2.toSummary(config.useModifierType, e, data, true, classMod);

                    // Only scorable runs can mark the entry as DNF. A DNF on a run past the limit
                    // does not exclude the entry.
                    if (r2.isScorable && rs.penaltySummary.dnf) {
                        dnf = true;
                    }

                    toAdd.content = config.showRawScoreValues ? TimeFormat.toSeconds(rs.scorable_time_ms) : rs.scorable_display;
                    toAdd.sortableValue = rs.scorable_time_ms;

                    if (config.populateRunResultSummariesByID) {
                        // track for later reference
                        runResultSummaries.put(r2.id, rs);
                    }

                    // also if not a dnf, check for fastest runs
                    if (r2.isScorable && !rs.penaltySummary.dnf) {
                        // only check if a time was recorded
                        if (r2.duration_ms != null && r2.duration_ms > 0) {
                            // distance runs don't count towards fastest times
                            if (r2.distance != null) {
                                // nothing to mark for distance runs
                            } else {
                                // fastest of the day
                                if (fastestTimeDayOfCell == null || fastestTimeDayOfCell.sortableValue > toAdd.sortableValue) {
                                    fastestTimeDayOfCell = toAdd;
                                }
                                // fastest in class
                                Cell tcClass = fastestTimeInClassCellByID.get(e.entry_class_id);
                                if (tcClass == null || tcClass.sortableValue > toAdd.sortableValue) {
                                    fastestTimeInClassCellByID.put(e.entry_class_id, toAdd);
                                }
                            }
                        }
                    }

                    // add to "best" stuff
                    // tracking for aggregate
                    if (!best && r2.isScorable) {
                        // if 0 (not yet set), use it, or if lower
                        if (cutscoreTime == 0 || cutscoreTime > rs.scorable_time_ms) {
                            cutscoreTime = rs.scorable_time_ms;

                            cutscoreRaw = rs.raw_time_ms;
                            cutscorePen = rs.penalties_ms;
                            cutscorePenaltyCounts = null;
                            if (rs.penaltySummary.penaltyCounts != null) {
                                if (cutscorePenaltyCounts == null) {
                                    cutscorePenaltyCounts = new HashMap<>(1);
                                }
                                rs.penaltySummary.addTo(cutscorePenaltyCounts);
                            }
                        }
                        overallRaw += rs.raw_time_ms;
                        overallPen += rs.penalties_ms;
                        overallScorable += rs.scorable_time_ms;
                        if (rs.penaltySummary.penaltyCounts != null) {
                            if (totalPenaltyCounts == null) {
                                totalPenaltyCounts = new HashMap<>(1);
                            }
                            rs.penaltySummary.addTo(totalPenaltyCounts);
                        }
                    }

                    // can only be something to show if the run hasn't finished yet
                    if (r2.duration_ms == null && r2.getStartWhen() != null) {
                        toAdd.liveStartWhen = r2.getStartWhen();
                    }

                    runCells.add(toAdd);

                    if (config.showSplits && maxSplits > 0) {
                        final List<Integer> splits = r2.getSegmentTimes();

                        // cut and finish times
                        for (int i = 0; i < maxSplits; ++i) {
                            Cell spCell = new Cell();

                            // only apply to those that finished
                            if (splits != null && i < splits.size() - 1) {
                                spCell.content(TimeFormat.format(splits.get(i), data.event.type.run_time_format, false));
                                spCell.sortable(splits.get(i));
                            }

                            runCells.add(spCell);
                        }

                        // finish cell
                        Cell spCell = new Cell();
                        // The finish cell shows the last segment time, e.g. segments [10, 20, 30]
                        // show 30 under To Finish.
                        if (splits != null) {
                            final int lastInd = splits.size() - 1;
                            spCell.content(TimeFormat.format(splits.get(lastInd), data.event.type.run_time_format, false));
                            spCell.sortable(splits.get(lastInd));
                        }

                        runCells.add(spCell);
                    }

                    // need to show stuff for any "needs re-run" runs
                    for (int i = 0; i < r2.pending_re_runs; ++i) {
                        Cell toAddRR = new Cell();
                        toAddRR.content = "NEEDS RE-RUN";
                        toAddRR.color = "#EB2329";
                        runCells.add(toAddRR);

                        // don't forget to add blank cells
                        for (int j = 1; j < numColsPerRun; ++j) {
                            runCells.add(new Cell());
                        }
                    }
                }

                // entry-level penalties, only if no preset total time
                if (!best && penaltiesForEntry != null) {
                    // across all runs
                    for (Penalty p : penaltiesForEntry) {
                        // only care about overall penalties
                        if (p.run_result_id != null) {
                            continue;
                        }
                        // valid for this date, skip otherwise
                        if (config.dateFilter != null && !config.dateFilter.matches(p.when)) {
                            continue;
                        }
                        if (config.segmentFilter != null && !config.segmentFilter.matches(p.when)) {
                            continue;
                        }

                        // The penalty time is added to overallPen and, in a cumulative event where
                        // the entry has a scored time, to the total used for placing.
                        if (p.duration_ms != null) {
                            overallPen += p.duration_ms;
                            if (cumulative && overallScorable > 0) overallScorable += p.duration_ms;
                        }

                        if (p.note != null && !p.note.isEmpty()) {
                            if (bestOverallCell != null) {
                                bestOverallCell.addInfo(p.note);
                            }
                            if (toShowCell != null) {
                                toShowCell.addInfo(p.note);
                            }
                        }
                    }
                }
            }

            // if configured to exclude those with DNF runs (allows still showing individually as needed)
            r.excludedFromScoring = config.excludeDnfFromScoring && dnf;

            // Allow generating less data if no need to track stuff that isn't scorable for whatever reason
            if (!r.excludedFromScoring && config.ignoreNoTime && overallScorable == 0) {
                // ONLY if no distance entries exist, we can skip (otherwise showing distance entries)
                if (!data.event.type.enable_distance_scoring || !(getBestDistanceForEntry(e.id) > 0)) {
                    continue;
                }
            }

            // pad run cells so every row has the same number of run columns
            while (runCells.size() < maxRuns * numColsPerRun) {
                runCells.add(new Cell());
            }

            // Do this first so that stuff like best time/total time _can_ use it properly;
            // a fastest-time event places by the best run, a cumulative one by the total
            r.total_scorable_time = cumulative ? overallScorable : cutscoreTime;

            // if distance scoring is enabled and the entry has a distance, don't show any times to avoid confusion
            double distance = data.event.type.enable_distance_scoring ? getBestDistanceForEntry(e.id) : 0;

            if (toShowCell != null) {
                // if distance showing, won't be a time
                if (distance > 0) {
                    toShowCell.content("");
                    toShowCell.sortable(0);
                } else {
                    toShowCell.content(config.showRawScoreValues ?
                            TimeFormat.toSeconds(overallScorable) :
                            TimeFormat.formatWithPenalty(data.event.type.run_time_format, overallScorable, overallPen, totalPenaltyCounts, true));
                    toShowCell.sortable(overallScorable);
                }
            }
            if (bestOverallCell != null) {
                if (distance > 0) {
                    bestOverallCell.content("");
                    bestOverallCell.sortable(0);
                } else {
                    bestOverallCell.content(config.showRawScoreValues ?
                            TimeFormat.toSeconds(cutscoreTime) :
                            TimeFormat.formatWithPenalty(data.event.type.run_time_format, cutscoreRaw, cutscorePen, cutscorePenaltyCounts, false));
                    bestOverallCell.sortable(cutscoreTime);
                }
            }

            // remember the cell with the fastest total so far, to mark it later with the special color
            // Note: This isn't "best" overall, just fastest total time.
            if (!r.excludedFromScoring && overallScorable > 0 && overallScorable < fastestCumulative) {
                fastestCumulative = overallScorable;
                if (toShowCell != null) {
                    fastestCumulativeCell = toShowCell;
                } else {
                    fastestCumulativeCell = bestOverallCell;
                }
            }

            // now build out general columns first (solo vs total differs)
            for (HeadingCell hc : heading.cells) {
                switch (hc.colType) {
                    case CLASS:
                        String cls = ec != null ? ec.getReadable() : "N/A";
                        // "ZZZZZ" is the sort key for rows with no known class.
                        r.cells.add(new Cell().content(cls).sortable(ec != null ? cls : "ZZZZZ"));
                        break;
                    case ENTRY_NUMBER:
                        r.cells.add(new Cell().content(e.getDisplayVehicleNumber()).sortable(e.vehicle_number));
                        break;
                    case DRIVER_NAME:
                        String driver = e.getReadableDriverName(competitorLookup);

                        // attach linked competitor ID to simplify pulling values out
                        Long driverId = e.driver_id != null ? e.driver_id.id : null;
                        r.cells.add(new Cell().content(driver).sortable(driver).competitorId(driverId));
                        break;
                    case CO_DRIVER_NAME:
                        String cod = data.event.type.allows_co_driver ? e.getReadableCoDriverName(competitorLookup) : null;
                        r.cells.add(new Cell().content(cod).sortable(cod));
                        break;
                    case PLACE_CLASS:
                        Cell cell = new Cell();
                        r.placeClassCell = cell;
                        r.cells.add(cell);
                        break;
                    case PLACE_OVERALL:
                        Cell cell2 = new Cell();
                        r.placeOverallCell = cell2;
                        r.cells.add(cell2);
                        break;
                    case DIFF_PLACE:
                        Cell cell3 = new Cell();
                        r.diffCell = cell3;
                        r.cells.add(cell3);
                        break;
                    case DIFF_OVERALL:
                        Cell cell4 = new Cell();
                        r.diffOverallCell = cell4;
                        r.cells.add(cell4);
                        break;
                    case BEST_TIME:
                        r.cells.add(bestOverallCell);
                        break;
                    case TOTAL_TIME:
                        r.cells.add(toShowCell);
                        break;
                    case VEHICLE:
                        String veh = ve != null ? ve.getReadable() : "N/A";
                        r.cells.add(new Cell().content(veh).sortable(veh));
                        break;
                    default:
                        break;
                }
            }

            r.cells.addAll(runCells);

            // add the row
            this.rows.add(r);

            if (localMostCommonRunCount > 0) {
                // for as long as a run is scorable at all, it can be listed, just might not be "placed"

                // has to have enough scorable runs to be placed in class
                if (config.disableMostCommonRunCountScoring || !data.event.type.score_by_most_common_run_count || (localMostCommonRunCount >= (config.scoreRunCount != null ? config.scoreRunCount : (config.limitRunCount != null ? config.limitRunCount : data.getMostCommonRunCountForClassCached(runsByEntry, e.entry_class_id))))) {
                    List<Row> rowsByClass = skipPlaceByClass.get(r.entry.entry_class_id);
                    if (rowsByClass == null) {
                        rowsByClass = new ArrayList<>(4);
                        rowsByClass.add(r);
                        skipPlaceByClass.put(r.entry.entry_class_id, rowsByClass);
                    } else {
                        rowsByClass.add(r);
                    }
                }

                // separate list, but same rules as by class, using the overall run count
                if (config.showOverallPlace && (config.disableMostCommonRunCountScoring // skip this entire if check
                        // drivers need to have competed in the most common run count overall, or a custom amount (if given)
                        || !data.event.type.score_by_most_common_run_count
                        || ((config.scoreRunCount != null ? config.scoreRunCount : (config.limitRunCount != null ? config.limitRunCount : data.getMostCommonRunCountOverallCached(runsByEntry))) != null
                        && localMostCommonRunCount >= (config.scoreRunCount != null ? config.scoreRunCount : (config.limitRunCount != null ? config.limitRunCount : data.getMostCommonRunCountOverallCached(runsByEntry)))))) {
                    // add now before anyone has a chance to modify it
                    toSkipPlaceOverall.add(r);
                }
            }
        }

        // have to go through each class
        for (List<Row> rowsByClass : skipPlaceByClass.values()) {
            // sort by total time (makes setting places below easier)
            if (data.event.type.enable_distance_scoring) {
                // Use distance-aware comparator for cumulative relay events
                Collections.sort(rowsByClass, createDistanceAwareComparator());
            } else {
                // Use original comparator for traditional timing-only events
                Collections.sort(rowsByClass, (a, b) -> Integer.compare(a.total_scorable_time, b.total_scorable_time));
            }

            // place counter only advances for placed rows, as for overall places below
            int place = 0;
            int last = -1;
            for (int p = 0; p < rowsByClass.size(); ++p) {
                Row r = rowsByClass.get(p);
                double rowDistance = data.event.type.enable_distance_scoring ? getBestDistanceForEntry(r.entry.id) : 0;

                // only timed places if not excluded, with a time, and without distance
                if (r.excludedFromScoring || r.total_scorable_time <= 0 || rowDistance > 0) {
                    if (r.placeClassCell != null) {
                        // cumulative relay events: show place if they have distance but missing time
                        if (!r.excludedFromScoring && data.event.type.enable_distance_scoring && rowDistance > 0) {
                            // Has distance but missing time - show place based on distance rank
                            ++place;
                            r.placeClassCell.content("" + place);
                            r.placeClassCell.sortable(place);
                        } else {
                            // Traditional behavior - excluded or no data
                            r.placeClassCell.content("");
                            // Integer.MAX_VALUE makes rows without a place sort last.
                            r.placeClassCell.sortable(Integer.MAX_VALUE);
                        }
                    }
                    if (r.diffCell != null) {
                        r.diffCell.content("");
                        r.diffCell.sortable(0);
                    }
                    continue;
                }

                ++place;
                if (r.placeClassCell != null) {
                    r.placeClassCell.content("" + place);
                    r.placeClassCell.sortable(place);
                }

                if (r.diffCell != null) {
                    int curDiff = 0;
                    if (last > -1) {
                        // The diff is measured against the previous placed row, not the class
                        // leader. For example, totals 60000, 61000 and 63500 give diffs 0, +1000
                        // and +2500.
                        curDiff = r.total_scorable_time - last;
                    }

                    String curDiffSt = TimeFormat.format(curDiff, data.event.type.run_time_format, false);
                    r.diffCell.content(curDiff > 0 ? "+" + curDiffSt : curDiffSt);
                    r.diffCell.sortable(curDiff);
                }
                last = r.total_scorable_time;
            }
        }

        // now do it for overall as well
        if (config.showOverallPlace) {
            // sort a copy of the eligible rows
            List<Row> works = new ArrayList<>(toSkipPlaceOverall);
            if (data.event.type.enable_distance_scoring) {
                // Use distance-aware comparator for cumulative relay events
                Collections.sort(works, createDistanceAwareComparator());
            } else {
                // Use original comparator for traditional timing-only events
                Collections.sort(works, (a, b) -> Integer.compare(a.total_scorable_time, b.total_scorable_time));
            }
            // place counter only advances for placed rows
            int place = 0;
            int last = -1;
            for (int p = 0; p < works.size(); ++p) {
                Row r = works.get(p);
                double rowDistance = data.event.type.enable_distance_scoring ? getBestDistanceForEntry(r.entry.id) : 0;

                // excluded or no time at all gets no timed place
                if (!r.excludedFromScoring && r.total_scorable_time > 0 && rowDistance == 0) {
                    ++place;
                    if (r.placeOverallCell != null) {
                        r.placeOverallCell.content("" + place);
                        r.placeOverallCell.sortable(place);
                    }
                    if (r.diffOverallCell != null) {
                        int curDiff = 0;
                        if (last > -1) {
                            curDiff = r.total_scorable_time - last;
                        }

                        String curDiffSt = TimeFormat.format(curDiff, data.event.type.run_time_format, false);
                        r.diffOverallCell.content(curDiff > 0 ? "+" + curDiffSt : curDiffSt);
                        r.diffOverallCell.sortable(curDiff);
                    }
                    last = r.total_scorable_time;
                } else {
                    // cumulative relay events: show place if they have distance but missing time
                    if (r.placeOverallCell != null) {
                        if (!r.excludedFromScoring && data.event.type.enable_distance_scoring && getBestDistanceForEntry(r.entry.id) > 0) {
                            ++place;
                            r.placeOverallCell.content("" + place);
                            r.placeOverallCell.sortable(place);
                        } else {
                            // Traditional behavior - no place assignment
                            r.placeOverallCell.content("");
                            r.placeOverallCell.sortable(Integer.MAX_VALUE);
                        }
                    }
                    if (r.diffOverallCell != null) {
                        r.diffOverallCell.content("");
                        r.diffOverallCell.sortable(0);
                    }
                }
            }
        }

        if (fastestCumulativeCell != null) {
            if (config.fastestTimeBackgroundColor != null) {
                fastestCumulativeCell.background = config.fastestTimeBackgroundColor;
            }
            if (config.fastestTimeTextColor != null) {
                fastestCumulativeCell.color = config.fastestTimeTextColor;
            }
        }
        // could verify its scorable, but assume it's done better than that
        if (fastestTimeDayOfCell != null) {
            if (!config.disableExtraCellInfo) {
                fastestTimeDayOfCell.content += " FTOD";
            }

            if (config.fastestTimeBackgroundColor != null) {
                fastestTimeDayOfCell.background = config.fastestTimeBackgroundColor;
            }
            if (config.fastestTimeTextColor != null) {
                fastestTimeDayOfCell.color = config.fastestTimeTextColor;
            }
        }
        // per class stuff
        for (Map.Entry<ID, Cell> entry : fastestTimeInClassCellByID.entrySet()) {
            Cell c = entry.getValue();
            if (c == fastestTimeDayOfCell) {
                continue;
            }

            if (!config.disableExtraCellInfo) {
                c.content += " FTIC";
            }

            // same logic as above
            if (config.fastestTimeBackgroundColor != null) {
                c.background = config.fastestTimeBackgroundColor;
            }
            if (config.fastestTimeTextColor != null) {
                c.color = config.fastestTimeTextColor;
            }
        }

        // finally run cells
        for (int i = 0; i < maxRuns; ++i) {
            // The run header comes from the event type's template, with "[number]" replaced by the
            // 1-based run index.
            heading.cells.add(new HeadingCell(data.event.type.run_result_format.replace("[number]", String.valueOf(i + 1)), ColType.RUN));
            if (config.showSplits && maxSplits > 0) {
                for (int j = 0; j < maxSplits; ++j) {
                    heading.cells.add(new HeadingCell("S" + (j + 1), ColType.SEGMENT));
                }
                // finish cell
                heading.cells.add(new HeadingCell("To Finish", ColType.SEGMENT));
            }
        }

        // respect filter requested by caller
        if (config.classIdFilter != null && !config.classIdFilter.isEmpty()) {
            // Rows with no entry or no class always pass the class filter.
            rows = rows.stream().filter((r) -> r.entry == null || r.entry.entry_class_id == null || config.classIdFilter.contains(r.entry.entry_class_id)).collect(Collectors.toList());
        }

        // Sort (handles solo and non-solo in table version)
        if (config.doSorting && !config.sorts.isEmpty()) {
            rows.sort(Row.getComparator(heading, config.sorts));
        }

        // add class header rows
        // must go after sorting, since the rows are grouped by class only once sorted
        if (sortOnClass) {
            for (int i = 0; i < rows.size(); ++i) {
                Row lastRow = i > 0 ? rows.get(i - 1) : null;
                Row curRow = rows.get(i);
                // header row gets inserted before the first row of each class
                // however, we need to ignore rows without an actual entry
                if (curRow.entry != null && (lastRow == null || lastRow.entry != null) && (lastRow == null || !Objects.equals(lastRow.entry.entry_class_id, curRow.entry.entry_class_id))) {
                    // create new row and add
                    Row blankRow = new Row();
                    Cell textRow = new Cell();
                    CompClass comClass = curRow.entry.entry_class_id != null ? classesLookup.get(curRow.entry.entry_class_id) : null;
                    textRow.content(comClass != null ? comClass.name_short : "Unclassified");
                    // The class name spans the whole row width.
                    textRow.colspan(curRow.cells.size());
                    blankRow.cells.add(textRow);
                    rows.add(i, blankRow);
                }
            }
        }
    }

    /**
     * Utility method to get the best (maximum) distance for a given entry
     * @param entryId The entry ID to look up
     * @return The best distance, or 0 if no distance data exists
     */
    private double getBestDistanceForEntry(ID entryId) {
        List<RunResult> runs = runsByEntry.get(entryId);
        if (runs == null) {
            return 0;
        }
        
        double bestDistance = 0;
        for (RunResult run : runs) {
            if (run.distance != null && run.distance.value > bestDistance) {
                bestDistance = run.distance.value;
            }
        }
        return bestDistance;
    }

    /**
     * Creates a Comparator that handles the three-tier distance logic for cumulative relay events:
     * 1. Teams without distance AND without time
     * 2. Teams with time but no distance (ranked by time)
     * 3. Teams with distance (ranked by distance - higher is better)
     */
    private Comparator<Row> createDistanceAwareComparator() {
        return (a, b) -> {
            double aDistance = getBestDistanceForEntry(a.entry.id);
            double bDistance = getBestDistanceForEntry(b.entry.id);
            
            // Both have no distance - use time comparison
            if (aDistance == 0 && bDistance == 0) {
                return Integer.compare(a.total_scorable_time, b.total_scorable_time);
            }
            
            // One has distance, other doesn't - rows without distance sort first
            if (aDistance == 0 && bDistance > 0) {
                return -1;
            }
            if (aDistance > 0 && bDistance == 0) {
                return 1;
            }
            
            // Both have distance - higher distance wins
            return Double.compare(bDistance, aDistance); // Note: reverse order for descending distance
        };
    }

    /**
     * Cumulative events only. For each entry with filtered runs, this returns how many runs short
     * it is of its class's most common run count, e.g. 4 against 2 runs gives 2. The local conf
     * built below is never used.
     */
    public Map<ID, Integer> findMissingDNFCounts() {
        if (!data.isCumulative()) {
            return new HashMap<>(0);
        }

        TimingTableConfig conf = new TimingTableConfig();
        conf.doSorting = true;
        conf.sorts = new ArrayList<>(2);
        conf.sorts.add(new SortConfig(ColType.CLASS, SortDir.DESC));
        conf.sorts.add(new SortConfig(ColType.PLACE_CLASS, SortDir.ASC));

        // Entry ID → Needed number of DNFs
        Map<ID, Integer> dnfCounts = new HashMap<>(3);

        for (Map.Entry<ID, List<RunResult>> evn : runsByEntry.entrySet()) {
            ID entryId = evn.getKey();
            List<RunResult> runs = evn.getValue();

            final Entry entry = data.getEntryByIdCached(entryId);
            if (entry == null) {
                continue;
            }

            final ID classId = entry.entry_class_id;

            Integer mostCommon = data.getMostCommonRunCountForClassCached(runsByEntry, classId);
            if (mostCommon == null) {
                continue;
            }

            // This compares all filtered runs, scorable or not, with the most common count.
            int diff = mostCommon - runs.size();
            
            if (diff > 0) {
                dnfCounts.put(entryId, diff);

                System.out.printf("Needs DNFs: Driver=%s Count=%s%n", entry.driver_name, diff);
            }
        }

        return dnfCounts;
    }
    
    // Basic row and column output
    @Override
    public String toString() {
        // just allows dumping data to terminal for checking/testing
        StringBuilder sb = new StringBuilder();
        for (String title : titles) {
            sb.append(title).append("\n");
        }
        // headers
        for (int i = 0; i < heading.cells.size(); ++i) {
            boolean last = heading.cells.size() - 1 == i;
            sb.append(heading.cells.get(i).content);
            if (!last) {
                sb.append(" ");
            }
        }
        sb.append("\n");
        for (Row r : rows) {
            for (int i = 0; i < r.cells.size(); ++i) {
                boolean last = r.cells.size() - 1 == i;
                sb.append(r.cells.get(i).content);
                if (!last) {
                    sb.append(" ");
                }
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
