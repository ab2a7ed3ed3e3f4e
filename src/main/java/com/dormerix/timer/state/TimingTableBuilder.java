/*
 * Converts the timer's UI-side event state into a timing_core TimingData graph, which build wraps
 * in a TimingTable with a config. buildData copies the event type and its classes, then the run
 * results that pass every filter, then competitors, vehicles, entries and penalties. Only run
 * results are filtered, plus entries when an allowed-run set is given; competitors, vehicles and
 * penalties are copied whole. Two ID types meet here, and toTimingID converts the timer ID to the
 * timing_core one, passing null through.
 */
package com.dormerix.timer.state;

import com.dormerix.model.ClassModifierSchema;
import com.dormerix.model.EventTypeSchema;
import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.ui.DayFilterOption;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Distance;
import com.dormerix.timing_core.dto.DistanceUnit;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimingTableBuilder {

    /**
     * No filter and no run restriction.
     */
    public static TimingData buildData(EventState state) {
        return buildData(state, null);
    }

    public static TimingData buildData(EventState state, ResultsFilter filter) {
        return buildData(state, filter, null);
    }

    /**
     * A non-null allowedRunIds also turns on entry pruning: filteredEntryIds gathers the entry of
     * every run that passes all checks, and only those entries are emitted. With a null
     * allowedRunIds, every entry is emitted even when the filter hides its runs.
     */
    public static TimingData buildData(EventState state, ResultsFilter filter, Set<ID> allowedRunIds) {
        Set<ID> filteredEntryIds = allowedRunIds != null ? new HashSet<>() : null;

        TimingData data = new TimingData();
        
        // Event Type
        EventType et = new EventType();
        EventTypeSchema uiEt = state.event.getType();
        
        // The capacity comes from the type's class list, while the loop below fills from
        // state.compClasses, so it is only a sizing hint.
        List<CompClass> classes = new ArrayList<>(uiEt.getClasses().size());
        // Lets each run point at the same CompClass object that sits in et.classes, keyed by
        // timing ID.
        Map<com.dormerix.timing_core.dto.ID, CompClass> classById = new HashMap<>(uiEt.getClasses().size());
        for (UICompClass uiCompClass : state.compClasses) {
            CompClass cc = new CompClass();
            cc.id = uiCompClass.getId().toTimingID();
            cc.name_short = uiCompClass.getNameShort();
            cc.name = uiCompClass.getName();
            cc.alt_2wd_name = uiCompClass.getAlt2wdName();
            classes.add(cc);
            classById.put(cc.id, cc);
        }
        et.classes = classes;

        // When the type has no modifiers, et.modifiers is left unset.
        if (uiEt.getModifiers() != null) {
            List<CompClassModifier> modifiers = new ArrayList<>(uiEt.getModifiers().size());
            for (ClassModifierSchema uiModifier : uiEt.getModifiers()) {
                modifiers.add(new CompClassModifier(
                    uiModifier.getType(),
                    uiModifier.getAmount().doubleValue(),
                    uiModifier.getCompClassId()
                ));
            }
            et.modifiers = modifiers;
        }
        
        et.allows_co_driver = uiEt.getAllowsCoDriver();
        et.name_short = uiEt.getNameShort();
        et.name = uiEt.getName();
        et.run_result_format = uiEt.getRunResultFormat();
        et.run_time_format = uiEt.getRunTimeFormat();
        // Each nullable Boolean flag on the schema becomes false when it is null.
        et.no_time_means_slowest_in_class = uiEt.getNoTimeMeansSlowestInClass() != null && uiEt.getNoTimeMeansSlowestInClass();
        et.time_mod_ms_missing_time = uiEt.getTimeModMsMissingTime();
        et.scoring_dnf_penalty_seconds = uiEt.getScoringDnfPenaltySeconds();
        et.scoring_dnf_use_slowest_time_in_class = uiEt.getScoringDnfUseSlowestTimeInClass() != null && uiEt.getScoringDnfUseSlowestTimeInClass();
        et.scoring_type = uiEt.getScoringType();
        et.score_by_most_common_run_count = uiEt.getScoreByMostCommonRunCount() != null && uiEt.getScoreByMostCommonRunCount();
        et.enable_distance_scoring = uiEt.getEnableDistanceScoring() != null && uiEt.getEnableDistanceScoring();
        et.allow_collapse_2wd_in_results = uiEt.getAllowCollapse2wdInResults() != null && uiEt.getAllowCollapse2wdInResults();
        et.show_class_selection_in_results = uiEt.getShowClassSelectionInResults() != null && uiEt.getShowClassSelectionInResults();
        
        // Event
        Event event = new Event();
        // Only the id and type of the event are carried; the descriptive fields below are
        // explicitly null.
        event.id = new ID(state.event.getId());
        event.type = et;
        event.registration_status = null;
        event.name = null;
        event.start_date = null;
        event.end_date = null;
        event.location_name = null;
        event.address = null;
        event.max_entries = null;
        data.event = event;

        // Run Results
        data.runResults = new ArrayList<>(state.runResults.size());

        // Each filter part is read once; a null part disables its check in the loop below.
        DayFilterOption selectedDay = filter != null ? filter.getSelectedDayFilter() : null;
        Long results_time = filter != null ? filter.getCutoffTimeMs() : null;
        com.dormerix.timer.objects.ID singleClassId = filter != null ? filter.getSingleClassIdFilter() : null;

        for (UIRunResult uiRunResult : state.runResults) {
            if (!uiRunResult.isScorable()) {
                // Exclude non-scorable runs from the timing table itself, so scores can't be calculated from them.
                continue;
            }

            if (allowedRunIds != null && !allowedRunIds.contains(toTimingID(uiRunResult.getId()))) {
                // Exclude runs that are not in the allowed set
                continue;
            }

            // Get whether the run's date matches the selected day filter.
            if (selectedDay != null && !selectedDay.isForAll() && !selectedDay.matches(uiRunResult)) {
                continue;
            }

            // Get whether the run's time matches the cut off time for the shown results
            if (results_time != null && uiRunResult.getWhenMS() > results_time) {
                continue;
            }

            // Check single class filter
            if (singleClassId != null) {
                com.dormerix.timer.objects.ID classId = uiRunResult.getCompClassId();
                if (classId == null) {
                    com.dormerix.timer.objects.UIEventEntry entry = uiRunResult.getEntry(state);
                    if (entry != null) classId = entry.getCompClassId();
                }
                
                if (classId == null || !classId.equals(singleClassId)) {
                    continue;
                }
            }

            RunResult rr = new RunResult();
            rr.id = toTimingID(uiRunResult.getId());
            // A null run number or duration leaves the DTO field at its default value.
            if (uiRunResult.getRunNumber() != null) rr.run_number = uiRunResult.getRunNumber();
            rr.pending_re_runs = uiRunResult.getPendingReRuns();
            if (uiRunResult.getDurationMs() != null) rr.duration_ms = uiRunResult.getDurationMs();
            rr.entry_id = toTimingID(uiRunResult.getEntryId());
            // Recorded only for runs that reach this point, so entries with no included run are
            // pruned later.
            if (filteredEntryIds != null && rr.entry_id != null) {
                filteredEntryIds.add(rr.entry_id);
            }
            rr.event_id = state.event.getId();
            
            // Unlike the class filter above, comp_class uses only the run's own class with no
            // entry fallback, and it stays null if the ID is not in classById.
            com.dormerix.timer.objects.ID compClassId = uiRunResult.getCompClassId();
            if (compClassId != null) {
                rr.comp_class = classById.get(toTimingID(compClassId));
            }
            
            rr.note = uiRunResult.getNote();
            rr.when = uiRunResult.getWhen();
            
            // A distance is attached only when both the value and its unit are present.
            if (uiRunResult.getDistance() != null && uiRunResult.getDistanceUnit() != null) {
                Distance distance = new Distance();
                distance.value = uiRunResult.getDistance().doubleValue();
                distance.unit = convertToTimingDistanceUnit(uiRunResult.getDistanceUnit());
                rr.distance = distance;
            }
            
            List<SplitTimeSchema> splitTimes = uiRunResult.getSplitTimes();
            if (splitTimes != null && !splitTimes.isEmpty()) {
                rr.split_times = new ArrayList<>(splitTimes.size());
                for (SplitTimeSchema uiSplit : splitTimes) {
                    RunResult.SplitTime splitTime = new RunResult.SplitTime();
                    splitTime.ms = uiSplit.getMs();
                    splitTime.when = uiSplit.getWhen();
                    splitTime.t = uiSplit.getT();
                    rr.split_times.add(splitTime);
                }
            }
            data.runResults.add(rr);
        }

        // Competitors
        data.competitors = new ArrayList<>(state.competitorsById.size());
        // All competitors are copied regardless of the filter or allowedRunIds.
        for (UICompetitor uiCompetitor : state.competitorsById.values()) {
            Competitor c = new Competitor();
            c.id = toTimingID(uiCompetitor.getId());
            c.name = uiCompetitor.getName();
            c.birth_date = null;
            c.email = null;
            c.displayed_country = null;
            c.is_claimed = true;
            data.competitors.add(c);
        }
        
        // Vehicles
        List<UIVehicle> vehicles = state.getVehicles();
        data.vehicles = new ArrayList<>(vehicles.size());
        for (UIVehicle uiVehicle : vehicles) {
            Vehicle vehicle = new Vehicle();
            vehicle.id = toTimingID(uiVehicle.getId());
            vehicle.color = uiVehicle.getColor();
            if (uiVehicle.getCompetitorId() != null) {
                vehicle.competitor_id = toTimingID(uiVehicle.getCompetitorId());
            }
            if (uiVehicle.getYear() != null) {
                vehicle.year = uiVehicle.getYear();
            }
            vehicle.make = uiVehicle.getMake();
            vehicle.model = uiVehicle.getModel();
            if (uiVehicle.getNumber() != null) {
                vehicle.number = uiVehicle.getNumber();
            }
            data.vehicles.add(vehicle);
        }

        // Entries
        List<UIEventEntry> uiEntries = state.entries;
        data.entries = new ArrayList<>(uiEntries.size());
        for (UIEventEntry uiEntry : uiEntries) {
            ID timingId = toTimingID(uiEntry.getId());
            // Only active when allowedRunIds was given; see filteredEntryIds.
            if (filteredEntryIds != null && !filteredEntryIds.contains(timingId)) {
                continue;
            }

            Entry entry = new Entry();
            entry.id = timingId;
            entry.event_id = state.event.getId();
            
            UICompClass uiCompClass = uiEntry.getCompClass(state);
            if (uiCompClass != null) {
                entry.entry_class_id = toTimingID(uiCompClass.getId());
            }
            
            entry.total_time = null;
            
            if (uiEntry.getDriver(state) != null) {
                entry.driver_id = toTimingID(uiEntry.getDriver(state).getId());
            }
            entry.driver_name = uiEntry.getDriverName(state);
            
            if (uiEntry.getCoDriver(state) != null) {
                entry.co_driver_id = toTimingID(uiEntry.getCoDriver(state).getId());
            }
            entry.co_driver_name = uiEntry.getCoDriverName(state);
            
            entry.vehicle_id = toTimingID(uiEntry.getVehicleId());
            entry.vehicle_number = uiEntry.getVehicleNumber();
            entry.vehicle_number_display = uiEntry.getVehicleNumberDisplay();
            
            data.entries.add(entry);
        }

        // Penalties
        List<UIPenalty> uiPenalties = state.penalties;
        data.penalties = new ArrayList<>(uiPenalties.size());
        // Every penalty is copied, including those on runs or entries excluded above.
        for (UIPenalty uiPenalty : uiPenalties) {
            Penalty penalty = new Penalty();
            penalty.id = toTimingID(uiPenalty.getId());
            penalty.event_id = state.event.getId();
            penalty.type = uiPenalty.getType();
            penalty.note = null;
            if (uiPenalty.getDurationMS() != null) {
                penalty.duration_ms = uiPenalty.getDurationMS().longValue();
            }
            penalty.event_id = state.event.getId();
            penalty.entry_id = toTimingID(uiPenalty.getEntryId());
            penalty.run_result_id = toTimingID(uiPenalty.getRunResultId());
            penalty.when = uiPenalty.getWhen();
            data.penalties.add(penalty);
        }

        return data;
    }

    public static TimingTable build(TimingTableConfig cfg, TimingData data) {
        return new TimingTable(cfg, data);
    }

    private static com.dormerix.timing_core.dto.ID toTimingID(com.dormerix.timer.objects.ID id) {
        return id != null ? id.toTimingID() : null;
    }

    /**
     * Matching ignores case, so "FT" gives FEET; a null unit returns null, and any unrecognised
     * unit such as "furlong" becomes METERS.
     */
    private static com.dormerix.timing_core.dto.DistanceUnit convertToTimingDistanceUnit(String unit) {
        if (unit == null) return null;
        
        switch (unit.toLowerCase()) {
            case "m":
                return com.dormerix.timing_core.dto.DistanceUnit.METERS;
            case "ft":
                return com.dormerix.timing_core.dto.DistanceUnit.FEET;
            case "km":
                return com.dormerix.timing_core.dto.DistanceUnit.KILOMETERS;
            case "mi":
                return com.dormerix.timing_core.dto.DistanceUnit.MILES;
            case "yd":
                return com.dormerix.timing_core.dto.DistanceUnit.YARDS;
            default:
                return com.dormerix.timing_core.dto.DistanceUnit.METERS; // Default fallback
        }
    }

}
