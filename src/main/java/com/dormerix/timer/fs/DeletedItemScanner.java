/*
 * Finds items whose deletion is still in effect by replaying the event log, and builds add and
 * edit events that would recreate them. scanForDeletedItems reads the log once through LogReader
 * and pairs delete and add events by id for each item kind. Each delete that no add has undone
 * becomes a DeletedItem, which carries a readable description and the related events gathered by
 * RelatedEventCollector. createRecoveryEvents turns a DeletedItem's related events into replay
 * events, converting entries, then run results, then penalties, then the rest. That order lets one
 * IDMapping, filled by earlier groups, remap parent ids in later ones. The reader and the
 * collector are built from the same EventState, whose eventId is written into every rebuilt create
 * schema.
 */
package com.dormerix.timer.fs;

import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no scan results between calls: each method call builds its own sets, maps and IDMapping,
 * so nothing from one call carries into the next.
 */
public class DeletedItemScanner {
    /**
     * Gives the event id written into rebuilt schemas and the state passed to toReadable when
     * building descriptions.
     */
    private final EventState eventState;
    private final LogReader logReader;
    private final RelatedEventCollector relatedEventCollector;

    public DeletedItemScanner(EventState eventState) {
        this.eventState = eventState;
        // The log reader and the related-event collector are both built from this same eventState,
        // so the scan and the related lookups start from one state.
        this.logReader = LogReader.forEvent(eventState);
        this.relatedEventCollector = new RelatedEventCollector(eventState);
    }

    /**
     * Reports an item only when the log holds a delete for its id and no add for that same id. For
     * entries, run results, penalties and classes, only an add read after the last delete counts. The
     * result is sorted newest first, and an empty log gives an empty list.
     */
    public List<DeletedItem> scanForDeletedItems() {
        // Filled by the five report loops below and sorted once at the end.
        List<DeletedItem> deletedItems = new ArrayList<>();

        // Ids seen in a delete event, one set per kind; a delete adds the id even when an add for
        // it was read earlier.
        Set<ID> deletedEntryIds = new HashSet<>();
        Set<ID> deletedRunResultIds = new HashSet<>();
        Set<ID> deletedPenaltyIds = new HashSet<>();
        Set<ID> deletedVehicleIds = new HashSet<>();
        Set<ID> deletedSegmentIds = new HashSet<>();
        Set<ID> deletedClassIds = new HashSet<>();

        // Ids whose deletion an add has undone; for segments, any id seen in an add at all.
        Set<ID> addedEntryIds = new HashSet<>();
        Set<ID> addedRunResultIds = new HashSet<>();
        Set<ID> addedPenaltyIds = new HashSet<>();
        Set<ID> addedVehicleIds = new HashSet<>();
        Set<ID> addedSegmentIds = new HashSet<>();
        Set<ID> addedClassIds = new HashSet<>();

        // Keeps the latest delete event per id, because put replaces an earlier one; that event
        // supplies the description, the created time and the related lookups.
        Map<ID, AppEvent> deleteEventsMap = new HashMap<>();
        Map<ID, AppEvent> deleteRunResultEventsMap = new HashMap<>();
        Map<ID, AppEvent> deletePenaltyEventsMap = new HashMap<>();
        Map<ID, AppEvent> deleteVehicleEventsMap = new HashMap<>();
        Map<ID, AppEvent> deleteSegmentEventsMap = new HashMap<>();
        Map<ID, AppEvent> deleteClassEventsMap = new HashMap<>();

        // A single pass over the log fills both the deleted and added sets. For segments,
        // add and delete events may appear in any order. For entries, run results, penalties and
        // classes, an add counts only after a delete of that id, and a later delete clears it.
        logReader.processEvents(event -> {
            switch (event.type) {
                // Worked case for one entry id A: Delete, Add, Delete leaves A deleted and not
                // added, so it is reported with the second delete. Add, Delete also reports it,
                // because that add came before any delete and was ignored. Delete, Add suppresses
                // it.
                case DeleteEntry:
                    // Events without the entry payload are skipped, so they never mark an id as
                    // deleted.
                    if (event.uiEventEntry != null) {
                        ID entryId = event.uiEventEntry.getId();
                        deletedEntryIds.add(entryId);
                        addedEntryIds.remove(entryId);
                        deleteEventsMap.put(entryId, event);
                    }
                    break;
                case AddEntry:
                    if (event.uiEventEntry != null && deletedEntryIds.contains(event.uiEventEntry.getId())) {
                        addedEntryIds.add(event.uiEventEntry.getId());
                    }
                    break;
                case DeleteRunResult:
                    if (event.uiRunResult != null) {
                        ID runResultId = event.uiRunResult.getId();
                        deletedRunResultIds.add(runResultId);
                        addedRunResultIds.remove(runResultId);
                        deleteRunResultEventsMap.put(runResultId, event);
                    }
                    break;
                case AddRunResult:
                    if (event.uiRunResult != null && deletedRunResultIds.contains(event.uiRunResult.getId())) {
                        addedRunResultIds.add(event.uiRunResult.getId());
                    }
                    break;
                case DeletePenalty:
                    if (event.uiPenalty != null) {
                        ID penaltyId = event.uiPenalty.getId();
                        deletedPenaltyIds.add(penaltyId);
                        addedPenaltyIds.remove(penaltyId);
                        deletePenaltyEventsMap.put(penaltyId, event);
                    }
                    break;
                case AddPenalty:
                    if (event.uiPenalty != null && deletedPenaltyIds.contains(event.uiPenalty.getId())) {
                        addedPenaltyIds.add(event.uiPenalty.getId());
                    }
                    break;
                // Unlike the other kinds, a segment delete does not remove the id from the added
                // set, so an AddSegment read before or after the delete keeps that segment out of
                // the report.
                case DeleteSegment:
                    if (event.uiEventSegment != null) {
                        ID segmentId = event.uiEventSegment.getId();
                        deletedSegmentIds.add(segmentId);
                        deleteSegmentEventsMap.put(segmentId, event);
                    }
                    break;
                case AddSegment:
                    if (event.uiEventSegment != null) {
                        addedSegmentIds.add(event.uiEventSegment.getId());
                    }
                    break;
                case DeleteClass:
                    if (event.uiCompClass != null) {
                        ID classId = event.uiCompClass.getId();
                        deletedClassIds.add(classId);
                        addedClassIds.remove(classId);
                        deleteClassEventsMap.put(classId, event);
                    }
                    break;
                case AddClass:
                    if (event.uiCompClass != null && deletedClassIds.contains(event.uiCompClass.getId())) {
                        addedClassIds.add(event.uiCompClass.getId());
                    }
                    break;
            }
        });

        // Any id that is in its added set is skipped. Each reported id has a
        // delete event in the map, because both are filled in the same branch.
        for (ID entryId : deletedEntryIds) {
            if (!addedEntryIds.contains(entryId)) {
                AppEvent deleteEvent = deleteEventsMap.get(entryId);
                String description = deleteEvent.toReadable(eventState);
                RelatedEventCollector.RelatedEventSet relatedEvents = 
                    relatedEventCollector.collectEntryEventsExcludingMain(entryId);
                // The itemType label also decides how DeletedItem reads its created time, so it
                // must match the strings tested in extractCreatedTime.
                deletedItems.add(new DeletedItem(deleteEvent, "Entry", description, relatedEvents));
            }
        }

        for (ID runResultId : deletedRunResultIds) {
            if (!addedRunResultIds.contains(runResultId)) {
                AppEvent deleteEvent = deleteRunResultEventsMap.get(runResultId);
                String description = deleteEvent.toReadable(eventState);
                RelatedEventCollector.RelatedEventSet relatedEvents = 
                    relatedEventCollector.collectRunResultEventsExcludingMain(runResultId);
                deletedItems.add(new DeletedItem(deleteEvent, "Run Result", description, relatedEvents));
            }
        }

        for (ID penaltyId : deletedPenaltyIds) {
            if (!addedPenaltyIds.contains(penaltyId)) {
                AppEvent deleteEvent = deletePenaltyEventsMap.get(penaltyId);
                String description = deleteEvent.toReadable(eventState);
                RelatedEventCollector.RelatedEventSet relatedEvents = 
                    relatedEventCollector.collectPenaltyEventsExcludingMain(penaltyId);
                deletedItems.add(new DeletedItem(deleteEvent, "Penalty", description, relatedEvents));
            }
        }

        // Segments and classes get no timestamp from extractCreatedTime, so their created time is
        // the moment the DeletedItem is built.
        for (ID segmentId : deletedSegmentIds) {
            if (!addedSegmentIds.contains(segmentId)) {
                AppEvent deleteEvent = deleteSegmentEventsMap.get(segmentId);
                String description = deleteEvent.toReadable(eventState);
                RelatedEventCollector.RelatedEventSet relatedEvents = 
                    relatedEventCollector.collectSegmentEvents(segmentId);
                deletedItems.add(new DeletedItem(deleteEvent, "Segment", description, relatedEvents));
            }
        }

        for (ID classId : deletedClassIds) {
            if (!addedClassIds.contains(classId)) {
                AppEvent deleteEvent = deleteClassEventsMap.get(classId);
                String description = deleteEvent.toReadable(eventState);
                RelatedEventCollector.RelatedEventSet relatedEvents = 
                    relatedEventCollector.collectClassEvents(classId);
                deletedItems.add(new DeletedItem(deleteEvent, "Class", description, relatedEvents));
            }
        }

        // Sorts newest first by createdAt; segment and class items take the current time, so they
        // normally sort ahead of items with logged timestamps.
        deletedItems.sort((a, b) -> b.getCreatedAt().compareTo(a.getCreatedAt()));

        return deletedItems;
    }

    /**
     * Builds replay events from the item's related events only; the delete event stored in the
     * item is not read here directly. The related events are sorted by timestamp, split into four
     * groups and converted group by group with one shared IDMapping. The result is entries, then
     * run results, then penalties, then everything else, each group in timestamp order. Events
     * that convert to null are left out.
     */
    public List<AppEvent> createRecoveryEvents(DeletedItem deletedItem) {
        List<AppEvent> recoveryEvents = new ArrayList<>();
        // A fresh mapping per call: ids created while recovering one item are never reused when
        // another item is recovered.
        IDMapping idMapping = new IDMapping();
        
        List<AppEvent> allRelatedEvents = RelatedEventCollector.sortEventsByTimestamp(
            deletedItem.getRelatedEvents().getAllEvents());
        
        List<AppEvent> entryEvents = new ArrayList<>();
        List<AppEvent> runResultEvents = new ArrayList<>();
        List<AppEvent> penaltyEvents = new ArrayList<>();
        List<AppEvent> otherEvents = new ArrayList<>();
        
        for (AppEvent event : allRelatedEvents) {
            // A null type would make the switch below and the one in convertToRecoveryEvent throw
            // NullPointerException, so such events are dropped before grouping.
            if (event.type == null) continue;
            
            switch (event.type) {
                case AddEntry:
                case EditEntry:
                case DeleteEntry:
                    entryEvents.add(event);
                    break;
                case AddRunResult:
                case EditRunResult:
                case DeleteRunResult:
                    runResultEvents.add(event);
                    break;
                case AddPenalty:
                case EditPenalty:
                case DeletePenalty:
                    penaltyEvents.add(event);
                    break;
                // Segment, class and all other types land here; a type with no case in
                // convertToRecoveryEvent makes it throw IllegalArgumentException, which propagates
                // out of this method.
                default:
                    otherEvents.add(event);
                    break;
            }
        }
        
        // Entries go first so their new ids are in idMapping before run results and penalties call
        // getNewEntryId; if another group ran first, its children would keep the logged entry ids.
        for (AppEvent event : entryEvents) {
            AppEvent recoveryEvent = convertToRecoveryEvent(event, idMapping);
            if (recoveryEvent != null) {
                recoveryEvents.add(recoveryEvent);
            }
        }
        
        for (AppEvent event : runResultEvents) {
            AppEvent recoveryEvent = convertToRecoveryEvent(event, idMapping);
            if (recoveryEvent != null) {
                recoveryEvents.add(recoveryEvent);
            }
        }
        
        // Penalties come after run results so getNewRunResultId can find run results recreated in
        // this batch.
        for (AppEvent event : penaltyEvents) {
            AppEvent recoveryEvent = convertToRecoveryEvent(event, idMapping);
            if (recoveryEvent != null) {
                recoveryEvents.add(recoveryEvent);
            }
        }
        
        for (AppEvent event : otherEvents) {
            AppEvent recoveryEvent = convertToRecoveryEvent(event, idMapping);
            if (recoveryEvent != null) {
                recoveryEvents.add(recoveryEvent);
            }
        }
        
        return recoveryEvents;
    }

    /**
     * Returns only the first replay event. That is the first converted entry event when there is
     * one, otherwise the first event from the next non-empty group. Throws IllegalStateException
     * when nothing converts, for example when the related events are only AddEntry, AddSegment and
     * AddClass events.
     */
    public AppEvent createRecoveryEvent(DeletedItem deletedItem) {
        List<AppEvent> recoveryEvents = createRecoveryEvents(deletedItem);
        
        if (recoveryEvents.isEmpty()) {
            throw new IllegalStateException("No recovery events generated for deleted item");
        }
        
        return recoveryEvents.get(0);
    }

    /**
     * Maps one logged event to its replay form. Deletes, and the add types for penalties and run
     * results, become adds under new local ids recorded in idMapping. AddEntry, AddSegment and
     * AddClass yield null. Edits keep their type and are pointed at mapped ids when their target
     * was recreated earlier in the batch. Any other type throws. Every non-null result carries a
     * note marking it as recovered.
     */
    private AppEvent convertToRecoveryEvent(AppEvent event, IDMapping idMapping) {
        AppEvent recoveryEvent = new AppEvent();
        
        switch (event.type) {
            case DeleteEntry:
                recoveryEvent.type = AppEvent.AppEventType.AddEntry;
                if (event.uiEventEntry != null) {
                    // The old-to-new pair is stored first so run results, penalties and entry
                    // edits converted later in the same batch follow the new entry.
                    ID newId = ID.createLocal();
                    idMapping.mapEntryId(event.uiEventEntry.getId(), newId);
                    // toCreate supplies the create fields, and eventId is set to the current
                    // event; when toCreate returns null, a schema holding only the eventId is used
                    // instead. Vehicle and class ids are copied from the logged entry without
                    // lookup in idMapping.
                    CreateEventEntrySchema schema = event.uiEventEntry.toCreate();
                    if (schema != null) {
                        schema.eventId(eventState.eventId);
                        recoveryEvent.uiEventEntry = new UIEventEntry(newId,
                            schema,
                            event.uiEventEntry.getVehicleId(),
                            event.uiEventEntry.getCompClassId());
                    } else {
                        recoveryEvent.uiEventEntry = new UIEventEntry(newId,
                            new CreateEventEntrySchema().eventId(eventState.eventId),
                            event.uiEventEntry.getVehicleId(),
                            event.uiEventEntry.getCompClassId());
                    }
                }
                // Type and note are set even when uiEventEntry is null, in which case the replay
                // event carries no entry.
                recoveryEvent.note = "Recovered from deletion";
                break;
            case AddEntry:
                // Null is dropped by createRecoveryEvents, so an entry is recreated only from its
                // DeleteEntry event.
                return null;
            case DeletePenalty:
                // DeletePenalty and AddPenalty convert the same way: both become a fresh
                // AddPenalty under a new local id.
                recoveryEvent.type = AppEvent.AppEventType.AddPenalty;
                if (event.uiPenalty != null) {
                    ID newId = ID.createLocal();
                    idMapping.mapPenaltyId(event.uiPenalty.getId(), newId);
                    // Parent ids keep their logged values unless that parent was recreated earlier
                    // in this batch. For example, a penalty on run result R keeps R unless a run
                    // result R was converted before it; in that case it takes that run result's
                    // new id.
                    ID newRunResultId = event.uiPenalty.getRunResultId();
                    ID mappedRunResultId = idMapping.getNewRunResultId(newRunResultId);
                    if (mappedRunResultId != null) {
                        newRunResultId = mappedRunResultId;
                    }
                    ID newEntryId = event.uiPenalty.getEntryId();
                    ID mappedEntryId = idMapping.getNewEntryId(newEntryId);
                    if (mappedEntryId != null) {
                        newEntryId = mappedEntryId;
                    }
                    CreatePenaltySchema schema = event.uiPenalty.toCreate();
                    if (schema != null) {
                        schema.eventId(eventState.eventId);
                        // The schema stores the raw id value, or null when the parent ID or its
                        // value is missing, while UIPenalty receives the ID objects themselves.
                        schema.runResultId(newRunResultId != null && newRunResultId.id != null ? newRunResultId.id : null);
                        schema.entryId(newEntryId != null && newEntryId.id != null ? newEntryId.id : null);
                        recoveryEvent.uiPenalty = new UIPenalty(newId, schema, newRunResultId, newEntryId);
                    } else {
                        // Without a schema, the logged penalty object itself is reused and its ids
                        // are set in place, so the logged event and the replay event share one
                        // object.
                        recoveryEvent.uiPenalty = event.uiPenalty;
                        recoveryEvent.uiPenalty.setId(newId);
                        recoveryEvent.uiPenalty.setRunResultId(newRunResultId);
                        recoveryEvent.uiPenalty.setEntryId(newEntryId);
                    }
                }
                recoveryEvent.note = "Recovered from deletion";
                break;
            case AddPenalty:
                // Handled like DeletePenalty, including the mapping; if the same old penalty id is
                // mapped twice in a batch, the later mapping replaces the earlier one, and that is
                // what EditPenalty then finds.
                recoveryEvent.type = AppEvent.AppEventType.AddPenalty;
                if (event.uiPenalty != null) {
                    ID newId = ID.createLocal();
                    idMapping.mapPenaltyId(event.uiPenalty.getId(), newId);
                    ID newRunResultId = event.uiPenalty.getRunResultId();
                    ID mappedRunResultId = idMapping.getNewRunResultId(newRunResultId);
                    if (mappedRunResultId != null) {
                        newRunResultId = mappedRunResultId;
                    }
                    ID newEntryId = event.uiPenalty.getEntryId();
                    ID mappedEntryId = idMapping.getNewEntryId(newEntryId);
                    if (mappedEntryId != null) {
                        newEntryId = mappedEntryId;
                    }
                    CreatePenaltySchema schema = event.uiPenalty.toCreate();
                    if (schema != null) {
                        schema.eventId(eventState.eventId);
                        schema.runResultId(newRunResultId != null && newRunResultId.id != null ? newRunResultId.id : null);
                        schema.entryId(newEntryId != null && newEntryId.id != null ? newEntryId.id : null);
                        recoveryEvent.uiPenalty = new UIPenalty(newId, schema, newRunResultId, newEntryId);
                    } else {
                        recoveryEvent.uiPenalty = event.uiPenalty;
                        recoveryEvent.uiPenalty.setId(newId);
                        recoveryEvent.uiPenalty.setRunResultId(newRunResultId);
                        recoveryEvent.uiPenalty.setEntryId(newEntryId);
                    }
                }
                recoveryEvent.note = "Recovered from deletion";
                break;
            case DeleteRunResult:
                // DeleteRunResult and AddRunResult both become an AddRunResult under a new local
                // id, with the entry id remapped when that entry was recreated earlier in the
                // batch.
                recoveryEvent.type = AppEvent.AppEventType.AddRunResult;
                if (event.uiRunResult != null) {
                    ID newId = ID.createLocal();
                    idMapping.mapRunResultId(event.uiRunResult.getId(), newId);
                    ID newEntryId = event.uiRunResult.getEntryId();
                    ID mappedEntryId = idMapping.getNewEntryId(newEntryId);
                    if (mappedEntryId != null) {
                        newEntryId = mappedEntryId;
                    }
                    CreateRunResultSchema schema = event.uiRunResult.toCreate();
                    if (schema != null) {
                        schema.eventId(eventState.eventId);
                        // Precondition: the run result must carry an entry id, because
                        // newEntryId.id is read without a null check on newEntryId.
                        schema.entryId(newEntryId.id != null ? newEntryId.id : null);
                        // UIRunResult takes the entry id first and its own new id last, unlike
                        // UIPenalty, whose own id comes first.
                        recoveryEvent.uiRunResult = new UIRunResult(newEntryId, schema, newId);
                    } else {
                        // When toCreate returns null, the logged run result object is reused and
                        // its ids are changed in place.
                        recoveryEvent.uiRunResult = event.uiRunResult;
                        recoveryEvent.uiRunResult.setId(newId);
                        recoveryEvent.uiRunResult.setEntryId(newEntryId);
                    }
                }
                recoveryEvent.note = "Recovered from deletion";
                break;
            case AddRunResult:
                recoveryEvent.type = AppEvent.AppEventType.AddRunResult;
                if (event.uiRunResult != null) {
                    ID newId = ID.createLocal();
                    idMapping.mapRunResultId(event.uiRunResult.getId(), newId);
                    ID newEntryId = event.uiRunResult.getEntryId();
                    ID mappedEntryId = idMapping.getNewEntryId(newEntryId);
                    if (mappedEntryId != null) {
                        newEntryId = mappedEntryId;
                    }
                    CreateRunResultSchema schema = event.uiRunResult.toCreate();
                    if (schema != null) {
                        schema.eventId(eventState.eventId);
                        schema.entryId(newEntryId.id != null ? newEntryId.id : null);
                        recoveryEvent.uiRunResult = new UIRunResult(newEntryId, schema, newId);
                    } else {
                        recoveryEvent.uiRunResult = event.uiRunResult;
                        recoveryEvent.uiRunResult.setId(newId);
                        recoveryEvent.uiRunResult.setEntryId(newEntryId);
                    }
                }
                recoveryEvent.note = "Recovered from deletion";
                break;
            case DeleteSegment:
                // A new local id is generated and recorded for the old segment id, while the
                // replay event carries the logged segment object as it was.
                recoveryEvent.type = AppEvent.AppEventType.AddSegment;
                if (event.uiEventSegment != null) {
                    ID newId = ID.createLocal();
                    idMapping.mapSegmentId(event.uiEventSegment.getId(), newId);
                    recoveryEvent.uiEventSegment = event.uiEventSegment;
                }
                recoveryEvent.note = "Recovered from deletion";
                break;
            case AddSegment:
                // Null is dropped by the caller, so segments are recreated only from DeleteSegment
                // events.
                return null;
            case DeleteClass:
                // Same pattern as segments: the class id gets a recorded new local id, and the
                // logged class object is carried over.
                recoveryEvent.type = AppEvent.AppEventType.AddClass;
                if (event.uiCompClass != null) {
                    ID newId = ID.createLocal();
                    idMapping.mapClassId(event.uiCompClass.getId(), newId);
                    recoveryEvent.uiCompClass = event.uiCompClass;
                }
                recoveryEvent.note = "Recovered from deletion";
                break;
            case AddClass:
                return null;
            case EditEntry:
                // EditEntry keeps its type. When the entry was recreated earlier in this batch,
                // the edit is rebuilt against the new id; otherwise the logged entry object is
                // passed through unchanged.
                recoveryEvent.type = event.type;
                if (event.uiEventEntry != null) {
                    ID newEntryId = idMapping.getNewEntryId(event.uiEventEntry.getId());
                    if (newEntryId != null) {
                        CreateEventEntrySchema schema = event.uiEventEntry.toCreate();
                        if (schema != null) {
                            schema.eventId(eventState.eventId);
                            recoveryEvent.uiEventEntry = new UIEventEntry(newEntryId,
                                schema,
                                event.uiEventEntry.getVehicleId(),
                                event.uiEventEntry.getCompClassId());
                        } else {
                            recoveryEvent.uiEventEntry = new UIEventEntry(newEntryId,
                                new CreateEventEntrySchema().eventId(eventState.eventId),
                                event.uiEventEntry.getVehicleId(),
                                event.uiEventEntry.getCompClassId());
                        }
                    } else {
                        recoveryEvent.uiEventEntry = event.uiEventEntry;
                    }
                }
                // The edit note is a fixed prefix followed by the logged note, or by an empty
                // string when none was logged.
                recoveryEvent.note = "Recovered edit: " + (event.note != null ? event.note : "");
                break;
            case EditPenalty:
                // EditPenalty is rebuilt under the new penalty id only when that penalty was
                // recreated in this batch. Otherwise the logged penalty is reused, and only the
                // parent ids that were remapped are overwritten on it in place.
                recoveryEvent.type = event.type;
                if (event.uiPenalty != null) {
                    ID newPenaltyId = idMapping.getNewPenaltyId(event.uiPenalty.getId());
                    // Parent lookups run before the branch because both branches need them,
                    // including mappedRunResultId and mappedEntryId to decide which ids to
                    // overwrite.
                    ID newRunResultId = event.uiPenalty.getRunResultId();
                    ID mappedRunResultId = idMapping.getNewRunResultId(newRunResultId);
                    if (mappedRunResultId != null) {
                        newRunResultId = mappedRunResultId;
                    }
                    ID newEntryId = event.uiPenalty.getEntryId();
                    ID mappedEntryId = idMapping.getNewEntryId(newEntryId);
                    if (mappedEntryId != null) {
                        newEntryId = mappedEntryId;
                    }
                    if (newPenaltyId != null) {
                        CreatePenaltySchema schema = event.uiPenalty.toCreate();
                        if (schema != null) {
                            schema.eventId(eventState.eventId);
                            schema.runResultId(newRunResultId != null && newRunResultId.id != null ? newRunResultId.id : null);
                            schema.entryId(newEntryId != null && newEntryId.id != null ? newEntryId.id : null);
                            recoveryEvent.uiPenalty = new UIPenalty(newPenaltyId, schema, newRunResultId, newEntryId);
                        } else {
                            recoveryEvent.uiPenalty = event.uiPenalty;
                            recoveryEvent.uiPenalty.setId(newPenaltyId);
                            recoveryEvent.uiPenalty.setRunResultId(newRunResultId);
                            recoveryEvent.uiPenalty.setEntryId(newEntryId);
                        }
                    } else {
                        recoveryEvent.uiPenalty = event.uiPenalty;
                        if (mappedRunResultId != null) {
                            recoveryEvent.uiPenalty.setRunResultId(newRunResultId);
                        }
                        if (mappedEntryId != null) {
                            recoveryEvent.uiPenalty.setEntryId(newEntryId);
                        }
                    }
                }
                recoveryEvent.note = "Recovered edit: " + (event.note != null ? event.note : "");
                break;
            case EditRunResult:
                // Same rule as EditPenalty: rebuilt under the new run result id when one was
                // mapped, otherwise the logged object is reused and only a remapped entry id is
                // written into it.
                recoveryEvent.type = event.type;
                if (event.uiRunResult != null) {
                    ID newRunResultId = idMapping.getNewRunResultId(event.uiRunResult.getId());
                    ID newEntryId = event.uiRunResult.getEntryId();
                    ID mappedEntryId = idMapping.getNewEntryId(newEntryId);
                    if (mappedEntryId != null) {
                        newEntryId = mappedEntryId;
                    }
                    if (newRunResultId != null) {
                        CreateRunResultSchema schema = event.uiRunResult.toCreate();
                        if (schema != null) {
                            schema.eventId(eventState.eventId);
                            // As in the add branches, newEntryId must be non-null here because its
                            // id field is read directly.
                            schema.entryId(newEntryId.id != null ? newEntryId.id : null);
                            recoveryEvent.uiRunResult = new UIRunResult(newEntryId, schema, newRunResultId);
                        } else {
                            recoveryEvent.uiRunResult = event.uiRunResult;
                            recoveryEvent.uiRunResult.setId(newRunResultId);
                            recoveryEvent.uiRunResult.setEntryId(newEntryId);
                        }
                    } else {
                        recoveryEvent.uiRunResult = event.uiRunResult;
                        if (mappedEntryId != null) {
                            recoveryEvent.uiRunResult.setEntryId(newEntryId);
                        }
                    }
                }
                recoveryEvent.note = "Recovered edit: " + (event.note != null ? event.note : "");
                break;
            case EditSegment:
            case EditClass:
                // Segment and class edits copy both payload fields whatever the type, and look up
                // no ids in idMapping.
                recoveryEvent.type = event.type;
                recoveryEvent.uiEventSegment = event.uiEventSegment;
                recoveryEvent.uiCompClass = event.uiCompClass;
                recoveryEvent.note = "Recovered edit: " + (event.note != null ? event.note : "");
                break;
            default:
                throw new IllegalArgumentException("Cannot create recovery event for type: " + event.type);
        }
        
        return recoveryEvent;
    }

    /**
     * Per-batch table from logged ids to newly created local ids, with one map per kind. A lookup
     * returns null for an id not recreated in this batch, and callers then keep the old id.
     * Mapping the same old id again replaces the earlier value. Keys are matched through ID's
     * equals and hashCode.
     */
    public static class IDMapping {
        private final Map<ID, ID> entryIdMap = new HashMap<>();
        private final Map<ID, ID> runResultIdMap = new HashMap<>();
        private final Map<ID, ID> penaltyIdMap = new HashMap<>();
        private final Map<ID, ID> vehicleIdMap = new HashMap<>();
        private final Map<ID, ID> segmentIdMap = new HashMap<>();
        private final Map<ID, ID> classIdMap = new HashMap<>();
        
        public ID getNewEntryId(ID oldId) {
            return entryIdMap.get(oldId);
        }
        
        public ID getNewRunResultId(ID oldId) {
            return runResultIdMap.get(oldId);
        }
        
        public ID getNewPenaltyId(ID oldId) {
            return penaltyIdMap.get(oldId);
        }
        
        public ID getNewVehicleId(ID oldId) {
            return vehicleIdMap.get(oldId);
        }
        
        public ID getNewSegmentId(ID oldId) {
            return segmentIdMap.get(oldId);
        }
        
        public ID getNewClassId(ID oldId) {
            return classIdMap.get(oldId);
        }
        
        public void mapEntryId(ID oldId, ID newId) {
            entryIdMap.put(oldId, newId);
        }
        
        public void mapRunResultId(ID oldId, ID newId) {
            runResultIdMap.put(oldId, newId);
        }
        
        public void mapPenaltyId(ID oldId, ID newId) {
            penaltyIdMap.put(oldId, newId);
        }
        
        public void mapVehicleId(ID oldId, ID newId) {
            vehicleIdMap.put(oldId, newId);
        }
        
        public void mapSegmentId(ID oldId, ID newId) {
            segmentIdMap.put(oldId, newId);
        }
        
        public void mapClassId(ID oldId, ID newId) {
            classIdMap.put(oldId, newId);
        }
    }

    /**
     * One reported deletion: the kept delete event, a kind label, its description, the related
     * events and a created time fixed at construction.
     */
    public static class DeletedItem {
        private final AppEvent deleteEvent;
        private final LocalDateTime createdAt;
        private final String itemType;
        private final String description;
        private final RelatedEventCollector.RelatedEventSet relatedEvents;

        public DeletedItem(AppEvent deleteEvent, String itemType, String description, 
                          RelatedEventCollector.RelatedEventSet relatedEvents) {
            this.deleteEvent = deleteEvent;
            // Computed once here, so a fallback to the current time is frozen at construction and
            // does not change on later reads.
            this.createdAt = extractCreatedTime(deleteEvent, itemType);
            this.itemType = itemType;
            this.description = description;
            this.relatedEvents = relatedEvents;
        }

        public DeletedItem(AppEvent deleteEvent, String itemType, String description) {
            // The three-argument form attaches a newly built RelatedEventSet in place of collected
            // related events.
            this(deleteEvent, itemType, description, new RelatedEventCollector.RelatedEventSet());
        }

        /**
         * Reads the item's own timestamp string for entries, run results and penalties, removing
         * every Z so LocalDateTime.parse accepts an ISO timestamp written with a Z suffix. Any
         * other offset suffix, a missing value, an unknown itemType or a parse error falls back to
         * the current time, because the catch takes every exception.
         */
        private LocalDateTime extractCreatedTime(AppEvent event, String itemType) {
            try {
                switch (itemType) {
                    case "Entry":
                        if (event.uiEventEntry != null && event.uiEventEntry.getRegisteredAt() != null) {
                            String timestamp = event.uiEventEntry.getRegisteredAt().replace("Z", "");
                            return LocalDateTime.parse(timestamp);
                        }
                        break;
                    case "Run Result":
                        if (event.uiRunResult != null && event.uiRunResult.getWhen() != null) {
                            String timestamp = event.uiRunResult.getWhen().replace("Z", "");
                            return LocalDateTime.parse(timestamp);
                        }
                        break;
                    case "Penalty":
                        if (event.uiPenalty != null && event.uiPenalty.getWhen() != null) {
                            String timestamp = event.uiPenalty.getWhen().replace("Z", "");
                            return LocalDateTime.parse(timestamp);
                        }
                        break;
                }
            } catch (Exception e) {
                // Fall through to default
            }
            return LocalDateTime.now();
        }

        /**
         * Returns the unparsed timestamp for the same three kinds, or null for segments, classes
         * or a missing value, so getFormattedCreatedTime can format the server string itself.
         */
        private String getOriginalTimestampString(AppEvent event, String itemType) {
            switch (itemType) {
                case "Entry":
                    if (event.uiEventEntry != null && event.uiEventEntry.getRegisteredAt() != null) {
                        return event.uiEventEntry.getRegisteredAt();
                    }
                    break;
                case "Run Result":
                    if (event.uiRunResult != null && event.uiRunResult.getWhen() != null) {
                        return event.uiRunResult.getWhen();
                    }
                    break;
                case "Penalty":
                    if (event.uiPenalty != null && event.uiPenalty.getWhen() != null) {
                        return event.uiPenalty.getWhen();
                    }
                    break;
            }
            return null;
        }

        public AppEvent getDeleteEvent() { return deleteEvent; }
        public LocalDateTime getCreatedAt() { return createdAt; }
        public String getItemType() { return itemType; }
        public String getDescription() { return description; }
        public RelatedEventCollector.RelatedEventSet getRelatedEvents() { return relatedEvents; }

        /**
         * Prefers the logged server timestamp converted by Dates.serverToLocalFormat; only without
         * one does it format createdAt, which for segments and classes is the construction time.
         */
        public String getFormattedCreatedTime() {
            String originalTimestamp = getOriginalTimestampString(deleteEvent, itemType);
            if (originalTimestamp != null) {
                return Dates.serverToLocalFormat(originalTimestamp);
            }
            return createdAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }

        /**
         * Only these five id sets are counted; when all are empty the result is an empty string
         * instead of the summary text, so no prefix is shown.
         */
        public String getRelatedItemsSummary() {
            int totalRelated = relatedEvents.getRunResultIds().size() + 
                              relatedEvents.getPenaltyIds().size() + 
                              relatedEvents.getVehicleIds().size() + 
                              relatedEvents.getSegmentIds().size() + 
                              relatedEvents.getClassIds().size();
            if (totalRelated == 0) {
                return "";
            }
            return "+ " + relatedEvents.getSummary();
        }
    }
}
