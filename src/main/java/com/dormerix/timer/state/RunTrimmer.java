/*
 * Finds, for each competition entry and each local calendar day, the non-tossed runs beyond a keep
 * count and the penalties attached to them, then deletes them and renumbers what is left. analyze
 * only reads state and returns a plan of TrimSummary objects, one per day, each holding per-entry
 * lists of run and penalty objects taken from state. applyTrim walks that plan, deleting each
 * entry's penalties, then its runs, then calling renumberEntryRuns for that entry.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunTrimmer {

    /**
     * One day of the trim plan; the totals add up the list sizes across every entry summary for
     * that day.
     */
    public static class TrimSummary {
        public LocalDate date;
        public List<TrimSummaryForEntry> entrySummaries = new ArrayList<>();

        public int getTotalRunsToDelete() {
            return entrySummaries.stream().mapToInt(es -> es.runsToDelete.size()).sum();
        }

        public int getTotalPenaltiesToDelete() {
            return entrySummaries.stream().mapToInt(es -> es.penaltiesToDelete.size()).sum();
        }
    }

    /**
     * The runs and penalties to delete for one entry on one day.
     */
    public static class TrimSummaryForEntry {
        public UIEventEntry entry;
        public List<UIRunResult> runsToDelete;
        public List<UIPenalty> penaltiesToDelete;

        public TrimSummaryForEntry(UIEventEntry entry, List<UIRunResult> runsToDelete, List<UIPenalty> penaltiesToDelete) {
            this.entry = entry;
            this.runsToDelete = runsToDelete;
            this.penaltiesToDelete = penaltiesToDelete;
        }
    }

    /**
     * keepCount is how many runs per entry per day survive, lowest run numbers first; a null or
     * empty compClassIds means every class. Day order in the result follows HashMap iteration over
     * entries, so dates are not sorted.
     */
    public static List<TrimSummary> analyze(EventState state, int keepCount, Set<ID> compClassIds) {
        Map<LocalDate, TrimSummary> summaryMap = new LinkedHashMap<>();

        // Group runs by entry and then by date
        Map<ID, Map<LocalDate, List<UIRunResult>>> runsByEntryAndDate = new HashMap<>();
        for (UIRunResult run : state.runResults) {
            // Tossed runs are neither counted toward keepCount nor offered for deletion.
            if (run.isTossed()) continue;

            String whenStr = run.getWhen();
            if (whenStr == null) continue;

            UIEventEntry entry = run.getEntry(state);
            if (entry == null) continue;

            // Apply filter
            if (compClassIds != null && !compClassIds.isEmpty() && !compClassIds.contains(entry.getCompClassId())) {
                continue;
            }

            // The server timestamp is converted to local time first, so the day boundary is the
            // local midnight.
            LocalDateTime ldt = Dates.serverToLocal(whenStr);
            LocalDate date = ldt.toLocalDate();

            runsByEntryAndDate.computeIfAbsent(entry.getId(), k -> new HashMap<>()).computeIfAbsent(date, k -> new ArrayList<>()).add(run);
        }

        for (Map.Entry<ID, Map<LocalDate, List<UIRunResult>>> entrySetByDate : runsByEntryAndDate.entrySet()) {
            ID entryId = entrySetByDate.getKey();
            // The entry is looked up again by ID for the summary; an ID that no longer resolves is
            // dropped from the plan.
            UIEventEntry entry = state.getEntry(entryId);
            if (entry == null) continue;

            Map<LocalDate, List<UIRunResult>> runsByDate = entrySetByDate.getValue();
            for (Map.Entry<LocalDate, List<UIRunResult>> entrySetByDateContents : runsByDate.entrySet()) {
                LocalDate date = entrySetByDateContents.getKey();
                List<UIRunResult> dateRuns = entrySetByDateContents.getValue();

                // Sort runs by run number ascending
                dateRuns.sort(Comparator.comparing(UIRunResult::getRunNumber));

                // With keepCount 2 and runs numbered 1, 2, 3, 4, the sublist from index 2 holds
                // runs 3 and 4.
                if (dateRuns.size() > keepCount) {
                    List<UIRunResult> toDelete = dateRuns.subList(keepCount, dateRuns.size());
                    
                    List<UIPenalty> penaltiesToDelete = new ArrayList<>();
                    for (UIRunResult run : toDelete) {
                        List<UIPenalty> runPenalties = run.getPenalties(state);
                        if (runPenalties != null) {
                            penaltiesToDelete.addAll(runPenalties);
                        }
                    }

                    // All entries trimmed on the same date share one TrimSummary.
                    TrimSummary daySummary = summaryMap.computeIfAbsent(date, d -> {
                        TrimSummary s = new TrimSummary();
                        s.date = d;
                        return s;
                    });

                    daySummary.entrySummaries.add(new TrimSummaryForEntry(entry, new ArrayList<>(toDelete), penaltiesToDelete));
                }
            }
        }

        return new ArrayList<>(summaryMap.values());
    }

    /**
     * An entry trimmed on several days is renumbered once per day summary, after that day's
     * deletions.
     */
    public static void applyTrim(EventState state, List<TrimSummary> summaries) {
        for (TrimSummary day : summaries) {
            for (TrimSummaryForEntry es : day.entrySummaries) {
                for (UIPenalty penalty : es.penaltiesToDelete) {
                    AppEvent.deletePenalty(state, penalty, "Trimmed by Trim Runs tool.");
                }
                for (UIRunResult run : es.runsToDelete) {
                    AppEvent.deleteRunResult(state, run, "Trimmed by Trim Runs tool.");
                }
                // After deletions, renumber this entry's remaining runs and send the changed ones
                renumberEntryRuns(state, es.entry.getId(), "Renumbered by Trim Runs tool.");
            }
        }
    }

    /**
     * Renumbers one entry's runs and sends each run whose number changed as an edit; other
     * entries keep their numbers.
     */
    static void renumberEntryRuns(EventState state, ID entryId, String note) {
        // Collects every run of the entry in state order, tossed runs included.
        List<UIRunResult> entryRuns = new ArrayList<>();
        for (UIRunResult run : state.runResults) {
            if (entryId.equals(run.getEntryId())) {
                entryRuns.add(run);
            }
        }
        // Snapshot of numbers taken before recalculation, compared index by index afterwards, so
        // only runs whose number changed are sent as edits.
        List<Integer> numbersBefore = entryRuns.stream().map(UIRunResult::getRunNumber).toList();
        UIRunResult.recalculateRunNumbers(entryRuns);
        for (int i = 0; i < entryRuns.size(); i++) {
            if (!entryRuns.get(i).getRunNumber().equals(numbersBefore.get(i))) {
                AppEvent.editRunResult(state, entryRuns.get(i), note);
            }
        }
    }
}
