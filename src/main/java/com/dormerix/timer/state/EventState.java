/*
 * Holds the locally cached data of one event (competitors, vehicles, entries, run results,
 * penalties, classes, registrations and payments) and keeps local changes on top of incoming data.
 * A local change enters through addDataEvent. That method queues the AppEvent in
 * unsavedDataEvents, logs it, applies it through applyLocalEvent, publishes it on the global event
 * bus and saves. updateState later replaces the lists with incoming data and replays that queue,
 * and setEventSaved drops an event from it. Lookup maps are rebuilt by setDefaults after each load
 * or copy, beside a static active instance, undo stacks, recent timing history and a lazily opened
 * raw time log.
 */
package com.dormerix.timer.state;

import com.dormerix.model.CompClassSchema;
import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.auto_timing.HistoricalTimingEvent;
import com.dormerix.timer.auto_timing.RawTimeEventRecord;
import com.dormerix.timer.auto_timing.TimingEvent;
import com.dormerix.timer.fs.LogWriter;
import com.dormerix.timer.fs.Persist;
import com.dormerix.timer.fs.RawTimeEventLog;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIPaymentLink;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.jetbrains.annotations.Nullable;

/**
 * Callers read and change the public list fields directly. The Delete cases of applyLocalEvent
 * replace a list rather than edit it, so code still holding the old list object keeps seeing the
 * removed item.
 */
public class EventState {

    /**
     * Shared across the app and null until setActiveInstance is first called.
     */
    private static EventState activeInstance;

    public static EventState getActiveInstance() {
        return activeInstance;
    }

    /**
     * Replacing the active instance closes the previous instance's raw time log, including when
     * the new value is null. Setting the same instance again leaves its log open.
     */
    public static void setActiveInstance(EventState activeInstance) {
        EventState existing = EventState.activeInstance;
        if (existing != null && existing != activeInstance) existing.closeRawTimeEventLog();
        EventState.activeInstance = activeInstance;
    }

    /**
     * One persistence helper serves all events, and each event is stored under its event id as key
     * (see getFileEndName).
     */
    private static final Persist<EventState> persist = new Persist<>(
            "dormerix-event",
            EventState.class
    );

    /**
     * Only save() sets this, not saveIfChanged. saveIfNotSavedAfter reads it to skip a delayed
     * save when a full save happened within the delay.
     */
    private Long lastSaveTime;
    /**
     * The latest upload request, replaced only while holding uploadLock in upload().
     */
    private transient AppStateUploadRequest uploadRequest = null;
    private final transient Object uploadLock = new Object();

    // This is the list of data events (changes) that were made locally and may not have been uploaded.
    // It is important that these are applied in the order that they are added to the list.
    private final List<AppEvent> unsavedDataEvents = new ArrayList<>(0);
    /**
     * Undo stacks: callbacks are pushed on and popped from the end, so the newest action is undone
     * first.
     */
    private final transient LinkedList<EmptyCallback> registrationUndoCallbacks = new LinkedList<>();
    private final transient LinkedList<EmptyCallback> timingUndoCallbacks = new LinkedList<>();
    /**
     * Entry last chosen for each vehicle number. Nothing in this class fills or clears it.
     */
    public final transient Map<Integer, UIEventEntry> lastSelectedByNumber = new HashMap<>();
    /**
     * Capped at MAX_RECENT_EVENTS items by the add methods, and null until setDefaults runs.
     */
    private LinkedList<String> recentTimingMessages;
    private LinkedList<HistoricalTimingEvent> recentTimingEvents;

    /**
     * Any error thrown while loading gives a fresh default state. A null returned by loadFromDisk
     * is passed through unchanged, so callers must still handle null.
     */
    @Nullable
    public static EventState loadEventState(long eventId) {
        EventState data;
        try {
            data = loadFromDisk(eventId);
        } catch (Throwable e) {
            Logger.log("AppState", "Could not load data - loading defaults.", e);
            data = new EventState(eventId);
        }
        return data;
    }

    public static boolean exists(long eventId) {
        return persist.exists(String.valueOf(eventId));
    }

    public void reset() {
    }

    /**
     * Leaves every list null, so setDefaults must run before use, as loadFromDisk does.
     */
    public EventState() {
    }

    /**
     * Builds an empty state for eventId. Because event is still null, compClasses starts empty
     * instead of being filled from a schema.
     */
    public EventState(long eventId) {
        this.eventId = eventId;
        setDefaults();
    }

    /**
     * Returns null when persist.load gives null. Otherwise it fills missing lists and rebuilds the
     * lookup maps before returning.
     */
    public static EventState loadFromDisk(long eventId) {
        EventState data = persist.load(String.valueOf(eventId));
        if (data != null) data.setDefaults();
        return data;
    }

    // setting defaults after loading
    public void setDefaults() {
        if (competitors == null) competitors = new ArrayList<>();

        // The map is filled from competitors only when it is empty, so an already populated map is
        // kept as is. copyFrom empties it first to force a rebuild.
        if (competitorsById == null) competitorsById = new HashMap<>();
        if (competitorsById.isEmpty()) {
            for (UICompetitor c : competitors) {
                competitorsById.put(c.getId(), c);
            }
        }

        if (competitorVehicles == null) competitorVehicles = new ArrayList<>(0);
        if (vehiclesByCompetitor == null) vehiclesByCompetitor = new HashMap<>();
        if (globalVehicles == null) globalVehicles = new ArrayList<>(0);
        // Rebuilt from competitorVehicles only when empty. addVehicle files each vehicle under its
        // competitor id, or into globalVehicles when it has none.
        if (vehiclesByCompetitor.isEmpty()) {
            for (UIVehicle v : competitorVehicles) {
                addVehicle(v);
            }
        }

        if (segments == null) segments = new ArrayList<>(0);
        if (runResults == null) runResults = new ArrayList<>(0);
        if (entries == null) entries = new ArrayList<>(0);
        if (penalties == null) penalties = new ArrayList<>(0);
        // Classes come from the event type schema only when no list exists yet. An existing list,
        // even an empty one, is kept.
        if (compClasses == null) {
            // create empty list
            compClasses = new ArrayList<>();
            // fill in from schema
            if (event != null) {
                for (CompClassSchema schema : event.getType().getClasses()) {
                    compClasses.add(new UICompClass(schema));
                }
            }
        }
        if (audioRecordings == null) audioRecordings = new ArrayList<>(0);
        if (deferredPayments == null) deferredPayments = new ArrayList<>(0);
        if (payments == null) payments = new ArrayList<>(0);
        if (paymentLinks == null) paymentLinks = new ArrayList<>(0);
        if (registrations == null) registrations = new ArrayList<>(0);
        // Unlike the maps above, both registration indexes are rebuilt on every call. When two
        // registrations share a registrant id, the later one in list order wins and a warning is
        // logged.
        registrationByOwningDriverId = new HashMap<>(registrations.size());
        for (UIRegistration r : registrations) {
            ID did = r.getRegistrantId();
            if (did != null) {
                UIRegistration prev = registrationByOwningDriverId.put(did, r);
                if (prev != null) {
                    Logger.log("EventState", String.format("WARNING: Duplicate reg for: %s (%s)", did, r.getId()));
                }
            }
        }
        // An entry id listed by several registrations maps to the last of them, with no warning.
        registrationByEntryId = new HashMap<>();
        for (UIRegistration r : registrations) {
            for (ID eid : r.getEntryIds()) {
                registrationByEntryId.put(eid, r);
            }
        }
        // Maps each payment option id to its description, for getEntryAdditionalItems and logging.
        // The map is empty when the event or its payment options are null.
        paymentOptionDescriptionById = new HashMap<>();
        if (event != null && event.getPaymentOptions() != null) {
            for (EventPaymentOptionSchema po : event.getPaymentOptions()) {
                paymentOptionDescriptionById.put(po.getId(), po.getDescription());
            }
        }
        Logger.log("EventState", "paymentOptionDescriptionById=" + paymentOptionDescriptionById);
        if (recentTimingMessages == null) recentTimingMessages = new LinkedList<>();
        if (recentTimingEvents == null) recentTimingEvents = new LinkedList<>();
    }

    private transient Map<Long, String> paymentOptionDescriptionById;

    /**
     * A null id, or a map not yet built, gives null instead of throwing.
     */
    public String getPaymentOptionDescription(Long paymentOptionId) {
        if (paymentOptionDescriptionById == null || paymentOptionId == null) return null;
        return paymentOptionDescriptionById.get(paymentOptionId);
    }

    /**
     * Appends to the competitor's existing group or creates a one-item group. Nothing is
     * de-duplicated here; the AddVehicle case checks with getVehicle before calling this.
     */
    public void addVehicle(UIVehicle vehicle) {
        ID cid = vehicle.getCompetitorId();
        if (cid != null) {
            List<UIVehicle> cv = vehiclesByCompetitor.get(cid);
            if (cv == null) {
                cv = new ArrayList<>();
                cv.add(vehicle);
                vehiclesByCompetitor.put(cid, cv);
            } else {
                cv.add(vehicle);
            }
        } else {
            globalVehicles.add(vehicle);
        }
    }

    // persistence
    // saving and restoring is handled by the separate Persist class
    public void save() {
        // Passes false where saveIfChanged passes true, then records the time that
        // saveIfNotSavedAfter compares against.
        persist.save(this, getFileEndName(), false);
        lastSaveTime = System.currentTimeMillis();
    }

    public void saveIfChanged() {
        persist.save(this, getFileEndName(), true);
    }

    /**
     * Schedules one check on a daemon Timer thread after maxDelayMS, and each call creates its own
     * Timer. If no full save fell inside that window, saveIfChanged runs on the JavaFX thread
     * through Platform.runLater. Example: with maxDelayMS 1000 and a save 400 ms before the check,
     * 400 is not above 1000, so nothing is saved.
     */
    public void saveIfNotSavedAfter(long maxDelayMS) {
        Timer t = new Timer(true);
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (lastSaveTime == null || System.currentTimeMillis() - lastSaveTime > maxDelayMS) {
                    Platform.runLater(EventState.this::saveIfChanged);
                }
            }
        }, maxDelayMS);
    }

    public String getJSON() {
        return persist.getJSON(this);
    }

    // NB: Ensure any new list is initialized in setDefaults
    public Long lastTailedId;

    /**
     * Counts addDataEvent calls on this instance. It starts at 0 and nothing here resets it.
     */
    public transient int changeCounter = 0;

    // Event data
    public UIEvent event;
    /**
     * Used as the persistence key, in the log file name and for the raw time log.
     */
    public long eventId;
    private List<UICompetitor> competitors; // called driver internally
    /**
     * Rebuilt from competitors by setDefaults and updateState. The AddCompetitor case keeps it in
     * step with the list.
     */
    public transient Map<ID, UICompetitor> competitorsById;
    public List<UIVehicle> globalVehicles; // Global cars that are not associated with a driver or owner.
    public transient Map<ID, List<UIVehicle>> vehiclesByCompetitor; // Cars associated with owners or drivers.
    private List<UIVehicle> competitorVehicles; // Cars associated with drivers or owners

    public List<UIRunResult> runResults; // how fast did they go - per segment
    public List<UIEventEntry> entries;
    public List<UIPenalty> penalties;
    public List<UIEventSegment> segments;
    public List<UICompClass> compClasses;
    public List<UIAudioRecording> audioRecordings; // pronunciation of the name or assigned num for reading aloud
    public List<UIDeferredPayment> deferredPayments; // customer-authorized future payments pending admin execution
    public List<UIPayment> payments; // ad-hoc immediate payments collected outside the registration flow
    public List<UIPaymentLink> paymentLinks = new ArrayList<>(0);
    public List<UIRegistration> registrations; // separates payment/registration details from competition-structure data (entries)

    public Map<String, List<Long>> membershipFilters; // Map of vehicle_id => membership_ids
    /**
     * Initialised here so lookups work before setDefaults, which replaces both maps. The
     * registration cases of applyLocalEvent keep them in step with registrations.
     */
    private transient Map<ID, UIRegistration> registrationByOwningDriverId = new HashMap<>(0);
    private transient Map<ID, UIRegistration> registrationByEntryId = new HashMap<>(0);

    /**
     * Opens the per-event LogWriter on first use. Every event passed to addDataEvent or
     * addLocalEventNoSave is written here before it is applied.
     */
    public void writeLog(Object o) {
        if (logWriter == null) logWriter = new LogWriter("log-" + eventId);
        logWriter.write(o);
    }

    private transient LogWriter logWriter;

    // Raw time event session log. Lazy-created on first use; AtomicReference so concurrent
    // first use from multiple threads doesn't double-open.
    private final transient AtomicReference<RawTimeEventLog> rawTimeEventLogRef = new AtomicReference<>();

    /**
     * Append a raw time event to the auto-timing session log.
     */
    public void writeRawTimeEventLog(RawTimeEventRecord record) {
        // Opens the log on first use if it is not open yet.
        rawTimeEventLog().enqueue(record);
    }

    /**
     * Subscribe a listener to raw time events written to the log.
     */
    public void addRawTimeEventListener(Consumer<RawTimeEventRecord> listener) {
        rawTimeEventLog().addListener(listener);
    }

    /**
     * Unsubscribe a listener previously added with {@link #addRawTimeEventListener(Consumer)}.
     * No-op if the log has not been opened.
     */
    public void removeRawTimeEventListener(Consumer<RawTimeEventRecord> listener) {
        RawTimeEventLog log = rawTimeEventLogRef.get();
        if (log != null) log.removeListener(listener);
    }

    /**
     * After closeRawTimeEventLog the reference is null again, so the next call opens a fresh log
     * for the same event id.
     */
    private RawTimeEventLog rawTimeEventLog() {
        RawTimeEventLog log = rawTimeEventLogRef.get();
        if (log != null) return log;
        RawTimeEventLog created = new RawTimeEventLog(this.eventId);
        if (rawTimeEventLogRef.compareAndSet(null, created)) return created;
        // Lost the race - close ours and use the winner's.
        created.close();
        return rawTimeEventLogRef.get();
    }

    public void closeRawTimeEventLog() {
        // getAndSet(null) hands the open log to a single caller, so concurrent calls close it at
        // most once.
        RawTimeEventLog log = rawTimeEventLogRef.getAndSet(null);
        if (log != null) log.close();
    }

    // Replaces the event state with the given data and re-applies unsaved local events.
    public void updateState(UIEvent event, List<UICompetitor> competitors, List<UIEventEntry> entries,
                            List<UIPenalty> penalties, List<UIRunResult> runResults,
                            List<UIVehicle> globalVehicles, Map<ID, List<UIVehicle>> vehiclesByCompetitor,
                            List<UIEventSegment> segments, List<UIDeferredPayment> deferredPayments,
                            List<UIPayment> payments) {
        // Incoming lists are stored by reference, so later local changes alter the caller's lists.
        // Registrations, payment links and the two registration indexes are left as they were.
        this.event = event;
        this.competitors = competitors;
        // Rebuilt from scratch so competitors absent from the incoming list drop out of the map.
        this.competitorsById = new HashMap<>(competitors.size());
        for (UICompetitor c : competitors) {
            this.competitorsById.put(c.getId(), c);
        }
        this.entries = entries;
        this.penalties = penalties;
        this.runResults = runResults;
        this.globalVehicles = globalVehicles;
        this.vehiclesByCompetitor = vehiclesByCompetitor;
        this.segments = segments;
        // Null payment lists become empty lists so later scans never meet null. The other incoming
        // lists are used exactly as given.
        this.deferredPayments = deferredPayments != null ? deferredPayments : new ArrayList<>(0);
        this.payments = payments != null ? payments : new ArrayList<>(0);
        // update comp classes
        if (compClasses == null) {
            compClasses = new ArrayList<>();
        } else {
            compClasses.clear();
        }
        // fill in from schema
        if (event != null && event.getType() != null) {
            for (CompClassSchema schema : event.getType().getClasses()) {
                compClasses.add(new UICompClass(schema));
            }
        }
        // Each vehicle is added to competitorVehicles at most once per call, even if it appears
        // under several competitors. The list is rebuilt from the incoming vehicles, so vehicles
        // from earlier calls are not kept.
        competitorVehicles = new ArrayList<>();
        Set<ID> seenLocalIds = new HashSet<>();
        for (List<UIVehicle> local : vehiclesByCompetitor.values()) {
            for (UIVehicle v : local) {
                if (seenLocalIds.add(v.getId())) {
                    competitorVehicles.add(v);
                }
            }
        }
        // Now apply any locally-saved events that may be more recent than the incoming data.
        for (AppEvent event1 : unsavedDataEvents) {
            applyLocalEvent(event1);
        }
        save();
    }

    /**
     * Compares the event type's scoring type code with CM. Throws NullPointerException when event
     * or its type is null.
     */
    public boolean isScoringCumulative() {
        return Objects.equals(event.getType().getScoringType(), "CM");
    }

    private String getFileEndName() {
        return String.valueOf(eventId);
    }

    public List<UICompetitor> getCompetitors() {
        return competitors;
    }

    public void setCompetitors(List<UICompetitor> competitors) {
        this.competitors = competitors;
    }

    public List<UIVehicle> getCompetitorVehicles() {
        return competitorVehicles;
    }

    public void setCompetitorVehicles(List<UIVehicle> competitorVehicles) {
        this.competitorVehicles = competitorVehicles;
    }

    /**
     * Global vehicles come first, then each competitor group, and an id seen before is skipped. A
     * vehicle listed both globally and under a competitor therefore appears once. The initial
     * capacity counts groups, not vehicles, so it is only a starting size.
     */
    public List<UIVehicle> getVehicles() {
        List<UIVehicle> result = new ArrayList<>(globalVehicles.size() + vehiclesByCompetitor.size());
        Set<ID> seen = new HashSet<>();
        for (UIVehicle v : globalVehicles) {
            if (seen.add(v.getId())) result.add(v);
        }
        for (List<UIVehicle> group : vehiclesByCompetitor.values()) {
            for (UIVehicle v : group) {
                if (seen.add(v.getId())) result.add(v);
            }
        }
        return result;
    }

    /**
     * Searches the competitor's own group first, then competitorVehicles, then globalVehicles, and
     * the first id match wins. Example: a vehicle filed under competitor A but looked up with
     * competitor B is missed in B's group and found in competitorVehicles. vehicleId must not be
     * null, because equals is called on it.
     */
    public UIVehicle getVehicle(ID competitorId, ID vehicleId) {
        if (competitorId != null) {
            List<UIVehicle> cv = vehiclesByCompetitor.get(competitorId);
            if (cv != null) {
                for (UIVehicle vehicle : cv) {
                    if (vehicleId.equals(vehicle.getId())) return vehicle;
                }
            }
        }
        // Fall back to full scan if competitorId is missing or not found
        for (UIVehicle vehicle : competitorVehicles) {
            if (vehicleId.equals(vehicle.getId())) return vehicle;
        }
        for (UIVehicle vehicle : globalVehicles) {
            if (vehicleId.equals(vehicle.getId())) return vehicle;
        }
        return null;
    }

    /**
     * Returns an existing local UIVehicle under {@code competitorId} that matches the given
     * attributes (case-insensitive on make/model/color, exact on year), or {@code null} if none.
     */
    public UIVehicle findDuplicateForCompetitor(ID competitorId, CreateVehicleSchema attrs) {
        // A null competitorId, or a competitor with no vehicles, gives no match.
        if (competitorId == null) return null;
        List<UIVehicle> group = vehiclesByCompetitor.get(competitorId);
        if (group == null) return null;
        for (UIVehicle v : group) {
            // Null fields are treated as empty. Example: make " Honda " matches "honda", and a
            // null color matches an empty one, while years 2019 and null do not match.
            if (normalizeVehicleField(v.getMake()).equals(normalizeVehicleField(attrs.getMake()))
                    && normalizeVehicleField(v.getModel()).equals(normalizeVehicleField(attrs.getModel()))
                    && normalizeVehicleField(v.getColor()).equals(normalizeVehicleField(attrs.getColor()))
                    && Objects.equals(v.getYear(), attrs.getYear())) {
                return v;
            }
        }
        return null;
    }

    private static String normalizeVehicleField(String s) {
        return (s == null) ? "" : s.trim().toLowerCase();
    }

    /**
     * Returns a sorted copy and leaves entries untouched. Entries without a number sort as 0, and
     * List.sort is stable, so equal numbers keep their list order. Example: numbers 12, null, 3
     * come out as null, 3, 12.
     */
    public List<UIEventEntry> getEntriesSortedByNumber() {
        List<UIEventEntry> sortedEntries = new ArrayList<>(entries.size());
        sortedEntries.addAll(entries);
        sortedEntries.sort(Comparator.comparingInt(e -> Objects.requireNonNullElse(e.getVehicleNumber(), 0)));
        return sortedEntries;
    }

    /**
     * Linear scan. Objects.equals lets a null id match an entry whose id is null.
     */
    public UIEventEntry getEntry(ID id) {
        for (UIEventEntry entry : entries) {
            if (Objects.equals(entry.getId(), id)) return entry;
        }
        return null;
    }

    /**
     * Returns the first deferred payment whose entry id equals entryId. Payments without an entry
     * id are skipped.
     */
    public UIDeferredPayment getDeferredPaymentForEntry(long entryId) {
        for (UIDeferredPayment dp : deferredPayments) {
            if (dp.getEntryId() != null && dp.getEntryId().id != null && dp.getEntryId().id == entryId) {
                return dp;
            }
        }
        return null;
    }

    /**
     * Collects every payment for the entry into a new list, which is empty when none match.
     */
    public List<UIPayment> getPaymentsForEntry(long entryId) {
        List<UIPayment> result = new ArrayList<>();
        for (UIPayment p : payments) {
            if (p.getEntryId() != null && p.getEntryId().id != null && p.getEntryId().id == entryId) {
                result.add(p);
            }
        }
        return result;
    }

    // Payments belong to a registration if they reference one of its entries, or if they have
    // no entry and their payment option matches one of the registration's add-ons.
    public List<UIPayment> getPaymentsForRegistration(UIRegistration reg) {
        // A null registration or a null payment list gives an immutable empty list.
        if (reg == null || payments == null) {
            Logger.log("EventState", "getPaymentsForRegistration: registration=" + (reg == null ? "null" : reg.getId()) + " payments=" + (payments == null ? "null" : payments.size()));
            return List.of();
        }
        Logger.log("EventState", "getPaymentsForRegistration: regId=" + reg.getId() + " entryIds=" + reg.getEntryIds() + " addOns=" + reg.getAddOns().size() + " totalPayments=" + payments.size());
        // Null entry ids are dropped, so only real numeric ids take part in matching.
        Set<Long> entryIds = new HashSet<>();
        for (ID eid : reg.getEntryIds()) {
            if (eid != null && eid.id != null) entryIds.add(eid.id);
        }
        Set<Long> addonPoIds = new HashSet<>();
        for (UIRegistrationAddOn addOn : reg.getAddOns()) {
            if (addOn.getPaymentOptionId() != null) addonPoIds.add(addOn.getPaymentOptionId());
        }
        Logger.log("EventState", "getPaymentsForRegistration: entryIdSet=" + entryIds + " addonPaymentOptionIdSet=" + addonPoIds);
        // Example: with entry ids {5} and add-on option ids {9}, a payment on entry 5 matches, and
        // a payment with no entry and option 9 matches. A payment on entry 7 with option 9 does
        // not, because the option test applies only when the entry id is null.
        List<UIPayment> result = new ArrayList<>();
        for (UIPayment p : payments) {
            boolean byEntry = p.getEntryId() != null && p.getEntryId().id != null && entryIds.contains(p.getEntryId().id);
            // For orphaned add-on payments (entryId is null), only match if the registration
            // actually has an add-on with this exact payment_option_id.
            boolean byAddonType = p.getEntryId() == null
                    && p.getPaymentOptionId() != null
                    && addonPoIds.contains(p.getPaymentOptionId());
            Logger.log("EventState", "  payment id=" + p.getId()
                    + " entryId=" + p.getEntryId()
                    + " paymentOptionId=" + p.getPaymentOptionId()
                    + " desc=" + getPaymentOptionDescription(p.getPaymentOptionId())
                    + " matchesEntry=" + byEntry
                    + " matchesOrphanedAddon=" + byAddonType);
            if (byEntry || byAddonType) {
                result.add(p);
            }
        }
        Logger.log("EventState", "getPaymentsForRegistration: returning " + result.size() + " payments");
        return result;
    }

    /**
     * Linear scan by id, returning null when no class matches.
     */
    public UICompClass getCompClass(ID compClassId) {
        for (UICompClass uiCompClass : compClasses) {
            if (Objects.equals(uiCompClass.getId(), compClassId)) return uiCompClass;
        }
        return null;
    }

    /**
     * Changes only the in-memory lists; writeLog and save are left to the callers. Most Add cases
     * are upserts keyed by id, so replaying an event that already took effect leaves one copy.
     * Edit cases change only an item that exists, and Delete cases build a filtered list and
     * assign it to the field. Event types without a case here are ignored.
     */
    private void applyLocalEvent(AppEvent appEvent) {
        switch (appEvent.type) {
            case AddPenalty -> {
                boolean found = false;
                for (UIPenalty penalty : penalties) {
                    if (penalty.getId().equals(appEvent.uiPenalty.getId())) {
                        penalty.updateFrom(appEvent.uiPenalty);
                        found = true;
                        break;
                    }
                }
                if (!found) penalties.add(appEvent.uiPenalty);
            }
            case EditPenalty -> {
                for (UIPenalty penalty : penalties) {
                    if (penalty.getId().equals(appEvent.uiPenalty.getId())) {
                        penalty.updateFrom(appEvent.uiPenalty);
                        break;
                    }
                }
            }
            // The new list keeps every penalty whose id differs and replaces the field.
            case DeletePenalty -> {
                List<UIPenalty> newList = new ArrayList<>();
                for (UIPenalty penalty : penalties) {
                    if (!penalty.getId().equals(appEvent.uiPenalty.getId())) {
                        newList.add(penalty);
                    }
                }
                penalties = newList;
            }
            case AddSegment -> {
                boolean found = false;
                for (UIEventSegment segment : segments) {
                    if (segment.getId().equals(appEvent.uiEventSegment.getId())) {
                        segment.updateFrom(appEvent.uiEventSegment);
                        found = true;
                        break;
                    }
                }
                if (!found) segments.add(appEvent.uiEventSegment);
            }
            case EditSegment -> {
                for (UIEventSegment segment : segments) {
                    if (segment.getId().equals(appEvent.uiEventSegment.getId())) {
                        segment.updateFrom(appEvent.uiEventSegment);
                        break;
                    }
                }
            }
            case DeleteSegment -> {
                List<UIEventSegment> newList = new ArrayList<>();
                for (UIEventSegment segment : segments) {
                    if (!segment.getId().equals(appEvent.uiEventSegment.getId())) {
                        newList.add(segment);
                    }
                }
                segments = newList;
            }
            case AddRunResult -> {
                boolean found = false;
                for (UIRunResult runResult : runResults) {
                    if (runResult.getId().equals(appEvent.uiRunResult.getId())) {
                        runResult.updateFrom(appEvent.uiRunResult);
                        found = true;
                        break;
                    }
                }
                if (!found) runResults.add(appEvent.uiRunResult);
            }
            case DeleteRunResult -> {
                List<UIRunResult> newList = new ArrayList<>();
                for (UIRunResult runResult : runResults) {
                    if (!runResult.getId().equals(appEvent.uiRunResult.getId())) {
                        newList.add(runResult);
                    }
                }
                runResults = newList;
            }
            case EditRunResult -> {
                for (UIRunResult runResult : runResults) {
                    if (runResult.getId().equals(appEvent.uiRunResult.getId())) {
                        runResult.updateFrom(appEvent.uiRunResult);
                        break;
                    }
                }
            }
            case AddEntry -> {
                boolean foundEntry = false;
                for (UIEventEntry entry : entries) {
                    if (entry.getId().equals(appEvent.uiEventEntry.getId())) {
                        entry.updateFrom(appEvent.uiEventEntry);
                        foundEntry = true;
                        break;
                    }
                }
                if (!foundEntry) entries.add(appEvent.uiEventEntry);
            }
            case DeleteEntry -> {
                List<UIEventEntry> newList = new ArrayList<>();
                for (UIEventEntry entry : entries) {
                    if (!entry.getId().equals(appEvent.uiEventEntry.getId())) {
                        newList.add(entry);
                    }
                }
                entries = newList;
            }
            case EditEntry -> {
                boolean found = false;
                for (UIEventEntry entry : entries) {
                    if (entry.getId().equals(appEvent.uiEventEntry.getId())) {
                        found = true;
                        entry.updateFrom(appEvent.uiEventEntry);
                        break;
                    }
                }
                if (!found) Logger.log("EventState", "WARNING: Entry not found for update: " + appEvent.uiEventEntry.getId());
            }
            // Adds only when getVehicle finds nothing. A vehicle with a competitor goes into its
            // group and into competitorVehicles, as updateState builds that list. A vehicle
            // without a competitor lands only in globalVehicles.
            case AddVehicle -> {
                UIVehicle local = getVehicle(appEvent.uiVehicle.getCompetitorId(), appEvent.uiVehicle.getId());
                if (local == null) {
                    addVehicle(appEvent.uiVehicle);

                    if (appEvent.uiVehicle.getCompetitorId() != null) {
                        competitorVehicles.add(appEvent.uiVehicle);
                    }
                }
            }
            // An edit for a vehicle that cannot be found is ignored.
            case EditVehicle -> {
                UIVehicle vehicle = getVehicle(appEvent.uiVehicle.getCompetitorId(), appEvent.uiVehicle.getId());
                if (vehicle != null) {
                    vehicle.updateFrom(appEvent.uiVehicle);
                }
            }
            // Classes live in two places, the event type schema and compClasses, and both are
            // updated. A schema class with the same id is renamed in place. Otherwise a new schema
            // carrying the id and names is appended by setting a copied list.
            case AddClass -> {
                if (appEvent.uiCompClass != null) {
                    boolean foundInSchema = false;
                    List<CompClassSchema> schemaClasses = event.getType().getClasses();
                    CompClassSchema existingSchema = null;
                    for (CompClassSchema s : schemaClasses) {
                        if (Objects.equals(s.getId(), appEvent.uiCompClass.getId().id)) {
                            existingSchema = s;
                            break;
                        }
                    }
                    if (existingSchema != null) {
                        // This object only carries the names, which are then copied onto the
                        // existing schema entry.
                        CompClassSchema incomingSchema = new CompClassSchema()
                                .id(existingSchema.getId())
                                .nameShort(appEvent.uiCompClass.getNameShort())
                                .name(appEvent.uiCompClass.getName());
                        existingSchema.nameShort(incomingSchema.getNameShort()).name(incomingSchema.getName());
                        foundInSchema = true;
                    }
                    if (!foundInSchema) {
                        CompClassSchema schema = new CompClassSchema()
                                .id(appEvent.uiCompClass.getId().id)
                                .nameShort(appEvent.uiCompClass.getNameShort())
                                .name(appEvent.uiCompClass.getName());
                        List<CompClassSchema> newList = new ArrayList<>(schemaClasses);
                        newList.add(schema);
                        event.getType().setClasses(newList);
                    }
                    // Also update the compClasses list
                    boolean foundInList = false;
                    for (UICompClass uiCompClass : compClasses) {
                        if (uiCompClass.getId().equals(appEvent.uiCompClass.getId())) {
                            uiCompClass.updateFrom(appEvent.uiCompClass);
                            foundInList = true;
                            break;
                        }
                    }
                    if (!foundInList) compClasses.add(appEvent.uiCompClass);
                    Logger.log("EventState", "Added class: " + appEvent.uiCompClass.getNameShort());
                }
            }
            // Renames the matching schema class and updates the matching UI class. If either one
            // is absent, that side stays unchanged.
            case EditClass -> {
                if (appEvent.uiCompClass != null) {
                    for (CompClassSchema s : event.getType().getClasses()) {
                        if (Objects.equals(s.getId(), appEvent.uiCompClass.getId().id)) {
                            s.nameShort(appEvent.uiCompClass.getNameShort()).name(appEvent.uiCompClass.getName());
                            break;
                        }
                    }
                    for (UICompClass uiCompClass : compClasses) {
                        if (uiCompClass.getId().equals(appEvent.uiCompClass.getId())) {
                            uiCompClass.updateFrom(appEvent.uiCompClass);
                            break;
                        }
                    }
                    Logger.log("EventState", "Updated class: " + appEvent.uiCompClass.getNameShort());
                }
            }
            // Removes the class from the schema and from compClasses by building new lists.
            // compClasses gets a new list object here, whereas updateState refills the same list
            // in place.
            case DeleteClass -> {
                if (appEvent.uiCompClass != null) {
                    // Remove from the JSON config
                    List<CompClassSchema> schemaClasses = event.getType().getClasses();
                    List<CompClassSchema> newSchemaList = new ArrayList<>();
                    for (CompClassSchema s : schemaClasses) {
                        if (!Objects.equals(s.getId(), appEvent.uiCompClass.getId().id)) {
                            newSchemaList.add(s);
                        }
                    }
                    event.getType().setClasses(newSchemaList);
                    // Remove from the UI list
                    List<UICompClass> newUIList = new ArrayList<>();
                    for (UICompClass uiCompClass : compClasses) {
                        if (!uiCompClass.getId().equals(appEvent.uiCompClass.getId())) {
                            newUIList.add(uiCompClass);
                        }
                    }
                    compClasses = newUIList;
                    Logger.log("EventState", "Deleted class: " + appEvent.uiCompClass.getNameShort());
                }
            }
            case AddRegistration -> {
                if (appEvent.uiRegistration != null) {
                    boolean foundReg = false;
                    for (UIRegistration reg : registrations) {
                        if (reg.getId().equals(appEvent.uiRegistration.getId())) {
                            // De-index before updating fields so stale keys are removed
                            // even if the registrant or entry ids change.
                            ID oldRegistrantId = reg.getRegistrantId();
                            if (oldRegistrantId != null) registrationByOwningDriverId.remove(oldRegistrantId);
                            for (ID eid : reg.getEntryIds()) registrationByEntryId.remove(eid);

                            reg.updateFrom(appEvent.uiRegistration);

                            ID newRegistrantId = reg.getRegistrantId();
                            if (newRegistrantId != null) registrationByOwningDriverId.put(newRegistrantId, reg);
                            for (ID eid : reg.getEntryIds()) registrationByEntryId.put(eid, reg);

                            foundReg = true;
                            break;
                        }
                    }
                    // A new registration is appended and indexed. An index key already held by
                    // another registration for the same registrant or entry is overwritten.
                    if (!foundReg) {
                        registrations.add(appEvent.uiRegistration);
                        ID registrantId = appEvent.uiRegistration.getRegistrantId();
                        if (registrantId != null) registrationByOwningDriverId.put(registrantId, appEvent.uiRegistration);
                        for (ID eid : appEvent.uiRegistration.getEntryIds()) registrationByEntryId.put(eid, appEvent.uiRegistration);
                    }
                }
            }
            case EditRegistration -> {
                if (appEvent.uiRegistration != null) {
                    for (UIRegistration reg : registrations) {
                        if (reg.getId().equals(appEvent.uiRegistration.getId())) {
                            // De-index before updating fields (see AddRegistration).
                            ID oldRegistrantId = reg.getRegistrantId();
                            if (oldRegistrantId != null) registrationByOwningDriverId.remove(oldRegistrantId);
                            for (ID eid : reg.getEntryIds()) registrationByEntryId.remove(eid);

                            reg.updateFrom(appEvent.uiRegistration);

                            ID newRegistrantId = reg.getRegistrantId();
                            if (newRegistrantId != null) registrationByOwningDriverId.put(newRegistrantId, reg);
                            for (ID eid : reg.getEntryIds()) registrationByEntryId.put(eid, reg);
                            break;
                        }
                    }
                }
            }
            // Keeps every registration with a different id and removes the dropped one from both
            // indexes.
            case DeleteRegistration -> {
                if (appEvent.uiRegistration != null) {
                    List<UIRegistration> newList = new ArrayList<>(registrations.size());
                    for (UIRegistration r : registrations) {
                        if (!r.getId().equals(appEvent.uiRegistration.getId())) {
                            newList.add(r);
                        } else {
                            // Remove from both indexes (matches their population in `setDefaults()`).
                            ID regDriverId = r.getRegistrantId();
                            if (regDriverId != null) registrationByOwningDriverId.remove(regDriverId);
                            for (ID eid : r.getEntryIds()) registrationByEntryId.remove(eid);
                        }
                    }
                    registrations = newList;
                }
            }
            // Add-ons are stored inside their registration. An add-on whose registration id
            // matches no registration is dropped.
            case AddRegistrationAddOn -> {
                if (appEvent.uiRegistrationAddOn != null) {
                    for (UIRegistration reg : registrations) {
                        if (reg.getId().equals(appEvent.uiRegistrationAddOn.getRegistrationId())) {
                            boolean found = false;
                            for (UIRegistrationAddOn addOn : reg.getAddOns()) {
                                if (addOn.getId().equals(appEvent.uiRegistrationAddOn.getId())) {
                                    addOn.updateFrom(appEvent.uiRegistrationAddOn);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) reg.addAddOn(appEvent.uiRegistrationAddOn);
                            break;
                        }
                    }
                }
            }
            case EditRegistrationAddOn -> {
                if (appEvent.uiRegistrationAddOn != null) {
                    for (UIRegistration reg : registrations) {
                        if (reg.getId().equals(appEvent.uiRegistrationAddOn.getRegistrationId())) {
                            for (UIRegistrationAddOn addOn : reg.getAddOns()) {
                                if (addOn.getId().equals(appEvent.uiRegistrationAddOn.getId())) {
                                    addOn.updateFrom(appEvent.uiRegistrationAddOn);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // removeAddOn drops the add-on by id from the first registration whose id matches.
            case DeleteRegistrationAddOn -> {
                if (appEvent.uiRegistrationAddOn != null) {
                    for (UIRegistration reg : registrations) {
                        if (reg.getId().equals(appEvent.uiRegistrationAddOn.getRegistrationId())) {
                            reg.removeAddOn(appEvent.uiRegistrationAddOn.getId());
                            break;
                        }
                    }
                }
            }
            // For a deferred payment already present, only status and charge error message are
            // copied. EditDeferredPayment also copies the amount.
            case AddDeferredPayment -> {
                if (appEvent.uiDeferredPayment != null) {
                    boolean found = false;
                    for (UIDeferredPayment dp : deferredPayments) {
                        if (dp.getId().equals(appEvent.uiDeferredPayment.getId())) {
                            dp.setStatus(appEvent.uiDeferredPayment.getStatus());
                            dp.setChargeErrorMessage(appEvent.uiDeferredPayment.getChargeErrorMessage());
                            found = true;
                            break;
                        }
                    }
                    if (!found) deferredPayments.add(appEvent.uiDeferredPayment);
                }
            }
            case EditDeferredPayment -> {
                if (appEvent.uiDeferredPayment != null) {
                    for (UIDeferredPayment dp : deferredPayments) {
                        if (dp.getId().equals(appEvent.uiDeferredPayment.getId())) {
                            dp.setStatus(appEvent.uiDeferredPayment.getStatus());
                            dp.setChargeErrorMessage(appEvent.uiDeferredPayment.getChargeErrorMessage());
                            dp.setAmountCents(appEvent.uiDeferredPayment.getAmountCents());
                            break;
                        }
                    }
                }
            }
            // A payment already present is left as it is; only new ids are appended.
            case AddPayment -> {
                if (appEvent.uiPayment != null) {
                    boolean found = false;
                    for (UIPayment p : payments) {
                        if (p.getId().equals(appEvent.uiPayment.getId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) payments.add(appEvent.uiPayment);
                }
            }
            case AddCompetitor -> {
                // Dedup by ID using the map rather than List.contains.
                if (appEvent.uiCompetitor != null && this.competitorsById.get(appEvent.uiCompetitor.getId()) == null) {
                    this.competitors.add(appEvent.uiCompetitor);
                    this.competitorsById.put(appEvent.uiCompetitor.getId(), appEvent.uiCompetitor);
                }
            }
            // Appends every time, with no id check.
            case AddPaymentLink -> {
                if (appEvent.uiPaymentLink != null) {
                    paymentLinks.add(appEvent.uiPaymentLink);
                }
            }
            default -> {}
        }
    }

    /**
     * The event is queued before it is applied so the replay in updateState will see it. It is
     * then logged, applied and published, and the state is saved last. An error from the event bus
     * is printed and swallowed so it cannot stop the save.
     */
    public void addDataEvent(AppEvent event) {
        changeCounter++;
        unsavedDataEvents.add(event);
        writeLog(event);
        applyLocalEvent(event);
        try {
            GlobalState.getInstance().eventBus.publish(event);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        save();
    }

    /**
     * Unlike addDataEvent, the event is not queued, counted or saved. A later updateState does not
     * replay it, so its effect lasts only if the incoming data already holds it.
     */
    public void addLocalEventNoSave(AppEvent event) {
        writeLog(event);
        applyLocalEvent(event);
        try {
            GlobalState.getInstance().eventBus.publish(event);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int getUnsavedDataEventCount() {
        return unsavedDataEvents.size();
    }

    /**
     * Returns the live queue, not a copy.
     */
    public List<AppEvent> getUnsavedDataEvents() {
        return unsavedDataEvents;
    }

    /**
     * Removes the first queued event equal to the given one, then calls saveIfChanged. An event
     * that is not queued leaves the queue as it was.
     */
    public void setEventSaved(AppEvent event) {
        unsavedDataEvents.remove(event);
        saveIfChanged();
    }

    public AppStateUploadRequest getUploadRequest() {
        return uploadRequest;
    }

    /**
     * The lock allows only one upload at a time. A new request is created and started only when
     * none exists or the last one reports it is no longer in progress; otherwise the call does
     * nothing.
     */
    public void upload() {
        synchronized (uploadLock) {
            if (uploadRequest == null || !uploadRequest.isInProgress()) {
                uploadRequest = new AppStateUploadRequest(this);
                uploadRequest.upload();
            }
        }
    }

    public void addUndoableTimingAction(EmptyCallback undoCallback) {
        timingUndoCallbacks.addLast(undoCallback);
    }

    /**
     * Pops the newest timing undo callback and runs it. Returns false when the stack is empty.
     */
    public boolean undoLastTimingAction() {
        EmptyCallback callback = timingUndoCallbacks.pollLast();
        if (callback != null) {
            callback.call();
            return true;
        }
        return false;
    }

    public void addUndoableRegistrationAction(EmptyCallback undoCallback) {
        registrationUndoCallbacks.addLast(undoCallback);
    }

    /**
     * Works like undoLastTimingAction, using the separate registration stack.
     */
    public boolean undoLastRegistrationAction() {
        EmptyCallback callback = registrationUndoCallbacks.pollLast();
        if (callback != null) {
            callback.call();
            return true;
        }
        return false;
    }

    /**
     * Example: adding a fifth item to four drops the oldest, so the newest four remain.
     */
    private static final int MAX_RECENT_EVENTS = 4;
    /**
     * Each new message also asks for a save after about a second, unless a full save happened in
     * that window.
     */
    public void addRecentTimingMessage(String message) {
        recentTimingMessages.add(message);
        if (recentTimingMessages.size() > MAX_RECENT_EVENTS) recentTimingMessages.removeFirst();
        saveIfNotSavedAfter(1000);
    }

    /**
     * The timing event is wrapped in a HistoricalTimingEvent before it is stored.
     */
    public void addRecentTimingEvent(TimingEvent timingEvent) {
        recentTimingEvents.add(new HistoricalTimingEvent(timingEvent));
        if (recentTimingEvents.size() > MAX_RECENT_EVENTS) recentTimingEvents.removeFirst();
        saveIfNotSavedAfter(1000);
    }

    public List<String> getRecentTimingMessages() {
        return recentTimingMessages;
    }

    public List<HistoricalTimingEvent> getRecentTimingEvents() {
        return recentTimingEvents;
    }

    // Looks up the registration owned by the entry's driver first, then falls back
    // to the registration that lists the entry itself.
    public UIRegistration getOwningRegistrationForEntry(UIEventEntry entry) {
        // Returns null for a null entry, or when neither the driver lookup nor an entry id gives a
        // registration.
        if (entry == null) return null;
        ID driverId = entry.getDriverId();
        if (driverId != null && registrationByOwningDriverId != null) {
            UIRegistration registration = registrationByOwningDriverId.get(driverId);
            if (registration != null) return registration;
        }
        if (registrationByEntryId != null && entry.getId() != null) {
            return registrationByEntryId.get(entry.getId());
        }
        return null;
    }

    /**
     * Returns an empty string when the entry has no registration. Add-on labels keep their
     * first-seen order through LinkedHashMap, and add-ons whose option has no description are left
     * out. Example: three entries plus add-ons labelled Shirt, Shirt, Lunch give "2 other entries,
     * 2 Shirt, Lunch".
     */
    public String getEntryAdditionalItems(UIEventEntry entry) {
        UIRegistration r = getOwningRegistrationForEntry(entry);
        if (r == null) return "";
        List<String> parts = new ArrayList<>(0);
        // The entry itself is one of the registration's entries, hence the minus one.
        int extraEntryCount = r.getEntryIds().size() - 1;
        if (extraEntryCount > 0)
            parts.add(extraEntryCount + " other " + (extraEntryCount == 1 ? "entry" : "entries"));
        List<UIRegistrationAddOn> addOns = r.getAddOns();
        if (addOns != null && paymentOptionDescriptionById != null) {
            Map<String, Integer> addOnCounts = new LinkedHashMap<>();
            for (UIRegistrationAddOn addOn : addOns) {
                String option = paymentOptionDescriptionById.get(addOn.getPaymentOptionId());
                if (option != null) {
                    addOnCounts.merge(option, 1, Integer::sum);
                }
            }
            for (Map.Entry<String, Integer> e : addOnCounts.entrySet()) {
                if (e.getValue() > 1) {
                    parts.add(e.getValue() + " " + e.getKey());
                } else {
                    parts.add(e.getKey());
                }
            }
        }
        return String.join(", ", parts);
    }

    /**
     * Takes over o's lists by reference, so both states share them afterwards. paymentLinks,
     * audioRecordings, membershipFilters and the runtime helpers are not copied. compClasses is
     * regenerated from the schema only if o had none.
     */
    public void copyFrom(EventState o) {
        this.event = o.event;
        this.eventId = o.eventId;
        this.runResults = o.runResults;
        this.entries = o.entries;
        this.penalties = o.penalties;
        this.segments = o.segments;
        this.compClasses = o.compClasses;
        this.lastTailedId = o.lastTailedId;
        this.globalVehicles = o.globalVehicles;
        this.competitors = o.competitors;
        this.competitorVehicles = o.competitorVehicles;
        this.recentTimingMessages = o.recentTimingMessages;
        this.recentTimingEvents = o.recentTimingEvents;
        this.deferredPayments = o.deferredPayments;
        this.payments = o.payments;
        this.registrations = o.registrations;

        // The field is final, so the queue is refilled in place instead of reassigned.
        this.unsavedDataEvents.clear();
        if (o.unsavedDataEvents != null) this.unsavedDataEvents.addAll(o.unsavedDataEvents);

        // Emptied so setDefaults rebuilds both maps from the copied lists instead of keeping stale
        // ones.
        this.competitorsById = new HashMap<>();
        this.vehiclesByCompetitor = new HashMap<>();
        setDefaults();
    }
}
