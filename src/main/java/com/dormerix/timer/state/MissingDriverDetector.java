package com.dormerix.timer.state;

import com.dormerix.timer.fs.DeletedItemScanner;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to detect missing drivers from entries that need to be fetched from the server,
 * i.e. drivers whose information is missing from the current EventState.
 */
public class MissingDriverDetector {

    private final EventState eventState;

    public MissingDriverDetector(EventState eventState) {
        this.eventState = eventState;
    }

    /**
     * Detects missing driver IDs from a list of AppEvents.
     * Looks through AddEntry events only.
     * 
     * @param events List of AppEvents to scan
     * @return Set of unique driver IDs that are not present in the current EventState
     */
    public Set<ID> detectMissingDrivers(List<AppEvent> events) {
        Set<ID> missingDriverIds = new HashSet<>();
        
        for (AppEvent event : events) {
            // Only AddEntry events are scanned here; other event types are ignored even if they
            // carry an entry.
            if (event.type == AppEvent.AppEventType.AddEntry && event.uiEventEntry != null) {
                ID driverId = event.uiEventEntry.getDriverId();
                if (driverId != null && !hasDriver(driverId)) {
                    missingDriverIds.add(driverId);
                }
            }
        }
        
        return missingDriverIds;
    }

    /**
     * Detects missing driver IDs from DeletedItems.
     * Looks at the related events and the delete event of each item
     * and scans for driver IDs that are NOT in the current EventState.
     * 
     * @param items List of DeletedItems to scan
     * @return Set of unique driver IDs that are not present in the current EventState
     */
    public Set<ID> detectMissingDriversFromDeletedItems(List<DeletedItemScanner.DeletedItem> items) {
        Set<ID> missingDriverIds = new HashSet<>();
        
        for (DeletedItemScanner.DeletedItem item : items) {
            // Scan all related events
            for (AppEvent event : item.getRelatedEvents().getAllEvents()) {
                if (event.uiEventEntry != null) {
                    ID driverId = event.uiEventEntry.getDriverId();
                    if (driverId != null && !hasDriver(driverId)) {
                        missingDriverIds.add(driverId);
                    }
                }
            }
            
            // Also check the delete event itself
            if (item.getDeleteEvent().uiEventEntry != null) {
                ID driverId = item.getDeleteEvent().uiEventEntry.getDriverId();
                if (driverId != null && !hasDriver(driverId)) {
                    missingDriverIds.add(driverId);
                }
            }
        }
        
        return missingDriverIds;
    }

    /**
     * Detects missing driver IDs from all UIEventEntries in the current EventState
     * that don't have a corresponding competitor in the competitors map.
     * 
     * @return Set of unique driver IDs that are not present in the current EventState
     */
    public Set<ID> detectAllMissingDrivers() {
        Set<ID> missingDriverIds = new HashSet<>();
        
        if (eventState.entries != null) {
            for (UIEventEntry entry : eventState.entries) {
                ID driverId = entry.getDriverId();
                if (driverId != null && !hasDriver(driverId)) {
                    missingDriverIds.add(driverId);
                }
            }
        }
        
        return missingDriverIds;
    }

    /**
     * Checks if a driver exists in the current EventState
     * 
     * @param driverId The driver ID to check
     * @return true if the driver is present, false otherwise
     */
    private boolean hasDriver(ID driverId) {
        // A null competitor map counts every driver as missing.
        if (eventState.competitorsById == null) return false;
        return eventState.competitorsById.containsKey(driverId);
    }

    /**
     * Creates a summary of missing driver information from a list of events
     * 
     * @param events List of AppEvents to analyze
     * @return MissingDriverInfo containing all missing driver IDs and counts
     */
    public MissingDriverInfo analyzeRecoveredEvents(List<AppEvent> events) {
        Set<ID> missingIds = detectMissingDrivers(events);
        return new MissingDriverInfo(missingIds);
    }

    /**
     * Creates a summary of missing driver information from all current entries
     * 
     * @return MissingDriverInfo containing all missing driver IDs and counts
     */
    public MissingDriverInfo analyzeAllEntries() {
        Set<ID> missingIds = detectAllMissingDrivers();
        return new MissingDriverInfo(missingIds);
    }

    /**
     * Container class for information about missing drivers
     */
    public static class MissingDriverInfo {
        private final Set<ID> missingDriverIds;
        private final int totalMissingCount;

        public MissingDriverInfo(Set<ID> missingDriverIds) {
            // The set is copied, so later changes to the caller's set do not change this summary.
            this.missingDriverIds = new HashSet<>(missingDriverIds);
            this.totalMissingCount = missingDriverIds.size();
        }

        public Set<ID> getMissingDriverIds() {
            return missingDriverIds;
        }

        public int getTotalMissingCount() {
            return totalMissingCount;
        }

        public String getSummary() {
            if (totalMissingCount == 0) {
                return "No missing drivers detected";
            } else if (totalMissingCount == 1) {
                return "1 missing driver will be fetched";
            } else {
                return totalMissingCount + " missing drivers will be fetched";
            }
        }

        public boolean hasMissingDrivers() {
            return totalMissingCount > 0;
        }
    }
}
