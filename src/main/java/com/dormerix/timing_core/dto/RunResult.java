package com.dormerix.timing_core.dto;

import com.dormerix.timing_core.lib.PenaltySummary;
import com.dormerix.timing_core.lib.RunResultSummary;
import com.dormerix.timing_core.lib.TimeFormat;
import com.dormerix.timing_core.lib.TimingData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RunResult {
    public static class SplitTime {
        // Timestamp of the split
        public String when;
        // Milliseconds since the start run time
        public int ms;
        // See SplitType enum
        public Integer t;
    }
    public ID id;
    public ID entry_id;
    public String when;
    public int run_number;
    public Integer scorable_run_number;
    public int pending_re_runs;
    public CompClass comp_class;
    // Run time in milliseconds
    public Integer duration_ms;
    public long event_id;
    public Distance distance;
    public List<SplitTime> split_times;
    public String note;
    public boolean isScorable;

    /**
     * Returns the timestamp of the first start marker, or null when there are no splits or no
     * start marker.
     */
    public String getStartWhen() {
        if(split_times == null) return null;
        for(SplitTime st : split_times) {
            if(SplitType.isStart(st.t)) return st.when;
        }
        return null;
    }

    /**
     * Get the splits of a run, leaving out start markers.
     * Returns a new mutable List, which can be modified at will
     * by the caller.
     */
    public List<SplitTime> realSplits() {
        if(split_times == null) return null;
        var splits = new ArrayList<SplitTime>(split_times.size());
        for(var st : split_times) {
            if(SplitType.isStart(st.t)) continue;
            splits.add(st);
        }
        return splits;
    }

    /**
     * Format: list of millisecond length of each segment (start to first split,
     * first split to second split, 2nd to 3rd, last split to finish --
     * return null if no splits or missing run duration)
     */
    public List<Integer> getSegmentTimes() {
        List<SplitTime> splits = realSplits();
        // A run with splits but no duration gives null rather than a partial list.
        if(splits == null || splits.isEmpty() || duration_ms == null) return null;
        List<Integer> segmentTimes = new ArrayList<>(splits.size() + 1);
        // Example: splits at 12000 and 30000 ms with a duration of 45000 give segments 12000,
        // 18000 and 15000. The result always has one more entry than the real splits.
        segmentTimes.add(splits.get(0).ms); // Start to first split
        for(int i=1; i<splits.size(); i++) {
            segmentTimes.add(splits.get(i).ms - splits.get(i-1).ms);
        }
        segmentTimes.add(duration_ms - splits.get(splits.size()-1).ms); // Last split to finish
        return segmentTimes;
    }

    public Integer getSlowestTimeInClassPreferOtherRuns(String eventID, TimingData data) {
        var entry = data.getEntryByIdCached(entry_id);
        // Throws if the entry is not in the cache.
        return data.getSlowestTimeInClassSameRunNumber(eventID, entry.entry_class_id, entry.id, this.scorable_run_number);
    }

    /**
     * Sum up the penalties of this run. When considerScoreOverride is set,
     * a DNF may substitute the slowest time in class as the scorable time
     * and add the event type's DNF penalty.
     */
    public PenaltySummary getPenaltySummary(String eventID, TimingData data, boolean considerScoreOverride) {
        PenaltySummary summary = new PenaltySummary();
        var penalties = data.getPenaltiesForEntryCached(entry_id);
        if(penalties != null) {
            for(Penalty pen : penalties) {
                // Only penalties tied to this run count, although they are fetched per entry.
                if(this.id.equals(pen.run_result_id)) {
                    summary.incCount(pen.type);
                    if(pen.duration_ms != null) {
                        summary.ms += pen.duration_ms;
                    }
                    if(Objects.equals(pen.type, "cone")) {
                        summary.cones++;
                    } else if(Objects.equals(pen.type, "dnf")) {
                        summary.dnf = true;
                        // Without the score override, a DNF only sets the flag and counts its own
                        // duration.
                        if(!considerScoreOverride) continue;

                        if(data.event.type.scoring_dnf_use_slowest_time_in_class) {
                            // Use the slowest time in class as the scorable time
                            Integer slowestTime = getSlowestTimeInClassPreferOtherRuns(eventID, data);
                            if(slowestTime != null) {
                                summary.override_ms = slowestTime;
                            }
                        }
                        // Add the event type's DNF penalty when the penalty itself has no duration
                        if((pen.duration_ms == null || pen.duration_ms == 0) && data.event.type.scoring_dnf_penalty_seconds != null) {
                            // The setting is in seconds, the sum in milliseconds.
                            summary.ms += data.event.type.scoring_dnf_penalty_seconds * 1000;
                        }
                    }
                }
            }
        }
        return summary;
    }

    public RunResultSummary toSummary(String eventID, Entry entry, TimingData data, boolean considerScoreOverride, Double cutoffPercent) {
        var res = new RunResultSummary();
        res.entry = entry;
        res.run = this;

        // Calculate the penalties
        PenaltySummary penaltySummary = getPenaltySummary(eventID, data, considerScoreOverride);
        res.penalties_ms = penaltySummary.ms;

        // Pull out some commonly used vars we access repeatedly
        int runTime = duration_ms != null ? duration_ms : 0;
        String runResultType = data.event.type.run_time_format;

        // Scale the raw time by the given factor, if any
        res.raw_time_ms = runTime;
        if(cutoffPercent != null && duration_ms != null) {
            // Example: a factor of 1.05 on 60000 ms gives 63000. The cast truncates toward zero.
            res.raw_time_ms = (int)(cutoffPercent * runTime);

        }
        res.time_with_penalties_ms = res.raw_time_ms + res.penalties_ms;

        // Format the times w/ penalty
        res.raw_with_penalties = TimeFormat.formatWithPenalty(runResultType, res.raw_time_ms, res.penalties_ms, null, false);
        // An override replaces the raw time entirely, and the penalties are then added on top.
        res.scorable_time_ms = penaltySummary.override_ms != null
                ? penaltySummary.override_ms + penaltySummary.ms
                : res.time_with_penalties_ms;

        // Set the scorable display: the distance if there is one,
        // otherwise the (possibly overridden) time with penalties.
        if(distance != null) {
            res.scorable_display = distance.toString();
        } else {
            // This display uses the raw time, possibly scaled, not the total with penalties,
            // because formatWithPenalty is given the penalties separately.
            int scorableTime = penaltySummary.override_ms != null ? penaltySummary.override_ms : res.raw_time_ms;
            res.scorable_display = TimeFormat.formatWithPenalty(runResultType, scorableTime, penaltySummary.ms, penaltySummary.penaltyCounts, false);
        }
        res.penaltySummary = penaltySummary;

        return res;
    }
}
