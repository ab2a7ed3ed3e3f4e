/*
 * Holds one event's timing records as lists and builds lookup maps from them on first use:
 * penalties by entry, entries by id, runs by class, and class modifier amounts. The scoring
 * helpers read these maps to find the slowest raw time among a class's runs, the most common run
 * count per class or overall, and whether a run falls inside that count. splitByDay regroups runs
 * and penalties into one TimingData per calendar day, sharing the event, competitors, entries and
 * vehicles lists. Once a cache is built it is reused as is, so the lists should be complete before
 * any cached getter is called.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TimingData {

    public Event event;
    public List<Competitor> competitors;
    public List<Vehicle> vehicles;
    public List<Entry> entries;
    public List<RunResult> runResults;
    public List<Penalty> penalties;
    public long dateMS;
    public String title;

    //temp values for better processing
    public Map<ID,List<Penalty>> penaltiesByEntry;
    public Map<ID,Entry> entriesById;
    public Map<ID,List<RunResult>> runsByClass;
    public Map<Long,Double> classModifiers;

    /**
     * Filled on first use by getMostCommonRunCountForClassCached and
     * getMostCommonRunCountOverallCached; a null overall count is worked out again on each call.
     */
    private Map<ID,Integer> mostCommonClassRunCounts;
    private Integer mostCommonRunCount;


    /**
     * Groups penalties by entry_id in list order. An entry with no penalties gets no key, so
     * getPenaltiesForEntryCached returns null for it rather than an empty list.
     */
    public Map<ID,List<Penalty>> getPenaltiesByEntryCached() {
        if(penaltiesByEntry!=null) return penaltiesByEntry;
        penaltiesByEntry = new HashMap<>();
        for (Penalty penalty : penalties) {
            List<Penalty> list = penaltiesByEntry.get(penalty.entry_id);
            if (list == null) {
                list = new ArrayList<>();
                list.add(penalty);
                penaltiesByEntry.put(penalty.entry_id,list);
            }else {
                list.add(penalty);
            }
        }
        return penaltiesByEntry;
    }
    public List<Penalty> getPenaltiesForEntryCached(ID id) {
        return getPenaltiesByEntryCached().get(id);
    }

    /**
     * If two entries share an id, the later one in the list wins.
     */
    public Map<ID,Entry> getEntriesByIdCached() {
        if(entriesById!=null) return entriesById;
        entriesById = new HashMap<>(entries.size());
        for(Entry entry : entries) {
            entriesById.put(entry.id,entry);
        }
        return entriesById;
    }

    public Entry getEntryByIdCached(ID id) {
        return getEntriesByIdCached().get(id);
    }

    /**
     * Keys runs by their entry's class id; runs whose entry id is not found among the entries are
     * dropped.
     */
    public Map<ID,List<RunResult>> getRunsByClassCached() {

        if(runsByClass!=null) return runsByClass;
        runsByClass = new HashMap<>();
        for(RunResult runResult : runResults) {
            Entry entry = getEntryByIdCached(runResult.entry_id);
            if(entry==null) {
                continue;
            }
            List<RunResult> list = runsByClass.get(entry.entry_class_id);
            if(list==null) {
                list = new ArrayList<>(6);
                list.add(runResult);
                runsByClass.put(entry.entry_class_id,list);
            }else {
                list.add(runResult);
            }
        }
        return runsByClass;
    }


    /**
     * Returns null without caching when no modifier type is given or the event type has no
     * modifiers, so a later call can still build the map. Once built, the map holds only the
     * amounts for the first type asked for and is returned for every later type.
     */
    public Map<Long,Double> getClassModifiersCached(String useModifierType) {
        if(classModifiers!=null) return classModifiers;
        if(useModifierType==null || event.type.modifiers==null || event.type.modifiers.isEmpty()) {
            return classModifiers;
        }

        classModifiers = new HashMap<>(event.type.classes.size());
        for(CompClassModifier modifier : event.type.modifiers) {
            if(Objects.equals(useModifierType,modifier.type)) {
                classModifiers.put(modifier.compClassId,modifier.amount);
            }
        }
        return classModifiers;
    }

    /**
     * Returns a new empty list for a class with no runs, so callers can iterate without a null
     * check.
     */
    public List<RunResult> getRunsForClassCached(ID classId) {
        List<RunResult> list = getRunsByClassCached().get(classId);
        if(list==null) {
            return new ArrayList<>(0);
        }
        return list;
    }

    public Double getClassModifierCached(String modifierType, ID classId) {

        if(classId==null) {
            return null;
        }
        Map<Long,Double> modifiers = getClassModifiersCached(modifierType);
        if(modifiers==null) {
            return null;
        }
        // The modifier map is keyed by the class ID's numeric id.
        return modifiers.get(classId.id);
    }

    /**
     * Finds the largest non-zero raw time among the class's runs that have the same scorable run
     * number, leaving out excludeEntryId's runs; returns null when no run qualifies.
     */
    public Integer getSlowestTimeInClassSameRunNumber(String useModifierType, ID classId, ID excludeEntryId, Integer fromRunNumber) {

        Integer maxTime = null;
        for(RunResult runResult : getRunsForClassCached(classId)) {

            if(!Objects.equals(runResult.scorable_run_number,fromRunNumber)) {
                continue;
            }
            if(excludeEntryId!=null && excludeEntryId.equals(runResult.entry_id)) {
                continue;
            }
            Entry entry = getEntryByIdCached(runResult.entry_id);
            if(entry==null) {
                continue;
            }
            RunResultSummary run = runResult.toSummary(useModifierType,entry,this, false, getClassModifierCached(useModifierType,entry.entry_class_id));
            if(run.raw_time_ms==0) continue;
            if(maxTime==null || maxTime < run.raw_time_ms) {
                maxTime = run.raw_time_ms;
            }
        }
        // When leaving out the entry left nothing, retries with no exclusion, so an entry alone in
        // its class is compared with itself; the second call passes null and so cannot recurse
        // again.
        if(maxTime==null && excludeEntryId!=null) {
            return getSlowestTimeInClassSameRunNumber(useModifierType, classId, null, fromRunNumber);
        }
        return maxTime;
    }

    /**
     * The argument's keys are looked up as entry ids, and each list's size is that entry's run
     * count. Counts are tallied per class: entries with 4, 4 and 3 runs give {4:2, 3:1} and a
     * result of 4. The whole table is built on the first call, so later calls ignore the argument.
     */
    public Integer getMostCommonRunCountForClassCached(Map<ID,List<RunResult>> runsByClass, ID classId) {

        if(mostCommonClassRunCounts==null) {
            Map<ID, Map<Integer, Integer>> data = new HashMap<>(8);
            for (Map.Entry<ID, List<RunResult>> entry : runsByClass.entrySet()) {

                Entry entry1 = getEntryByIdCached(entry.getKey());
                if(entry1==null) {
                    continue;
                }

                Map<Integer, Integer> map = data.get(entry1.entry_class_id);
                Integer runCount = entry.getValue().size();
                if (map == null) {
                    map = new HashMap<>(3);
                    map.put(runCount, 1);
                    data.put(entry1.entry_class_id, map);
                } else {
                    Integer count = map.get(runCount);
                    if (count == null) {
                        map.put(runCount, 1);
                    } else {
                        map.put(runCount, count + 1);
                    }
                }
            }

            //find most common run count per class
            mostCommonClassRunCounts = new HashMap<>(data.size());
            for(Map.Entry<ID, Map<Integer, Integer>> e : data.entrySet()) {

                Integer mostCommonRunCount = null;
                Integer mostCommonRunCountCount = null;
                for(Map.Entry<Integer,Integer> e2 : e.getValue().entrySet()) {

                    Integer runCount = e2.getKey();
                    Integer count = e2.getValue();
                    // Only a strictly higher tally replaces the current pick, so on a tie the
                    // count seen first in HashMap order is kept.
                    if(mostCommonRunCountCount!=null && mostCommonRunCountCount>=count) {
                        continue;
                    }

                    mostCommonRunCount = runCount;
                    mostCommonRunCountCount = count;
                }
                mostCommonClassRunCounts.put(e.getKey(),mostCommonRunCount);
            }
        }
        return mostCommonClassRunCounts.get(classId);
    }
    /**
     * A missing scoring type counts as cumulative.
     */
    public boolean isCumulative() {
        return event.type.scoring_type==null || event.type.scoring_type.equals("CM");
    }

    /**
     * Same tally as the per-class version, but over every entry that has a class.
     */
    public Integer getMostCommonRunCountOverallCached(Map<ID,List<RunResult>> runsByClass) {

        if(mostCommonRunCount==null) {

            Map<Integer, Integer> runCounts = new HashMap<>(8);
            for (Map.Entry<ID, List<RunResult>> entry : runsByClass.entrySet()) {

                Entry entry1 = getEntryByIdCached(entry.getKey());
                if(entry1 == null || entry1.entry_class_id==null) {
                    continue;
                }

                Integer runCount = entry.getValue().size();
                runCounts.merge(runCount,1, Integer::sum);
            }
            Integer mostCommonRunCount = null;
            Integer mostCommonRunCountCount = null;
            for(Map.Entry<Integer,Integer> e : runCounts.entrySet()) {
                Integer runCount = e.getKey();
                Integer count = e.getValue();
                if(mostCommonRunCountCount!=null && mostCommonRunCountCount>=count) {
                    continue;
                }
                mostCommonRunCount = runCount;
                mostCommonRunCountCount = count;
            }
            this.mostCommonRunCount = mostCommonRunCount;
        }
        return mostCommonRunCount;
    }

    /**
     * A run counts when it is the fastest run or the event does not score by most common run
     * count. Otherwise it counts only if its number is within the class's most common count (which
     * can be passed in to skip the lookup) and it has a scorable time. With a count of 4, run 5 is
     * never scorable and run 3 needs a time, a DNF or an override.
     */
    public boolean isRunScorable(String modifierType, Map<ID,List<RunResult>> runsByClass, ID classId, int runNumber, RunResult r, boolean fastestRun, Integer mostCommonRunCount) {

        if(fastestRun || !event.type.score_by_most_common_run_count) {
            return true;
        }

        if(mostCommonRunCount==null) {
            mostCommonRunCount = getMostCommonRunCountForClassCached(runsByClass, classId);
        }

        // No known count for the class means no run is limited.
        if(mostCommonRunCount==null) {
            return true;
        }
        if(runNumber<=mostCommonRunCount) {
            return doesRunHaveScorableTime(modifierType, r);
        }

        return false;
    }
    /**
     * Same rules as isRunScorable, using the count over all entries.
     */
    public boolean isRunScorableOverall(String modifierType, Map<ID,List<RunResult>> runsByClass, int runNumber, RunResult r, boolean fastestRun, Integer mostCommonRunCount) {

        if(fastestRun || !event.type.score_by_most_common_run_count) {
            return true;
        }

        if(mostCommonRunCount==null) {
            mostCommonRunCount = getMostCommonRunCountOverallCached(runsByClass);
        }

        if(mostCommonRunCount==null) {
            return true;
        }
        if(runNumber<=mostCommonRunCount) {
            return doesRunHaveScorableTime(modifierType, r);
        }

        return false;
    }

    /**
     * A positive duration, a DNF, or a positive override time each make the run count toward the
     * run limit.
     */
    private boolean doesRunHaveScorableTime(String modifierType, RunResult r) {
        if(r.duration_ms!=null && r.duration_ms>0) {
            return true;
        }
        PenaltySummary summary = r.getPenaltySummary(modifierType,this,true);
        if(summary.dnf) {
            return true;
        }
        if(summary.override_ms!=null && summary.override_ms>0) {
            return true;
        }
        return false;
    }

    /**
     * Groups runs by the day of their timestamp and builds one TimingData for each day that passes
     * the date filter, sorted by date. Runs with no timestamp or outside the segment filter are
     * dropped.
     */
    public List<TimingData> splitByDay(TimingTableConfig config) {


        Map<String,List<RunResult>> data = new HashMap<>(2);
        Map<String,List<Penalty>> dayPenalties = new HashMap<>(2);
        Map<ID,List<Penalty>> runPenalties = new HashMap<>();
        for(Penalty penalty : penalties) {

            // Penalties not tied to a run go to the day of their own timestamp and are skipped if
            // they have none; run-linked penalties are held by run id until their run is placed.
            if(penalty.run_result_id==null) {
                if(penalty.when==null) {
                    continue;
                }

                String seg = DateUtils.isoDateTimeToDayString(penalty.when);
                List<Penalty> list = dayPenalties.get(seg);
                if(list==null) {
                    list = new ArrayList<>(1);
                    list.add(penalty);
                    dayPenalties.put(seg,list);
                }else {
                    list.add(penalty);
                }
                continue;
            }

            List<Penalty> list = runPenalties.get(penalty.run_result_id);
            if(list==null) {
                list = new ArrayList<>(1);
                list.add(penalty);
                runPenalties.put(penalty.run_result_id,list);
            }else {
                list.add(penalty);
            }
        }
        for(RunResult runResult : runResults) {

            if(runResult.when==null) {
                continue;
            }
            if(config.segmentFilter!=null && !config.segmentFilter.matches(runResult.when)) {
                continue;
            }

            String day = DateUtils.isoDateTimeToDayString(runResult.when);
            List<RunResult> list = data.get(day);
            if(list==null) {
                list = new ArrayList<>();
                list.add(runResult);
                data.put(day,list);
            }else {
                list.add(runResult);
            }

            // A run-linked penalty reaches a day only through its run, so penalties for dropped or
            // unknown runs are lost.
            List<Penalty> penalties = runPenalties.get(runResult.id);
            if(penalties!=null) {
                List<Penalty> l = dayPenalties.get(day);
                if(l!=null) {
                    l.addAll(penalties);
                }else {
                    // Copies the run's list so that later addAll calls for this day do not grow
                    // the per-run list.
                    dayPenalties.put(day,new ArrayList<>(penalties));
                }
            }
        }

        List<TimingData> list = new ArrayList<>(data.size());
        for(Map.Entry<String,List<RunResult>> entry: data.entrySet()) {

            String day = entry.getKey();
            // The day key is parsed back into a date for the filter and for dateMS, which the
            // final sort uses.
            DateUtils.ParsedDate pd = DateUtils.parseDateTimeString(day);
            if(config.dateFilter!=null && !config.dateFilter.matches(pd)) {
                continue;
            }
            List<RunResult> results = entry.getValue();
            List<Penalty> penalties = dayPenalties.get(day);

            // The new object starts with empty caches, and its event, competitors, entries and
            // vehicles are the same references as this object's.
            TimingData td = new TimingData();
            td.title = "Results For " + day;
            td.dateMS = pd.toEpochMillis();
            td.event = event;
            td.competitors = competitors;
            td.entries = entries;
            td.vehicles = vehicles;
            td.penalties = penalties!=null?penalties:new ArrayList<>(0);
            td.runResults = results;
            list.add(td);
        }

        if(list.size() > 1) {
            Collections.sort(list, (td1, td2) -> Long.compare(td1.dateMS, td2.dateMS));
        }
        return list;
    }
}
