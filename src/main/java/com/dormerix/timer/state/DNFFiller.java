/*
 * Finds runs that entries are missing in each scoring table and creates DNF run results for them,
 * either as a preview only or recorded in the event state. It builds timing data from the
 * EventState, scores it by day and asks each table how many DNFs each entry lacks. For each such
 * entry it picks a timestamp with getDNFTime and creates that many run results. The results are
 * returned grouped per table as DNFSummary objects.
 */
package com.dormerix.timer.state;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Figures out if there are missing DNFs, then adds them.
 */
public class DNFFiller {
  public static class DNFSummaryForEntry {
    public UIEventEntry entry;
    public List<UIRunResult> runResultsAdded;
    public int dnfsAdded;

    public DNFSummaryForEntry(UIEventEntry entry, List<UIRunResult> runResultsAdded, int dnfsAdded) {
      this.entry = entry;
      this.runResultsAdded = runResultsAdded;
      this.dnfsAdded = dnfsAdded;
    }
  }

  public static class DNFSummary {
    public String title;
    public List<DNFSummaryForEntry> summaryForEntries = new ArrayList<>(0);
  }

  public static List<DNFSummary> fill(EventState state, boolean previewOnly) {
    TimingTableConfig config = new TimingTableConfig();
    List<DNFSummary> summary = new ArrayList<>(0);

    // Scoring is set to split by day, and each table's date then picks the day used for DNF times.
    config.shouldScoreByDay = true;
    TimingData data = TimingTableBuilder.buildData(state);
    TimingTable scorer = new TimingTable(config, data);

    for (Table t : scorer.tables) {
      Map<ID, Integer> dnfsPerEntry = t.findMissingDNFCounts();
      Map<ID, Integer> filteredDnfsPerEntry = new HashMap<>();

      for (var entry : dnfsPerEntry.entrySet()) {
        // Skip non-entries
        if (entry.getKey().toString().contains("_")) {
          continue;
        }

        filteredDnfsPerEntry.put(entry.getKey(), entry.getValue());
      }

      // The table's date is read in UTC and passed to getDNFTime as the day to search.
      var tableDay = LocalDateTime.ofInstant(
          Instant.ofEpochMilli(t.data.dateMS),
          ZoneOffset.UTC);

      // Tables with nothing left after filtering add no summary.
      if (!filteredDnfsPerEntry.isEmpty()) {
        DNFSummary tableSummary = new DNFSummary();
        tableSummary.title = String.join(", ", t.titles);
        for (var entry : filteredDnfsPerEntry.entrySet()) {
          // Grab the best timestamp for this entry and class
          var eventEntry = state.getEntry(new com.dormerix.timer.objects.ID(entry.getKey()));
          String when = getDNFTime(state, tableDay, eventEntry);

          var n = entry.getValue();
          List<UIRunResult> createdResults = new ArrayList<>(n);
          while (n > 0) {
            UIRunResult runResult = new UIRunResult(eventEntry.getId(), new CreateRunResultSchema().eventId(state.eventId), com.dormerix.timer.objects.ID.createLocal());
            // The run number is read from the entry's run count on each pass, so an entry with 4
            // runs gets run 5 for its first new result.
            runResult.setRunNumber(eventEntry.getRunCount(state) + 1);
            runResult.setWhen(when);

            // In preview mode the results are only built for the summary. Otherwise each one is
            // recorded as a new run result and given a DNF penalty through PenaltyManager.
            if (!previewOnly) {
              AppEvent.newRunResult(state, runResult, "Automatically added.");
              PenaltyManager manager = new PenaltyManager(state, false, eventEntry.getId(), runResult, new ArrayList<>(0));
              manager.addDNF("Automatically added.");
              manager.apply();
            }

            n--;
            createdResults.add(runResult);
          }

          // dnfsAdded is the table's missing count, which equals the number of results created for
          // the entry.
          tableSummary.summaryForEntries.add(new DNFSummaryForEntry(eventEntry, createdResults, entry.getValue()));
        }

        summary.add(tableSummary);
      }
    }

    return summary;
  }

  /** Returns the entry's latest run time of the day, else the latest run time of the day, else the end of the day. */
  private static String getDNFTime(EventState state, LocalDateTime currentTime, UIEventEntry forEntry) {
    String bestMatch = null;
    String sameDayMatch = null;
    LocalDateTime bestMatchTime = null;
    LocalDateTime sameDayTime = null;
    // Only runs on this date count. Run times are converted with Dates.serverToLocal before the
    // dates are compared.
    LocalDate currentDay = currentTime.toLocalDate();

    for (var runResult : state.runResults) {
      // Tossed runs, DNF runs and runs without a time are ignored, so a new DNF never takes its
      // time from another DNF.
      if (runResult.isTossed()) continue;
      if (runResult.isDNF(state)) continue;
      var when = runResult.getWhen();
      if (when == null) continue;

      var runDate = Dates.serverToLocal(when);
      if (!runDate.toLocalDate().equals(currentDay)) {
        continue;
      }

      // Find the latest run of the day
      if (bestMatchTime == null || bestMatchTime.isBefore(runDate)) {
        // Because isBefore is strict, when two runs have equal times the first one in
        // state.runResults is kept.
        bestMatchTime = runDate;
        bestMatch = when;
      }

      // Find the latest run of the day for the current entry if there is one
      if (Objects.equals(runResult.getEntryId(), forEntry.getId())) {
        if (sameDayTime == null || sameDayTime.isBefore(runDate)) {
          sameDayTime = runDate;
          sameDayMatch = when;
        }
      }
    }

    // Try the entry's latest time of the day, then the day's latest time,
    // then a time at the end of the day.
    return sameDayMatch != null ?
          sameDayMatch
        : bestMatch != null ?
          bestMatch
        : Dates.formatForServer(currentTime.withHour(23).withMinute(59).withSecond(59));
  }
}
