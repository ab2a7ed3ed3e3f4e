package com.dormerix.timer.fs;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Utility for collecting all related events for any UI item.
 * Provides specialized methods for each UI item type to discover
 * related events and item IDs.
 */
public class RelatedEventCollector {
    private final EventState eventState;
    private final LogReader logReader;

    public RelatedEventCollector(EventState eventState) {
        this.eventState = eventState;
        // The reader holds only a filename, so each collect call rereads the whole current log.
        this.logReader = LogReader.forEvent(eventState);
    }

    /**
     * Collects all events related to a given entry ID, including all related
     * run results and penalties.
     * This is a two-pass operation:
     * 1. First pass finds all direct entry events and run results
     * 2. Second pass finds penalties for all run results found
     *
     * @param entryId The entry ID to trace
     * @return Set of related events and associated IDs
     */
    public RelatedEventSet collectEntryEvents(ID entryId) {
        return collectEntryEventsInternal(entryId, false);
    }

    /**
     * Collects all events related to a given entry ID, excluding the main entry item.
     *
     * @param entryId The entry ID to trace
     * @return Set of related events and associated IDs (excluding main item)
     */
    public RelatedEventSet collectEntryEventsExcludingMain(ID entryId) {
        return collectEntryEventsInternal(entryId, true);
    }

    /**
     * Reads the log twice. The second pass needs the run result IDs the first pass found, and
     * penalty lines can come before their run result in the file.
     */
    private RelatedEventSet collectEntryEventsInternal(ID entryId, boolean excludeMain) {
        RelatedEventSet result = new RelatedEventSet();

        // First pass: Find all entry-related events and their related run results/penalties
        final boolean[] foundAnyData = new boolean[]{false};
        Set<ID> runResultIds = new HashSet<>();
        // Holds penalties already added through their entry, so the second pass does not add them
        // twice.
        Set<ID> foundPenaltyIds = new HashSet<>();  // Track penalties found in first pass

        // Find all entry events
        logReader.processEvents(event -> {
            if (event.type == null) {
                return;
            }

            // Set but never read.
            boolean matched = false;

            switch (event.type) {
                case AddEntry, EditEntry, DeleteEntry:
                    if (event.uiEventEntry != null && Objects.equals(event.uiEventEntry.getId(), entryId)) {
                        if (excludeMain) {
                            result.addEventExcludingMainItem(event, entryId, "Entry");
                        } else {
                            result.addEvent(event);
                        }
                        foundAnyData[0] = true;
                        matched = true;
                    }
                    break;

                case AddRunResult, EditRunResult, DeleteRunResult:
                    // Run results are matched by entryId, not by their own ID.
                    if (event.uiRunResult != null && Objects.equals(event.uiRunResult.getEntryId(), entryId)) {
                        if (excludeMain) {
                            result.addEventExcludingMainItem(event, entryId, "Entry");
                        } else {
                            result.addEvent(event);
                        }
                        runResultIds.add(event.uiRunResult.getId());
                        foundAnyData[0] = true;
                        matched = true;
                    }
                    break;

                case AddPenalty, EditPenalty, DeletePenalty:
                    if (event.uiPenalty != null && Objects.equals(event.uiPenalty.getEntryId(), entryId)) {
                        if (excludeMain) {
                            result.addEventExcludingMainItem(event, entryId, "Entry");
                        } else {
                            result.addEvent(event);
                        }
                        foundPenaltyIds.add(event.uiPenalty.getId());
                        foundAnyData[0] = true;
                        matched = true;
                    }
                    break;
            }
        });

        // Second pass: Find all penalty events that reference found run results
        Set<ID> firstPassPenaltyIds = new HashSet<>(foundPenaltyIds);
        logReader.processEvents(event -> {
            if (event.type == null) {
                return;
            }

            // Adds penalties tied to this entry only through a run result. One whose penalty ID
            // the first pass already added is skipped.
            if ((event.type == AppEvent.AppEventType.AddPenalty ||
                 event.type == AppEvent.AppEventType.EditPenalty ||
                 event.type == AppEvent.AppEventType.DeletePenalty) &&
                event.uiPenalty != null &&
                event.uiPenalty.getRunResultId() != null &&
                runResultIds.contains(event.uiPenalty.getRunResultId()) &&
                !firstPassPenaltyIds.contains(event.uiPenalty.getId())) {
                if (excludeMain) {
                    result.addEventExcludingMainItem(event, entryId, "Entry");
                } else {
                    result.addEvent(event);
                }
                foundPenaltyIds.add(event.uiPenalty.getId());
            }
        });

        return result;
    }

    /**
     * Collects all events related to a given run result ID, including all related
     * penalties.
     *
     * @param runResultId The run result ID to trace
     * @return Set of related events and associated IDs
     */
    public RelatedEventSet collectRunResultEvents(ID runResultId) {
        return collectRunResultEventsInternal(runResultId, false);
    }

    /**
     * Collects all events related to a given run result ID, excluding the main run result item.
     *
     * @param runResultId The run result ID to trace
     * @return Set of related events and associated IDs (excluding main item)
     */
    public RelatedEventSet collectRunResultEventsExcludingMain(ID runResultId) {
        return collectRunResultEventsInternal(runResultId, true);
    }

    private RelatedEventSet collectRunResultEventsInternal(ID runResultId, boolean excludeMain) {
        RelatedEventSet result = new RelatedEventSet();

        logReader.processEvents(event -> {
            if (event.type == null) {
                return;
            }

            switch (event.type) {
                case AddRunResult, EditRunResult, DeleteRunResult:
                    // Penalties are matched by their runResultId, not by entry, so penalties
                    // linked only to the entry are left out.
                    if (event.uiRunResult != null && Objects.equals(event.uiRunResult.getId(), runResultId)) {
                        if (excludeMain) {
                            result.addEventExcludingMainItem(event, runResultId, "Run Result");
                        } else {
                            result.addEvent(event);
                        }
                    }
                    break;

                case AddPenalty, EditPenalty, DeletePenalty:
                    if (event.uiPenalty != null && Objects.equals(event.uiPenalty.getRunResultId(), runResultId)) {
                        if (excludeMain) {
                            result.addEventExcludingMainItem(event, runResultId, "Run Result");
                        } else {
                            result.addEvent(event);
                        }
                    }
                    break;
            }
        });

        return result;
    }

    /**
     * Collects all events related to a given penalty ID.
     *
     * @param penaltyId The penalty ID to trace
     * @return Set of related events and associated IDs
     */
    public RelatedEventSet collectPenaltyEvents(ID penaltyId) {
        return collectPenaltyEventsInternal(penaltyId, false);
    }

    /**
     * Collects all events related to a given penalty ID, excluding the main penalty item.
     *
     * @param penaltyId The penalty ID to trace
     * @return Set of related events and associated IDs (excluding main item)
     */
    public RelatedEventSet collectPenaltyEventsExcludingMain(ID penaltyId) {
        return collectPenaltyEventsInternal(penaltyId, true);
    }

    private RelatedEventSet collectPenaltyEventsInternal(ID penaltyId, boolean excludeMain) {
        RelatedEventSet result = new RelatedEventSet();

        logReader.processEvents(event -> {
            if (event.type == null) {
                return;
            }

            if ((event.type == AppEvent.AppEventType.AddPenalty ||
                 event.type == AppEvent.AppEventType.EditPenalty ||
                 event.type == AppEvent.AppEventType.DeletePenalty) &&
                event.uiPenalty != null &&
                Objects.equals(event.uiPenalty.getId(), penaltyId)) {
                if (excludeMain) {
                    result.addEventExcludingMainItem(event, penaltyId, "Penalty");
                } else {
                    result.addEvent(event);
                }
            }
        });

        return result;
    }

    /**
     * Collects all events related to a given vehicle ID.
     *
     * @param vehicleId The vehicle ID to trace
     * @return Set of related events and associated IDs
     */
    public RelatedEventSet collectVehicleEvents(ID vehicleId) {
        RelatedEventSet result = new RelatedEventSet();

        logReader.processEvents(event -> {
            if (event.type == null) {
                return;
            }

            // DeleteVehicle is not matched, so vehicle deletions never appear here.
            if ((event.type == AppEvent.AppEventType.AddVehicle ||
                 event.type == AppEvent.AppEventType.EditVehicle) &&
                event.uiVehicle != null &&
                Objects.equals(event.uiVehicle.getId(), vehicleId)) {
                result.addEvent(event);
            }
        });

        return result;
    }

    /**
     * Collects the segment's own events for a given segment ID.
     *
     * @param segmentId The segment ID to trace
     * @return Set of related events and associated IDs
     */
    public RelatedEventSet collectSegmentEvents(ID segmentId) {
        RelatedEventSet result = new RelatedEventSet();

        logReader.processEvents(event -> {
            if (event.type == null) {
                return;
            }

            if ((event.type == AppEvent.AppEventType.AddSegment ||
                 event.type == AppEvent.AppEventType.EditSegment ||
                 event.type == AppEvent.AppEventType.DeleteSegment) &&
                event.uiEventSegment != null &&
                Objects.equals(event.uiEventSegment.getId(), segmentId)) {
                result.addEvent(event);
            }
        });

        return result;
    }

    /**
     * Collects all events related to a given class ID.
     *
     * @param classId The class ID to trace
     * @return Set of related events and associated IDs
     */
    public RelatedEventSet collectClassEvents(ID classId) {
        RelatedEventSet result = new RelatedEventSet();

        logReader.processEvents(event -> {
            if (event.type == null) {
                return;
            }

            if ((event.type == AppEvent.AppEventType.AddClass ||
                 event.type == AppEvent.AppEventType.EditClass ||
                 event.type == AppEvent.AppEventType.DeleteClass) &&
                event.uiCompClass != null &&
                Objects.equals(event.uiCompClass.getId(), classId)) {
                result.addEvent(event);
            }
        });

        return result;
    }

    /**
     * Returns a copy of the given event list in its existing order.
     *
     * @param events List of events
     * @return Copy of the list
     */
    public static List<AppEvent> sortEventsByTimestamp(List<AppEvent> events) {
        // Makes no sort; it only copies, keeping log order.
        return new ArrayList<>(events);
    }

    /**
     * Result set containing related events and their associated IDs.
     */
    public static class RelatedEventSet {
        private final List<AppEvent> allEvents = new ArrayList<>();
        private final Set<ID> entryIds = new HashSet<>();
        private final Set<ID> runResultIds = new HashSet<>();
        private final Set<ID> penaltyIds = new HashSet<>();
        private final Set<ID> vehicleIds = new HashSet<>();
        private final Set<ID> segmentIds = new HashSet<>();
        private final Set<ID> classIds = new HashSet<>();

        public List<AppEvent> getAllEvents() {
            // Returns the live list, not a copy; changes by the caller alter this set.
            return allEvents;
        }

        public Set<ID> getEntryIds() {
            return entryIds;
        }

        public Set<ID> getRunResultIds() {
            return runResultIds;
        }

        public Set<ID> getPenaltyIds() {
            return penaltyIds;
        }

        public Set<ID> getVehicleIds() {
            return vehicleIds;
        }

        public Set<ID> getSegmentIds() {
            return segmentIds;
        }

        public Set<ID> getClassIds() {
            return classIds;
        }

        /**
         * Counts distinct IDs across all kinds, not events; one entry edited three times counts 1.
         */
        public int getTotalItemCount() {
            return entryIds.size() + runResultIds.size() + penaltyIds.size() +
                   vehicleIds.size() + segmentIds.size() + classIds.size();
        }

        /**
         * Returns a human-readable summary of related items.
         *
         * @return Summary string (e.g., "2 entries, 1 run results, 1 vehicles")
         */
        public String getSummary() {
            List<String> parts = new ArrayList<>();
            if (!entryIds.isEmpty()) {
                parts.add(entryIds.size() + " entries");
            }
            if (!runResultIds.isEmpty()) {
                parts.add(runResultIds.size() + " run results");
            }
            if (!penaltyIds.isEmpty()) {
                parts.add(penaltyIds.size() + " penalties");
            }
            if (!vehicleIds.isEmpty()) {
                parts.add(vehicleIds.size() + " vehicles");
            }
            if (!segmentIds.isEmpty()) {
                parts.add(segmentIds.size() + " segments");
            }
            if (!classIds.isEmpty()) {
                parts.add(classIds.size() + " classes");
            }
            // Plural words are fixed, e.g. 1 run result shows as "1 run results".
            return parts.isEmpty() ? "no related items" : String.join(", ", parts);
        }

        private void addEvent(AppEvent event) {
            // The event is kept even if its type or payload is null, so allEvents can outnumber
            // the IDs.
            allEvents.add(event);

            // Collect IDs from the event
            if (event.type == null) {
                return;
            }
            switch (event.type) {
                case AddEntry, EditEntry, DeleteEntry:
                    if (event.uiEventEntry != null) {
                        entryIds.add(event.uiEventEntry.getId());
                    }
                    break;
                case AddRunResult, EditRunResult, DeleteRunResult:
                    if (event.uiRunResult != null) {
                        runResultIds.add(event.uiRunResult.getId());
                    }
                    break;
                case AddPenalty, EditPenalty, DeletePenalty:
                    if (event.uiPenalty != null) {
                        penaltyIds.add(event.uiPenalty.getId());
                    }
                    break;
                case AddVehicle, EditVehicle:
                    if (event.uiVehicle != null) {
                        vehicleIds.add(event.uiVehicle.getId());
                    }
                    break;
                case AddSegment, EditSegment, DeleteSegment:
                    if (event.uiEventSegment != null) {
                        segmentIds.add(event.uiEventSegment.getId());
                    }
                    break;
                case AddClass, EditClass, DeleteClass:
                    if (event.uiCompClass != null) {
                        classIds.add(event.uiCompClass.getId());
                    }
                    break;
            }
        }

        /**
         * Adds an event to the result set, but excludes the main item ID from the related items.
         * This is used by methods like collectEntryEventsExcludingMain() to avoid including
         * the main entry ID in entryIds when we only want related items.
         *
         * @param event The event to add
         * @param mainItemId The ID of the main item being queried (will be excluded from related items)
         * @param mainItemType The type of main item ("Entry", "Run Result", "Penalty", etc.)
         */
        public void addEventExcludingMainItem(AppEvent event, ID mainItemId, String mainItemType) {
            allEvents.add(event);

            // Collect IDs from the event, skipping the main item
            if (event.type == null) {
                return;
            }
            switch (event.type) {
                case AddEntry, EditEntry, DeleteEntry:
                    if (event.uiEventEntry != null) {
                        ID entryId = event.uiEventEntry.getId();
                        // Skip if this is the main entry item
                        if (!("Entry".equals(mainItemType) && entryId.equals(mainItemId))) {
                            entryIds.add(entryId);
                        }
                    }
                    break;
                case AddRunResult, EditRunResult, DeleteRunResult:
                    if (event.uiRunResult != null) {
                        ID runResultId = event.uiRunResult.getId();
                        // Skip if this is the main run result item
                        if (!("Run Result".equals(mainItemType) && runResultId.equals(mainItemId))) {
                            runResultIds.add(runResultId);
                        }
                    }
                    break;
                case AddPenalty, EditPenalty, DeletePenalty:
                    if (event.uiPenalty != null) {
                        ID penaltyId = event.uiPenalty.getId();
                        // Skip if this is the main penalty item
                        if (!("Penalty".equals(mainItemType) && penaltyId.equals(mainItemId))) {
                            penaltyIds.add(penaltyId);
                        }
                    }
                    break;
                case AddVehicle, EditVehicle:
                    if (event.uiVehicle != null) {
                        vehicleIds.add(event.uiVehicle.getId());
                    }
                    break;
                case AddSegment, EditSegment, DeleteSegment:
                    if (event.uiEventSegment != null) {
                        segmentIds.add(event.uiEventSegment.getId());
                    }
                    break;
                case AddClass, EditClass, DeleteClass:
                    if (event.uiCompClass != null) {
                        classIds.add(event.uiCompClass.getId());
                    }
                    break;
            }
        }
    }
}
