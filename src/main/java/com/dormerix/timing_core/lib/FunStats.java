/*
 * Builds the "fun stats" shown alongside results for one table from its run summaries. A single
 * pass over the scorable summaries collects each entry's runs, each entry's cone total, the
 * fastest time of day and the fastest time per class, and keeps every tie. A second stage picks
 * the most consistent entry by the lowest population standard deviation of scorable times and the
 * entry with the most cones. Each winner becomes a FunStat whose text joins tied driver names
 * alphabetically, and the stats are grouped into an "Overall Stats" category and a "Fastest Run
 * Per Class" category, each added only when it has at least one stat.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.ID;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunStats {
    /**
     * Filled once by the constructor with at most two categories, overall stats first and then the
     * per-class stats.
     */
    public final List<FunStatCategory> stats = new ArrayList<>();

    public FunStats(Table table, TimingData data) {
        // 1. Most consistent
        // 2. Cone killer
        // 3. Fastest time of day

        RunResultSummary fastestTimeOfDay = null;
        // Holds every summary sharing the fastest time, and fastestTimeOfDay is the first of them
        // that was seen.
        List<RunResultSummary> fastestTimeOfDayAllWinners = new ArrayList<>();
        // Keyed by class id, and each list holds the summaries that share that class's lowest
        // scorable time.
        Map<ID, List<RunResultSummary>> bestSummariesByClass = new HashMap<>();

        Map<Entry, Integer> conesByEntry = new HashMap<>();
        Map<Entry, List<RunResultSummary>> runsByEntry = new HashMap<>();

        if (table.runResultSummaries != null) {
            for (RunResultSummary rrs : table.runResultSummaries.values()) {
                // Non-scorable runs are skipped before anything is recorded, so they count toward
                // no stat.
                if (!rrs.run.isScorable) continue;

                runsByEntry.computeIfAbsent(rrs.entry, k -> new ArrayList<>()).add(rrs);

                // Only positive times compete for fastest time of day.
                if (rrs.scorable_time_ms > 0) {
                    // A strictly lower time resets the winner list and an equal time joins it; for
                    // times 45000, 44000 and 44000 the list ends with the two 44000 summaries.
                    if (fastestTimeOfDay == null || rrs.scorable_time_ms < fastestTimeOfDay.scorable_time_ms) {
                        fastestTimeOfDay = rrs;
                        fastestTimeOfDayAllWinners.clear();
                        fastestTimeOfDayAllWinners.add(rrs);
                    } else if (rrs.scorable_time_ms == fastestTimeOfDay.scorable_time_ms) {
                        fastestTimeOfDayAllWinners.add(rrs);
                    }
                }

                // Cones are summed across all of an entry's scorable runs, and an entry with no
                // cones never gets a key, so it cannot become cone killer.
                if (rrs.penaltySummary != null && rrs.penaltySummary.cones > 0) {
                    Integer existingCones = conesByEntry.get(rrs.entry);
                    if (existingCones == null) {
                        conesByEntry.put(rrs.entry, rrs.penaltySummary.cones);
                    } else {
                        conesByEntry.put(rrs.entry, existingCones + rrs.penaltySummary.cones);
                    }
                }

                // Uses the same reset-or-append tie rule as fastest time of day, but per class id;
                // the first summary seen for a class seeds its list whatever its time.
                List<RunResultSummary> classBestList = bestSummariesByClass.computeIfAbsent(rrs.entry.entry_class_id, k -> new ArrayList<>());
                if (classBestList.isEmpty()) {
                    classBestList.add(rrs);
                } else {
                    RunResultSummary currentBest = classBestList.get(0);
                    if (rrs.scorable_time_ms < currentBest.scorable_time_ms) {
                        classBestList.clear();
                        classBestList.add(rrs);
                    } else if (rrs.scorable_time_ms == currentBest.scorable_time_ms) {
                        classBestList.add(rrs);
                    }
                }
            }
        }

        List<Entry> mostConsistentEntries = new ArrayList<>();
        // Starting at Double.MAX_VALUE lets the first entry that qualifies take the lead.
        double minStdDev = Double.MAX_VALUE;

        for (Map.Entry<Entry, List<RunResultSummary>> entryRuns : runsByEntry.entrySet()) {
            List<RunResultSummary> runs = entryRuns.getValue();
            // One run has no spread to measure, so entries with fewer than two scorable runs are
            // left out.
            if (runs.size() < 2) continue;

            double sum = 0;
            for (RunResultSummary r : runs) {
                sum += r.scorable_time_ms;
            }
            double mean = sum / runs.size();

            double sumOfSquares = 0;
            for (RunResultSummary r : runs) {
                double diff = r.scorable_time_ms - mean;
                sumOfSquares += diff * diff;
            }
            // Divides by n, giving the population standard deviation; for runs of 50000 and 52000
            // ms the mean is 51000, the squared differences sum to 2,000,000, and the result is
            // sqrt(1,000,000) = 1000 ms.
            double stdDev = Math.sqrt(sumOfSquares / runs.size());

            if (stdDev < minStdDev) {
                minStdDev = stdDev;
                mostConsistentEntries.clear();
                mostConsistentEntries.add(entryRuns.getKey());
            } else if (Math.abs(stdDev - minStdDev) < 0.001) { // tiny epsilon for floating point ties
                mostConsistentEntries.add(entryRuns.getKey());
            }
        }

        List<Entry> coneKillerEntries = new ArrayList<>();
        // Starting at 0 is enough because every stored cone total is positive, so the first entry
        // always takes the lead.
        int maxCones = 0;
        for (Map.Entry<Entry, Integer> entryCones : conesByEntry.entrySet()) {
            if (entryCones.getValue() > maxCones) {
                maxCones = entryCones.getValue();
                coneKillerEntries.clear();
                coneKillerEntries.add(entryCones.getKey());
            } else if (entryCones.getValue() == maxCones) {
                coneKillerEntries.add(entryCones.getKey());
            }
        }

        List<FunStat> overallStats = new ArrayList<>(3);

        if (!mostConsistentEntries.isEmpty()) {
            // The cast drops the fractional milliseconds before the deviation is formatted as
            // seconds.
            String stdDevStr = TimeFormat.toSeconds((int)minStdDev);
            if (mostConsistentEntries.size() == 1) {
                overallStats.add(new FunStat("Most Consistent Racer", mostConsistentEntries.get(0).driver_name + " with " + stdDevStr + "s deviation."));
            } else {
                // HashMap order is unspecified, so tied names are sorted by driver name to make
                // the text stable.
                mostConsistentEntries.sort(Comparator.comparing(e -> e.driver_name));
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < mostConsistentEntries.size(); i++) {
                    if (i > 0) {
                        // Puts " and " before the last name and ", " before the others, giving "A,
                        // B and C", or "A and B" for two names.
                        names.append(i == mostConsistentEntries.size() - 1 ? " and " : ", ");
                    }
                    names.append(mostConsistentEntries.get(i).driver_name);
                }
                overallStats.add(new FunStat("Most Consistent Racer (Tie)", names.toString() + " with " + stdDevStr + "s deviation."));
            }
        }

        if (!coneKillerEntries.isEmpty()) {
            if (coneKillerEntries.size() == 1) {
                overallStats.add(new FunStat("Cone Killer", coneKillerEntries.get(0).driver_name + " with " + maxCones + " cones."));
            } else {
                coneKillerEntries.sort(Comparator.comparing(e -> e.driver_name));
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < coneKillerEntries.size(); i++) {
                    if (i > 0) {
                        names.append(i == coneKillerEntries.size() - 1 ? " and " : ", ");
                    }
                    names.append(coneKillerEntries.get(i).driver_name);
                }
                overallStats.add(new FunStat("Cone Killer (Tie)", names.toString() + " with " + maxCones + " cones."));
            }
        }

        if (fastestTimeOfDay != null) {
            // The list holds at least one summary whenever fastestTimeOfDay is set, so this branch
            // covers the single-winner case.
            if (fastestTimeOfDayAllWinners.size() <= 1) {
                overallStats.add(new FunStat("Fastest Time of Day", fastestTimeOfDay.entry.driver_name + " with " + fastestTimeOfDay.scorable_display + "."));
            } else {
                fastestTimeOfDayAllWinners.sort(Comparator.comparing(rrs -> rrs.entry.driver_name));
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < fastestTimeOfDayAllWinners.size(); i++) {
                    RunResultSummary rrs = fastestTimeOfDayAllWinners.get(i);
                    if (i > 0) {
                        names.append(i == fastestTimeOfDayAllWinners.size() - 1 ? " and " : ", ");
                    }
                    names.append(rrs.entry.driver_name);
                }
                // Every tied summary has the same time, so the first winner's display string
                // stands for all of them.
                overallStats.add(new FunStat("Fastest Time of Day (Tie)", names.toString() + " with " + fastestTimeOfDay.scorable_display + "."));
            }
        }

        if (!overallStats.isEmpty()) {
            FunStatCategory overallCategory = new FunStatCategory("Overall Stats", overallStats);
            stats.add(overallCategory);
        }

        List<FunStat> fastestRunByClass = new ArrayList<>();
        // Classes come out in HashMap order, so the per-class stats have no fixed order.
        for (Map.Entry<ID, List<RunResultSummary>> entry : bestSummariesByClass.entrySet()) {
            ID ccId = entry.getKey();
            List<RunResultSummary> rrsList = entry.getValue();
            if (rrsList.isEmpty()) continue;
            CompClass cc = data.event.type.getCompClassByID(ccId);
            // Classes that the event type cannot resolve from the id are left out of the stats.
            if (cc == null) continue;

            RunResultSummary firstSummary = rrsList.get(0);
            if (rrsList.size() == 1) {
                fastestRunByClass.add(new FunStat(cc.name_short, firstSummary.entry.driver_name + " with " + firstSummary.scorable_display + "."));
            } else {
                rrsList.sort(Comparator.comparing(rrs -> rrs.entry.driver_name));
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < rrsList.size(); i++) {
                    RunResultSummary rrs = rrsList.get(i);
                    if (i > 0) {
                        names.append(i == rrsList.size() - 1 ? " and " : ", ");
                    }
                    names.append(rrs.entry.driver_name);
                }
                // The class's short name gets a " (Tie)" suffix, and the shared best time comes
                // from the first summary in the list.
                fastestRunByClass.add(new FunStat(cc.name_short + " (Tie)", names.toString() + " with " + firstSummary.scorable_display + "."));
            }
        }

        if (!fastestRunByClass.isEmpty()) {
            FunStatCategory classCategory = new FunStatCategory("Fastest Run Per Class", fastestRunByClass);
            stats.add(classCategory);
        }
    }

}
