package com.dormerix.timer.state;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class to detect and remove duplicate event entries, their associated run results, and penalties.
 * When a duplicate entry is deleted, all corresponding runs and penalties are also deleted.
 */
public class DuplicateEntryCleaner {

    /**
     * Represents a group of duplicate entries with their associated data to be deleted
     */
    public static class DuplicateGroup {
        public final UIEventEntry entryToKeep;
        public final List<UIEventEntry> entriesToDelete;
        public final List<UIRunResult> runsToDelete;
        public final List<UIPenalty> penaltiesToDelete;

        public DuplicateGroup(UIEventEntry entryToKeep, List<UIEventEntry> entriesToDelete, 
                             List<UIRunResult> runsToDelete, List<UIPenalty> penaltiesToDelete) {
            this.entryToKeep = entryToKeep;
            this.entriesToDelete = entriesToDelete;
            this.runsToDelete = runsToDelete;
            this.penaltiesToDelete = penaltiesToDelete;
        }

        /**
         * Gets the number of entries that would be deleted in this group
         */
        public int getTotalEntriesToDelete() {
            return entriesToDelete.size();
        }

        public int getTotalRunsToDelete() {
            return runsToDelete.size();
        }

        public int getTotalPenaltiesToDelete() {
            return penaltiesToDelete.size();
        }
    }

    /**
     * Analyzes the event state and finds duplicate entries based on the specified fields.
     * When duplicates are found, the entry with the most runs is kept, and all others are marked for deletion.
     * All associated runs and penalties are also marked for deletion.
     * 
     * Duplicates are identified based on the specified criteria:
     * @param state The EventState to analyze
     * @param checkDriver Whether to consider driver in duplicate detection
     * @param checkCompClass Whether to consider competition class in duplicate detection
     * @param checkVehicleNumber Whether to consider vehicle number in duplicate detection
     * 
     * @return A list of DuplicateGroup objects representing sets of duplicates to be deleted
     */
    public static List<DuplicateGroup> analyzeDuplicates(EventState state, boolean checkDriver, boolean checkCompClass, boolean checkVehicleNumber) {
        List<DuplicateGroup> duplicateGroups = new ArrayList<>();
        
        // Group entries by duplicate criteria - only consider specified dimensions
        Map<DuplicateKey, List<UIEventEntry>> groupedEntries = new HashMap<>();
        
        for (UIEventEntry entry : state.entries) {
            // Create key with only the specified dimensions being checked
            DuplicateKey key = new DuplicateKey(
                checkDriver ? entry.getDriverName(state) : null,
                checkCompClass ? entry.getCompClassId() : null,
                checkVehicleNumber ? entry.getVehicleNumber() : null
            );
            
            // Each key holds only the enabled fields and null for the rest, so with every flag
            // false all entries share one key and form a single group.
            groupedEntries.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
        }
        
        // Find groups with more than one entry (duplicates)
        for (Map.Entry<DuplicateKey, List<UIEventEntry>> group : groupedEntries.entrySet()) {
            List<UIEventEntry> entries = group.getValue();
            if (entries.size() > 1) {
                // If multiple entries exist for the same criteria, keep the one with most runs
                // and delete the rest (and their associated data)
                
                UIEventEntry entryToKeep = entries.stream()
                    .max(Comparator.comparingInt(entry -> entry.getRunCount(state)))
                    .orElse(entries.get(0)); // On equal run counts the first entry is kept
                
                // Matching is by ID, not reference, so any entry sharing the kept entry's ID is
                // also kept.
                List<UIEventEntry> entriesToDelete = entries.stream()
                    .filter(entry -> !entry.getId().equals(entryToKeep.getId())) // Don't delete the one we're keeping
                    .collect(Collectors.toList()); // Collect all entries to delete
                
                // Collect all associated runs and penalties for entries to be deleted
                List<UIRunResult> runsToDelete = new ArrayList<>();
                List<UIPenalty> penaltiesToDelete = new ArrayList<>();
                
                // Runs are matched by entry ID across all run results, so a deleted entry with no
                // runs adds nothing here but is still deleted.
                for (UIEventEntry entryToDelete : entriesToDelete) {
                    // Find all runs associated with this entry
                    List<UIRunResult> associatedRuns = state.runResults.stream()
                        .filter(run -> entryToDelete.getId().equals(run.getEntryId()))
                        .collect(Collectors.toList());
                    
                    runsToDelete.addAll(associatedRuns);
                    
                    // Collect penalties from all associated runs
                    for (UIRunResult run : associatedRuns) {
                        // A run's penalties are added here and direct penalties may be added
                        // below; the list is never de-duplicated, so the same penalty can appear
                        // twice if both sources return it.
                        List<UIPenalty> runPenalties = run.getPenalties(state);
                        if (runPenalties != null) {
                            penaltiesToDelete.addAll(runPenalties);
                        }
                    }
                    
                    // Also collect direct penalties associated with this entry (not tied to runs)
                    List<UIPenalty> directPenalties = entryToDelete.getPenalties(state, true);
                    if (directPenalties != null) {
                        penaltiesToDelete.addAll(directPenalties);
                    }
                }
                
                // Groups come out in HashMap order, so their order is not stable between calls.
                duplicateGroups.add(new DuplicateGroup(entryToKeep, entriesToDelete, runsToDelete, penaltiesToDelete));
            }
        }
        
        return duplicateGroups;
    }
    
    /**
     * Applies the cleanup by actually deleting the duplicate entries, their associated runs, and penalties.
     * 
     * @param state The EventState to modify
     * @param duplicateGroups The groups of duplicates to clean up
     */
    public static void applyCleanup(EventState state, List<DuplicateGroup> duplicateGroups) {
        // Penalties go before runs and runs before entries, so nothing is deleted while something
        // that points at it still exists.
        for (DuplicateGroup group : duplicateGroups) {
            // First delete all associated penalties
            for (UIPenalty penaltyToDelete : group.penaltiesToDelete) {
                AppEvent.deletePenalty(state, penaltyToDelete, "Deleted by Clean Duplicate Entries tool.");
            }
            
            // Then delete all associated runs
            for (UIRunResult runToDelete : group.runsToDelete) {
                AppEvent.deleteRunResult(state, runToDelete, "Deleted by Clean Duplicate Entries tool.");
            }
            
            // Finally delete the entries
            for (UIEventEntry entryToDelete : group.entriesToDelete) {
                AppEvent.deleteEventEntry(state, entryToDelete, "Deleted by Clean Duplicate Entries tool.");
            }

            // Only the kept entry's runs are renumbered, and the changed ones sent; other entries
            // keep their numbers.
            RunTrimmer.renumberEntryRuns(state, group.entryToKeep.getId(), "Renumbered by Clean Duplicate Entries tool.");
        }
    }
    
    /**
     * Checks if any transfers of payment options are needed
     * 
     * @param group The duplicate group to check
     * @return true if there are payment options in the entries to delete that aren't in the entry to keep
     */
    public static boolean hasUntransferredPaymentOptions(DuplicateGroup group) {
        // Checks whether any payment option is held only by entries to delete; with no entries to
        // delete the answer is false.
        Set<Long> paymentOptionsToKeep = new HashSet<>(group.entryToKeep.getPaymentOptionIds());
        
        for (UIEventEntry entryToDelete : group.entriesToDelete) {
            // Returns on the first ID the kept entry lacks, so this reports only whether such an
            // ID exists, not how many.
            for (Long paymentOptionId : entryToDelete.getPaymentOptionIds()) {
                if (!paymentOptionsToKeep.contains(paymentOptionId)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Helper class to represent the key for grouping duplicate entries
     */
    private static class DuplicateKey {
        private final String driverName;
        private final String compClassIdStr;
        private final Integer vehicleNumber;

        public DuplicateKey(String driverName, ID compClassId, Integer vehicleNumber) {
            this.driverName = driverName;
            // Convert ID to String safely to avoid NullPointerException from UIComp/Cls ids
            this.compClassIdStr = safeIdToString(compClassId);
            this.vehicleNumber = vehicleNumber;
        }
        
        /**
         * Safely converts ID to string representation, handling nulls and potential exceptions
         */
        private static String safeIdToString(ID id) {
            if (id == null) {
                return null;
            }
            // A NullPointerException inside toString gives a null key part, so such entries group
            // with those whose class was not checked.
            try {
                return id.toString();
            } catch (NullPointerException e) {
                // If comp or class is null, return null as the key component
                return null;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DuplicateKey that = (DuplicateKey) obj;
            return Objects.equals(driverName, that.driverName) &&
                   Objects.equals(compClassIdStr, that.compClassIdStr) &&
                   Objects.equals(vehicleNumber, that.vehicleNumber);
        }

        @Override
        public int hashCode() {
            return Objects.hash(driverName, compClassIdStr, vehicleNumber);
        }
    }
}
