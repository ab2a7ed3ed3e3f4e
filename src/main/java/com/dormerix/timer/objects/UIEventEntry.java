/*
 * Wraps one event entry for the UI, backed either by a server-loaded GetEventEntrySchema or by a
 * not-yet-saved CreateEventEntrySchema; each public constructor sets only one of the two. Getters
 * read the loaded schema first and fall back to the unsaved one, while setters write to whichever
 * schemas are present. Vehicle, registrant, class and segment IDs are also cached as ID objects,
 * kept in step with the schemas by setVehicleId, setCompClassId and the two updateFrom methods.
 * toUpdate and toCreate turn the wrapper back into request schemas, and the methods taking an
 * EventState look up related vehicles, competitors, classes, runs, penalties, deferred payments
 * and segments in that state.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.EventEntryItemSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.UpdateEventEntrySchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * UI wrapper for Entry
 */
@SuppressWarnings("Convert2MethodRef")
public class UIEventEntry
{
    /**
     * Schema loaded from the server; null for an entry built by createNew or by the unsaved-entry
     * constructor. Every getter that reads both schemas consults this one first.
     */
    private GetEventEntrySchema     entry;
    /**
     * Schema for an entry with no server copy; null when the wrapper is built from a
     * GetEventEntrySchema. toCreate hands back this very object, so callers of toCreate share it.
     */
    private CreateEventEntrySchema  unsavedEntry;

    /**
     * Identity of the wrapper: equals and hashCode use it alone, isSaved reports false while its
     * id value is null, and getDeferredPayment returns null in that case.
     */
    @NotNull
    private ID id;
    /**
     * Cached registrant ID; only the GetEventEntrySchema constructor and
     * updateFrom(UpdateEventEntrySchema) set it, and toUpdate sends its id value instead of
     * reading a schema.
     */
    private ID registrantId;
    /**
     * Cached vehicle ID; toUpdate and toCreate send this value instead of the schema's vehicleId,
     * which is why setVehicleId writes both.
     */
    private ID vehicleId;
    /**
     * Cached class ID that getCompClassId prefers over the schema's entryClassId; setCompClassId
     * stores it even when its id value is null, so a chosen class that has no server ID yet is
     * still reported.
     */
    private ID compClassId;
    private List<ID> segmentIds;            // Segment IDs for multi-segment events
    /**
     * Payment option IDs last chosen through setPaymentOptionIds, with nulls and repeats removed;
     * null until that method runs. toUpdate and toCreate send it as paymentOptionIds.
     */
    private List<Long>  editedPaymentOptionIds;

    private UIEventEntry()
    {
        entry = null;
        unsavedEntry = null;
        id = null;
        registrantId = null;
        vehicleId = null;
        segmentIds = null;
    }

    public UIEventEntry(GetEventEntrySchema entry)
    {
        this.entry = entry;
        this.unsavedEntry = null;
        // The entry's own ID is wrapped without a null check, unlike the optional IDs below, which
        // stay null when the schema has no value.
        this.id = new ID(entry.getId());
        this.registrantId = entry.getRegistrantId() != null ? new ID(entry.getRegistrantId()) : null;
        this.vehicleId = entry.getVehicleId() != null ? new ID(entry.getVehicleId()) : null;
        this.compClassId = entry.getEntryClassId() != null ? new ID(entry.getEntryClassId()) : null;
        // createSegmentIds never returns null, so segmentIds is a list here even when the schema
        // carries no segment IDs.
        this.segmentIds = createSegmentIds(entry.getPresentSegmentIds());
    }

    /// @param id may be a local ID
    /// @param vehicleId is optional, especially when the entry is first created
    /// @param compClassId is optional, especially when the entry is first created
    public UIEventEntry(ID id, CreateEventEntrySchema unsavedEntry, ID vehicleId, ID compClassId)
    {
        this.entry = null;
        this.unsavedEntry = unsavedEntry;
        // registrantId is left null here; for an unsaved entry only
        // updateFrom(UpdateEventEntrySchema) can set it later.
        this.id = id;
        this.vehicleId = vehicleId;
        this.compClassId = compClassId;
        this.segmentIds = createSegmentIds(unsavedEntry.getPresentSegmentIds());
    }

    /**
     * Builds an unsaved entry for the state's event with a fresh local ID, no vehicle or class,
     * registeredAt set to the current local time formatted by Dates.formatForServer, and paid set
     * to false; the setters write into unsavedEntry because entry is null.
     */
    public static UIEventEntry createNew(EventState state)
    {
        var entry = new UIEventEntry
        (
            ID.createLocal(),
            new CreateEventEntrySchema().eventId(state.eventId),
            null,
            null
        );
        entry.setRegisteredAt(Dates.formatForServer(LocalDateTime.now()));
        entry.setIsPaid(false);
        return entry;
    }

    /**
     * True while the entry still needs a class, a vehicle or a payment option. A null class ID
     * counts as missing, and so does one whose id and localID are both null. Only the single
     * paymentOptionId is checked, which setPaymentOptionIds sets to the first chosen option.
     */
    public boolean hasActionItems()
    {
        ID classId = getCompClassId();
        if (classId == null || (classId.id == null && classId.localID == null))
            return true;

        if (getVehicleId() == null)
            return true;

        if (getPaymentOptionId() == null)
            return true;

        return false;
    }

    /**
     * Shares the other entry's schema objects by reference, so later setters on either wrapper
     * change both. The segment IDs are copied into fresh ID instances, with null IDs and null id
     * values dropped. The cached class ID is taken with the schema it overrides; id and
     * registrantId are not copied.
     */
    public void updateFrom(UIEventEntry entry)
    {
        this.entry = entry.entry;
        this.unsavedEntry = entry.unsavedEntry;
        this.vehicleId = entry.vehicleId;
        this.compClassId = entry.compClassId;
        // When the other wrapper has no segment list, this wrapper keeps its current list rather
        // than clearing it.
        if (entry.segmentIds != null)
        {
            var segs = new ArrayList<ID>(entry.segmentIds.size());
            for (ID eid : entry.segmentIds)
            {
                // IDs whose id value is null are dropped even if they hold other data, so a list
                // of three IDs with one lacking an id value yields two.
                if (eid == null || eid.id == null)
                    continue;
                segs.add(new ID(eid.id));
            }
            this.segmentIds = segs;
        }
    }

    /**
     * Copies every field of u into whichever schemas are present, nulls included, so a field u
     * leaves null is cleared here too. The cached vehicle and registrant IDs are then updated in
     * place when they already exist, so any other holder of the same ID object sees the new value;
     * the class ID is dropped entirely when u has no class.
     */
    public void updateFrom(UpdateEventEntrySchema u)
    {
        // Update the main entry object
        if (entry != null)
        {
            entry
                .eventId(u.getEventId())
                .registrantId(u.getRegistrantId())
                .entryClassId(u.getEntryClassId())
                .totalTime(u.getTotalTime())
                .driverId(u.getDriverId())
                .driverName(u.getDriverName())
                .coDriverId(u.getCoDriverId())
                .coDriverName(u.getCoDriverName())
                .vehicleId(u.getVehicleId())
                .vehicleNumber(u.getVehicleNumber())
                .vehicleNumberDisplay(u.getVehicleNumberDisplay())
                .vehicleNumberAlternate(u.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(u.getVehicleNumberAlternateTwo())
                .note(u.getNote())
                .paymentOptionId(u.getPaymentOptionId())
                .paid(u.getPaid())
                .paidAmount(u.getPaidAmount())
                .registeredAt(u.getRegisteredAt())
                .attributes(u.getAttributes())
                .presentSegmentIds(u.getPresentSegmentIds())
            ;
        }

        if (unsavedEntry != null)
        {
            // The unsaved schema is not given a registrantId here; for an unsaved entry the
            // registrant is kept only in the cached field below.
            unsavedEntry
                .eventId(u.getEventId())
                .entryClassId(u.getEntryClassId())
                .totalTime(u.getTotalTime())
                .driverId(u.getDriverId())
                .driverName(u.getDriverName())
                .coDriverId(u.getCoDriverId())
                .coDriverName(u.getCoDriverName())
                .vehicleId(u.getVehicleId())
                .vehicleNumber(u.getVehicleNumber())
                .vehicleNumberDisplay(u.getVehicleNumberDisplay())
                .vehicleNumberAlternate(u.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(u.getVehicleNumberAlternateTwo())
                .note(u.getNote())
                .paymentOptionId(u.getPaymentOptionId())
                .paid(u.getPaid())
                .paidAmount(u.getPaidAmount())
                .registeredAt(u.getRegisteredAt())
                .attributes(u.getAttributes())
                .presentSegmentIds(u.getPresentSegmentIds())
            ;
        }

        // Update our cached fields (registrant, vehicle, compClass)
        if (vehicleId != null)
        {
            // Mutating the existing object keeps its localID and may set its id to null when u has
            // no vehicle, so the cache is never set back to null here.
            vehicleId.id = u.getVehicleId();
        }
        else if (u.getVehicleId() != null)
        {
            vehicleId = new ID(u.getVehicleId());
        }
        if (registrantId != null)
        {
            registrantId.id = u.getRegistrantId();
        }
        else if (u.getRegistrantId() != null)
        {
            registrantId = new ID(u.getRegistrantId());
        }
        // Unlike vehicle and registrant, a null class in u clears the cache, so getCompClassId
        // then wraps the schema's entryClassId, which was just set to null as well.
        if (u.getEntryClassId() != null)
        {
            if (compClassId != null)
                compClassId.id = u.getEntryClassId();
            else
                compClassId = new ID(u.getEntryClassId());
        }
        else
        {
            compClassId = null;
        }

        // Update segment IDs
        if (u.getPresentSegmentIds() != null)
        {
            // A null segment list in u leaves the cached segments untouched, even though the
            // schemas above have had presentSegmentIds set to null.
            segmentIds = createSegmentIds(u.getPresentSegmentIds());
        }
    }

    /**
     * Wraps each non-null Long in a new ID, so [4, null, 7] gives two IDs; null input gives an
     * empty list instead of null.
     */
    private static List<ID> createSegmentIds(List<Long> longIds)
    {
        var ids = new ArrayList<ID>(0);
        if (longIds == null)
            return ids;

        for (Long id : longIds)
        {
            if (id == null)
                continue;
            ids.add(new ID(id));
        }

        return ids;
    }

    public CreateEventEntrySchema getUnsavedEntry()
    {
        return unsavedEntry;
    }

    /**
     * Builds a loaded-entry schema from an unsaved one once the server has assigned id.
     * registrantId, items, inviteEmail and paymentOptionIds are not set by this method.
     */
    public static GetEventEntrySchema convertCreateToGet(long id, CreateEventEntrySchema c)
    {
        return new GetEventEntrySchema()
            .id(id)
            .eventId(c.getEventId())
            .entryClassId(c.getEntryClassId())
            .totalTime(c.getTotalTime())
            .driverId(c.getDriverId())
            .driverName(c.getDriverName())
            .coDriverId(c.getCoDriverId())
            .coDriverName(c.getCoDriverName())
            .vehicleId(c.getVehicleId())
            .vehicleNumber(c.getVehicleNumber())
            .vehicleNumberDisplay(c.getVehicleNumberDisplay())
            .vehicleNumberAlternate(c.getVehicleNumberAlternate())
            .vehicleNumberAlternateTwo(c.getVehicleNumberAlternateTwo())
            .note(c.getNote())
            .paymentOptionId(c.getPaymentOptionId())
            .paid(c.getPaid())
            .paidAmount(c.getPaidAmount())
            .registeredAt(c.getRegisteredAt())
            .attributes(c.getAttributes())
            .presentSegmentIds(c.getPresentSegmentIds())
            ;
    }

    /**
     * Uses the loaded schema if present, else the unsaved one, else returns null. Vehicle and
     * registrant come from the cached IDs rather than the schemas, paymentOptionIds is the edited
     * list (null until setPaymentOptionIds has run), and segments are the cached list reduced to
     * IDs that have an id value.
     */
    public UpdateEventEntrySchema toUpdate()
    {
        var segmentIds = new ArrayList<Long>();
        if (this.segmentIds != null)
        {
            for (ID id : this.segmentIds)
            {
                // Segments whose id value is null are left out, so the request names only segments
                // with a server ID; a list of 3 with one such ID sends 2.
                if (id.id != null)
                    segmentIds.add(id.id);
            }
        }

        if (entry != null)
        {
            return new UpdateEventEntrySchema()
                .eventId(entry.getEventId())
                .registrantId(registrantId != null ? registrantId.id : null)
                .entryClassId(entry.getEntryClassId())
                .totalTime(entry.getTotalTime())
                .driverId(entry.getDriverId())
                .driverName(entry.getDriverName())
                .coDriverId(entry.getCoDriverId())
                .coDriverName(entry.getCoDriverName())
                .vehicleId(vehicleId != null ? vehicleId.id : null)
                .vehicleNumber(entry.getVehicleNumber())
                .vehicleNumberDisplay(entry.getVehicleNumberDisplay())
                .vehicleNumberAlternate(entry.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(entry.getVehicleNumberAlternateTwo())
                .note(entry.getNote())
                .paymentOptionId(entry.getPaymentOptionId())
                .paymentOptionIds(editedPaymentOptionIds)
                .paid(entry.getPaid())
                .paidAmount(entry.getPaidAmount())
                .registeredAt(entry.getRegisteredAt())
                .attributes(entry.getAttributes())
                .presentSegmentIds(segmentIds)
            ;
        }

        if (unsavedEntry != null)
        {
            return new UpdateEventEntrySchema()
                .eventId(unsavedEntry.getEventId())
                .registrantId(registrantId != null ? registrantId.id : null)
                .entryClassId(unsavedEntry.getEntryClassId())
                .totalTime(unsavedEntry.getTotalTime())
                .driverId(unsavedEntry.getDriverId())
                .driverName(unsavedEntry.getDriverName())
                .coDriverId(unsavedEntry.getCoDriverId())
                .coDriverName(unsavedEntry.getCoDriverName())
                .vehicleId(vehicleId != null ? vehicleId.id : null)
                .vehicleNumber(unsavedEntry.getVehicleNumber())
                .vehicleNumberDisplay(unsavedEntry.getVehicleNumberDisplay())
                .vehicleNumberAlternate(unsavedEntry.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(unsavedEntry.getVehicleNumberAlternateTwo())
                .note(unsavedEntry.getNote())
                .paymentOptionId(unsavedEntry.getPaymentOptionId())
                .paymentOptionIds(editedPaymentOptionIds)
                .paid(unsavedEntry.getPaid())
                .paidAmount(unsavedEntry.getPaidAmount())
                .registeredAt(unsavedEntry.getRegisteredAt())
                .attributes(unsavedEntry.getAttributes())
                .presentSegmentIds(segmentIds)
            ;
        }

        return null;
    }


    /**
     * For a loaded entry this builds a new create request, leaving out totalTime and registrantId
     * and taking vehicle and segments from the caches as toUpdate does. For an unsaved entry it
     * returns unsavedEntry itself, whose vehicleId is whatever setVehicleId or updateFrom last
     * wrote.
     */
    public CreateEventEntrySchema toCreate()
    {
        if (entry != null)
        {
            var segmentIds = new ArrayList<Long>();
            if (this.segmentIds != null)
            {
                for (ID id : this.segmentIds)
                {
                    if (id.id != null)
                        segmentIds.add(id.id);
                }
            }

            return new CreateEventEntrySchema()
                .eventId(entry.getEventId())
                .entryClassId(entry.getEntryClassId())
                .driverId(entry.getDriverId())
                .driverName(entry.getDriverName())
                .coDriverId(entry.getCoDriverId())
                .coDriverName(entry.getCoDriverName())
                .vehicleId(vehicleId != null ? vehicleId.id : null)
                .vehicleNumber(entry.getVehicleNumber())
                .vehicleNumberDisplay(entry.getVehicleNumberDisplay())
                .vehicleNumberAlternate(entry.getVehicleNumberAlternate())
                .vehicleNumberAlternateTwo(entry.getVehicleNumberAlternateTwo())
                .note(entry.getNote())
                .paymentOptionId(entry.getPaymentOptionId())
                .paymentOptionIds(editedPaymentOptionIds)
                .paid(entry.getPaid())
                .paidAmount(entry.getPaidAmount())
                .registeredAt(entry.getRegisteredAt())
                .attributes(entry.getAttributes())
                .presentSegmentIds(segmentIds)
            ;
        }

        if (unsavedEntry != null)
            return unsavedEntry;

        return null;
    }

    ///////////////////////////////////////////
    // Queries
    ///////////////////////////////////////////

    public static UIEventEntry getByVehicleNumber(EventState s, int vehicleNumber)
    {
        // Returns the first entry in state order whose number matches, or null; use
        // getAllByVehicleNumber when numbers can repeat.
        for (var e : s.entries)
        {
            Integer n = e.getVehicleNumber();
            if (n != null && n == vehicleNumber)
                return e;
        }
        return null;
    }

    public static List<UIEventEntry> getAllByVehicleNumber(EventState s, int vehicleNumber)
    {
        var ret = new ArrayList<UIEventEntry>(0);
        for (var e : s.entries)
        {
            // Objects.equals boxes vehicleNumber, so entries with no number never match.
            if (Objects.equals(e.getVehicleNumber(), vehicleNumber))
                ret.add(e);
        }
        return ret;
    }

    // Returns a map of vehicle number to list of entries with that number, but only for numbers duplicated
    public static Map<Integer,List<UIEventEntry>> getEntriesByDuplicatedVehicleNumber(EventState s)
    {
        // First pass groups every numbered entry by vehicle number in state order; entries without
        // a number are skipped.
        var all = new HashMap<Integer,List<UIEventEntry>>();
        for (var e : s.entries)
        {
            Integer n = e.getVehicleNumber();
            if (n == null)
                continue;

            var list = all.get(n);
            if (list == null)
                all.put(n, new ArrayList<UIEventEntry>(List.of(e)));
            else
                list.add(e);
        }

        // Second pass keeps only groups with more than one entry, e.g. numbers 5, 5 and 9 give a
        // map holding just 5 with two entries. The returned lists are the same objects built in
        // the first pass.
        var ret = new HashMap<Integer, List<UIEventEntry>>(0);
        for (var kv : all.entrySet())
        {
            Integer n = kv.getKey();
            var list = all.get(n);
            if (list.size() > 1)
                ret.put(n, list);
        }

        return ret;
    }

    ///////////////////////////////////////////
    // Getters & Setters
    ///////////////////////////////////////////

    public ID getId()
    {
        return id;
    }

    public ID getRegistrantId()
    {
        return registrantId;
    }

    public List<EntryAttributeSchema> getAttributes()
    {
        // The loaded schema wins when both exist; null means no schema is present or it has no
        // attributes.
        if (entry != null)
            return entry.getAttributes();

        if (unsavedEntry != null)
            return unsavedEntry.getAttributes();

        return null;
    }

    public void setAttributes(List<EntryAttributeSchema> a)
    {
        // Writes to both schemas when both exist, so whichever one is read or sent later has the
        // value.
        if (entry != null)
            entry.setAttributes(a);

        if (unsavedEntry != null)
            unsavedEntry.setAttributes(a);
    }

    /**
     * Prefers the cached class ID; otherwise wraps the schema's entryClassId in a new ID on every
     * call, possibly with a null id value. Callers must compare the result with equals, as
     * getCompClass does, not by reference.
     */
    public ID getCompClassId()
    {
        if (this.compClassId != null)
            return this.compClassId;

        if (entry != null)
            return new ID(entry.getEntryClassId());

        if (unsavedEntry != null)
            return new ID(unsavedEntry.getEntryClassId());

        return null;
    }

    public void setCompClassId(ID id)
    {
        this.compClassId = id;
        // The schemas only take a server class ID, so a class whose id value is null is kept in
        // the cache alone until it has one.
        if (id.id != null)
        {
            if (entry != null)
                entry.setEntryClassId(id.id);

            if (unsavedEntry != null)
                unsavedEntry.setEntryClassId(id.id);
        }
    }

    /**
     * Linear scan of the state's classes comparing IDs with equals; returns null when none
     * matches.
     */
    public UICompClass getCompClass(EventState s)
    {
        var cc = s.compClasses;
        var id = getCompClassId();

        for (var c : cc)
        {
            if (Objects.equals(c.getId(), id))
                return c;
        }

        return null;
    }

    public Integer getVehicleNumber()
    {
        if (entry != null)
            return entry.getVehicleNumber();

        if (unsavedEntry != null)
            return unsavedEntry.getVehicleNumber();

        return null;
    }

    /**
     * Prefers non-empty display text, then the plain number as text, checking the loaded schema
     * fully before the unsaved one; e.g. display "" with number 42 gives "42".
     */
    public String getVehicleNumberDisplay()
    {
        if (entry != null)
        {
            String display = entry.getVehicleNumberDisplay();
            if (display != null && !display.isEmpty())
                return display;
            Integer num = entry.getVehicleNumber();
            if (num != null)
                return String.valueOf(num);
        }

        if (unsavedEntry != null)
        {
            String display = unsavedEntry.getVehicleNumberDisplay();
            if (display != null && !display.isEmpty())
                return display;
            Integer num = unsavedEntry.getVehicleNumber();
            if (num != null)
                return String.valueOf(num);
        }

        return null;
    }

    /**
     * Writes number and display together so the two getters agree; a null display makes
     * getVehicleNumberDisplay fall back to the number's digits.
     */
    public void setVehicleNumber(String display, int vehicleNumber)
    {
        if (entry != null)
        {
            entry.setVehicleNumber(vehicleNumber);
            entry.setVehicleNumberDisplay(display);
        }

        if (unsavedEntry != null)
        {
            unsavedEntry.setVehicleNumber(vehicleNumber);
            unsavedEntry.setVehicleNumberDisplay(display);
        }
    }

    public String getNote()
    {
        if (entry != null)
            return entry.getNote();

        if (unsavedEntry != null)
            return unsavedEntry.getNote();

        return null;
    }

    public void setNote(String note)
    {
        if (entry != null)
            entry.setNote(note);

        if (unsavedEntry != null)
            unsavedEntry.setNote(note);
    }

    /**
     * Only the loaded schema is read, so an unsaved entry gives null here.
     */
    public String getInviteEmail()
    {
        if (entry != null)
            return entry.getInviteEmail();

        return null;
    }

    public ID getVehicleId()
    {
        return vehicleId;
    }

    /*
     * The entry only stores the vehicle's ID. This looks the vehicle up first among the driver's vehicles,
     * then among the global vehicles, and finally among all competitors' vehicles.
     */
    public UIVehicle getVehicle(EventState s)
    {
        // The driver's own vehicle list is tried first; a vehicle not found there still falls
        // through to the global and full scans below.
        UICompetitor registrant = getDriver(s);
        ID vid = getVehicleId();

        if (registrant != null)
        {
            // This is more performant than the full scan below
            List<UIVehicle> vehicles = s.vehiclesByCompetitor.get(registrant.getId());
            if (vehicles != null)
            {
                for (UIVehicle v : vehicles)
                {
                    if (v.getId().equals(vid))
                        return v;
                }
            }
        }

        for (UIVehicle v : s.globalVehicles)
        {
            if (v.getId().equals(vid))
                return v;
        }

        // This full scan also revisits the driver's list and returns the first match in the map's
        // iteration order.
        for (List<UIVehicle> vs : s.vehiclesByCompetitor.values())
        {
            for (UIVehicle v : vs)
            {
                if (v.getId().equals(vid))
                    return v;
            }
        }

        return null;
    }

    public String getRegisteredAt()
    {
        if (entry != null)
            return entry.getRegisteredAt();

        if (unsavedEntry != null)
            return unsavedEntry.getRegisteredAt();

        return null;
    }

    public void setRegisteredAt(String dateString)
    {
        if (entry != null)
            entry.setRegisteredAt(dateString);

        if (unsavedEntry != null)
            unsavedEntry.setRegisteredAt(dateString);
    }

    public Long getPaymentOptionId()
    {
        if (entry != null)
            return entry.getPaymentOptionId();

        if (unsavedEntry != null)
            return unsavedEntry.getPaymentOptionId();

        return null;
    }

    /**
     * Sets the single option field only; setPaymentOptionIds calls this with the first chosen
     * option and also rebuilds the items.
     */
    public void setPaymentOptionId(Long id)
    {
        if (entry != null)
            entry.setPaymentOptionId(id);

        if (unsavedEntry != null)
            unsavedEntry.setPaymentOptionId(id);
    }

    /**
     * Cleans the chosen options by dropping nulls and later repeats while keeping first-seen
     * order, e.g. [3, null, 5, 3] becomes [3, 5]. That list is remembered for requests, its first
     * element becomes the single paymentOptionId, a loaded entry's items are rebuilt to match it,
     * and an unsaved entry gets its own copy of the list.
     */
    public void setPaymentOptionIds(List<Long> ids)
    {
        // Remember which payment options the UI edited for this entry so the
        // update can include the complete desired set.
        var cleaned = new ArrayList<Long>();
        if (ids != null)
        {
            for (Long id : ids)
            {
                if (id != null && !cleaned.contains(id))
                    cleaned.add(id);
            }
        }
        editedPaymentOptionIds = cleaned;

        // Keep the single option field set to the first option, and update the detailed item list.
        setPaymentOptionId(cleaned.isEmpty() ? null : cleaned.get(0));

        // Update entry items to include the selected options
        if (entry != null)
        {
            // Items already on the entry are reused for options that stay selected; items for
            // deselected options are dropped because newItems only ever holds selected options, in
            // the cleaned order.
            List<EventEntryItemSchema> existing = entry.getItems() != null ? entry.getItems() : List.of();
            var newItems = new java.util.ArrayList<EventEntryItemSchema>(cleaned.size());
            for (Long id : cleaned)
            {
                // find existing item for this option
                EventEntryItemSchema found = null;
                for (EventEntryItemSchema it : existing)
                {
                    if (Objects.equals(it.getPaymentOptionId(), id))
                    {
                        found = it;
                        break;
                    }
                }
                // A reused item keeps its paid state and other data, so re-selecting an option
                // already paid for does not reset it.
                if (found != null)
                {
                    newItems.add(found);
                }
                else
                {
                    // Create a minimal item to represent the selected payment option
                    var item = new EventEntryItemSchema().paymentOptionId(id).paid(false);
                    newItems.add(item);
                }
            }
            entry.setItems(newItems);
        }

        // An empty selection is stored as null on the unsaved schema, while editedPaymentOptionIds
        // keeps the empty list.
        if (unsavedEntry != null)
            unsavedEntry.paymentOptionIds(cleaned.isEmpty() ? null : new ArrayList<>(cleaned));
    }

    /**
     * Never returns null; an unsaved entry always gives an empty list, since only the loaded
     * schema carries items.
     */
    public List<EventEntryItemSchema> getItems()
    {
        if (entry != null && entry.getItems() != null)
            return entry.getItems();
        return List.of();
    }

    /**
     * Joins the option names with ", " in getPaymentOptionIds order, skipping IDs missing from the
     * map; e.g. options 3 and 5 with only 3 named "Run" gives "Run", and no names at all gives
     * null.
     */
    public String getPaymentOptionsDisplay(Map<Long,String> optionNamesById)
    {
        var ids = getPaymentOptionIds();
        var names = new ArrayList<String>(ids.size());
        for (Long id : ids)
        {
            String name = optionNamesById.get(id);
            if (name != null)
                names.add(name);
        }
        return names.isEmpty() ? null : String.join(", ", names);
    }

    /**
     * Item options come first, in item order, and repeat if two items share an option. For an
     * unsaved entry getItems is empty, so the edited list or the single option field decides.
     */
    public List<Long> getPaymentOptionIds()
    {
        var out = new ArrayList<Long>(0);
        for (EventEntryItemSchema it : getItems())
        {
            if (it.getPaymentOptionId() != null)
                out.add(it.getPaymentOptionId());
        }
        // Fall back to the locally edited options, then to the single option field.
        if (out.isEmpty() && editedPaymentOptionIds != null)
            out.addAll(editedPaymentOptionIds);
        if (out.isEmpty())
        {
            Long legacy = getPaymentOptionId();
            if (legacy != null)
                out.add(legacy);
        }
        return out;
    }

    /**
     * Deferred payments are looked up by the server ID, so an entry without one has none.
     */
    public UIDeferredPayment getDeferredPayment(EventState s)
    {
        if (id == null || id.id == null)
            return null;
        return s.getDeferredPaymentForEntry(id.id);
    }

    public boolean hasPendingDeferredPayment(EventState s)
    {
        UIDeferredPayment defp = getDeferredPayment(s);
        return defp != null && defp.isPending();
    }

    public boolean hasFailedDeferredPayment(EventState s)
    {
        UIDeferredPayment defp = getDeferredPayment(s);
        return defp != null && defp.isFailed();
    }

    public boolean isPaid()
    {
        // Reads the loaded schema first; with neither schema present the entry counts as unpaid.
        if (entry != null) { return entry.getPaid(); }
        if (unsavedEntry != null) { return unsavedEntry.getPaid(); }
        return false;
    }

    public void setIsPaid(boolean paid)
    {
        if (entry != null)
            entry.setPaid(paid);

        if (unsavedEntry != null)
            unsavedEntry.setPaid(paid);
    }

    // Keeps the cached vehicle ID and the schema's vehicle ID in sync
    public void setVehicleId(ID vehicleId)
    {
        this.vehicleId = vehicleId;
        if (entry != null)
            entry.setVehicleId(vehicleId != null ? vehicleId.id : null);
        if (unsavedEntry != null)
            unsavedEntry.setVehicleId(vehicleId != null ? vehicleId.id : null);
    }

    public boolean isSaved() { return id.id != null; }
    
    ///////////////////////////////////////////
    // UI Helpers
    ///////////////////////////////////////////

    public String getDisplayVehicle(EventState s)
    {
        // The vehicle may be null when no lookup in getVehicle matches; formatting that case is
        // left to UIVehicle.displayString.
        UIVehicle v = getVehicle(s);
        return UIVehicle.displayString(v);
    }

    public int getRunCount(EventState s)
    {
        // A null date counts runs on every date.
        return getRunCount(s, null);
    }

    /**
     * Counts the state's run results for this entry, skipping tossed runs and runs without an
     * entry ID. With a date, a run counts only if its server time, converted by
     * Dates.serverToLocal, falls on that local date; a missing or unparsable time drops the run
     * instead of failing the whole count.
     */
    public int getRunCount(EventState s, LocalDate date)
    {
        int count = 0;
        for (UIRunResult r : s.runResults)
        {
            if (r.isTossed())
                continue;

            ID entryId = r.getEntryId();
            if (entryId == null)
                continue;
            if (!entryId.equals(this.getId()))
                continue;

            if (date != null)
            {
                // Only count runs on the specified date
                String when = r.getWhen();
                if (when == null)
                    continue;
                try
                {
                    LocalDateTime runTime = Dates.serverToLocal(when);
                    LocalDate runDate = runTime.toLocalDate();
                    if (!runDate.equals(date))
                        continue;
                }
                catch (Exception e)
                {
                    // If we can't parse the date, skip this run
                    continue;
                }
            }

            count++;
        }

        return count;
    }

    public ID getDriverId()
    {
        // Returns a new ID on each call from the loaded schema first; a loaded entry with no
        // driver falls back to the unsaved schema's driver.
        if (entry != null && entry.getDriverId() != null)
            return new ID(entry.getDriverId());
        if (unsavedEntry != null && unsavedEntry.getDriverId() != null)
            return new ID(unsavedEntry.getDriverId());
        return null;
    }

    public ID getCoDriverId()
    {
        if (entry != null && entry.getCoDriverId() != null)
            return new ID(entry.getCoDriverId());
        if (unsavedEntry != null && unsavedEntry.getCoDriverId() != null)
            return new ID(unsavedEntry.getCoDriverId());
        return null;
    }

    public UICompetitor getDriver(EventState s)
    {
        UICompetitor c = null;
        // A driver ID that resolves to no competitor in the state does not end the search; the
        // unsaved schema's driver is tried next.
        if (entry != null && entry.getDriverId() != null)
        {
            c = UICompetitor.getById(s, new ID(entry.getDriverId()));
            if (c != null)
                return c;
        }
        if (unsavedEntry != null && unsavedEntry.getDriverId() != null)
        {
            c = UICompetitor.getById(s, new ID(unsavedEntry.getDriverId()));
            if (c != null)
                return c;
        }
        return null;
    }

    public UICompetitor getCoDriver(EventState s)
    {
        UICompetitor c = null;
        if (entry != null && entry.getCoDriverId() != null)
        {
            c = UICompetitor.getById(s, new ID(entry.getCoDriverId()));
            if (c != null)
                return c;
        }
        if (unsavedEntry != null && unsavedEntry.getCoDriverId() != null)
        {
            c = UICompetitor.getById(s, new ID(unsavedEntry.getCoDriverId()));
            if (c != null)
                return c;
        }
        return null;
    }

    public String getDriverName(EventState s)
    {
        // Priority: 1) entry driverName, 2) entry driverId or registrantId, 3) unsavedEntry, 4) owning registration's registrant
        if (entry != null)
        {
            if (entry.getDriverName() != null && entry.getDriverName().length() > 0)
                return entry.getDriverName();

            // The registrant is used only when the loaded entry has no driver ID; a driver ID with
            // no matching competitor skips the registrant and moves on.
            if (entry.getDriverId() != null)
            {
                UICompetitor c = UICompetitor.getById(s, new ID(entry.getDriverId()));
                if (c != null)
                    return c.getName();
            }
            else if (entry.getRegistrantId() != null)
            {
                UICompetitor c = UICompetitor.getById(s, new ID(entry.getRegistrantId()));
                if (c != null)
                    return c.getName();
            }
        }
        
        if (unsavedEntry != null)
        {
            if (unsavedEntry.getDriverName() != null && !unsavedEntry.getDriverName().isEmpty())
                return unsavedEntry.getDriverName();
            
            if (unsavedEntry.getDriverId() != null)
            {
                UICompetitor c = UICompetitor.getById(s, new ID(unsavedEntry.getDriverId()));
                if (c != null)
                    return c.getName();
            }
        }

        // Last resort, reached for unsaved entries without a driver and for loaded ones whose
        // lookups failed: the registrant of the registration the state says owns this entry.
        UIRegistration reg = s.getOwningRegistrationForEntry(this);
        if (reg != null && reg.getRegistrantId() != null)
        {
            UICompetitor c = UICompetitor.getById(s, reg.getRegistrantId());
            if (c != null)
                return c.getName();
        }

        return null;
    }

    public void setDriverName(String name)
    {
        if (entry != null)
            entry.setDriverName(name);
        if (unsavedEntry != null)
            unsavedEntry.setDriverName(name);
    }

    /**
     * A null argument changes nothing, so the current driver stays set; a non-null ID writes its
     * id value, which may be null.
     */
    public void setDriverId(ID competitorId)
    {
        if (entry != null && competitorId != null)
            entry.setDriverId(competitorId.id);
        if (unsavedEntry != null && competitorId != null)
            unsavedEntry.setDriverId(competitorId.id);
    }

    public void setCoDriverName(String name)
    {
        if (entry != null)
            entry.setCoDriverName(name);
        if (unsavedEntry != null)
            unsavedEntry.setCoDriverName(name);
    }

    /**
     * Keeps penalties whose entry ID equals this entry's ID; with includeRunPenalties false, those
     * tied to a run result are left out so only entry-level ones remain.
     */
    public List<UIPenalty> getPenalties(EventState s, boolean includeRunPenalties)
    {
        var entryId = this.getId();
        var l = new ArrayList<UIPenalty>(0);
        for (UIPenalty p : s.penalties)
        {
            if (!entryId.equals(p.getEntryId()))
                continue;
            if (!includeRunPenalties && p.getRunResultId() != null)
                continue;
            l.add(p);
        }
        return l;
    }

    public String getCoDriverName(EventState s)
    {
        // Priority: 1) entry coDriverName, 2) entry coDriverId, 3) unsavedEntry coDriverName
        if (entry != null)
        {
            if (entry.getCoDriverName() != null && entry.getCoDriverName().length() > 0)
                return entry.getCoDriverName();

            if (entry.getCoDriverId() != null)
            {
                UICompetitor c = UICompetitor.getById(s, new ID(entry.getCoDriverId()));
                if (c != null)
                    return c.getName();
            }
        }
        
        // For the unsaved schema only the name text is used; its co-driver ID is never looked up.
        if (unsavedEntry != null)
        {
            if (unsavedEntry.getCoDriverName() != null && !unsavedEntry.getCoDriverName().isEmpty())
                return unsavedEntry.getCoDriverName();
            return null;
        }
        return null;
    }

    /**
     * Driver then co-driver separated by one space; with no driver the result starts with a space,
     * e.g. " Ann", and with neither it is empty.
     */
    public String getNames(EventState s)
    {
        String str = "";

        String name = this.getDriverName(s);
        if (name != null)
            str += name;

        name = this.getCoDriverName(s);
        if (name != null)
            str += " " + name;

        return str;        
    }

    /**
     * Check if this entry matches the search query, returning a weighted score
     * Higher scores indicate better matches
     * 
     * Scores:
     * 100 = Exact car number with matching display format, payment status
     * 98  = Exact car number
     * 95  = Vehicle color, make or model
     * 90  = Partial car number
     * 85  = Display vehicle starts with query
     * 80  = Competition class short name
     * 75  = Competition class long name
     * 70  = Driver name starts with query
     * 65  = Co-driver name starts with query
     * 50  = Driver name contains query
     * 45  = Co-driver name contains query
     * 40  = Display vehicle contains query
     * 30  = Notes contain query
     * 20  = Competition class long name contains query
     * 
     * @param query The search query
     * @return Score > 0 if matches (higher is better), 0 if no match
     */
    public int matchesSearchQuery(EventState s, String query)
    {
        // q is lower-cased for the text checks, but the exact-display check below compares the raw
        // query.
        String q = query.toLowerCase();
        
        // Support searching for car numbers with or without a preceding #
        {
            try 
            {
                // replace removes every '#', not only the leading one, so "#1#2" becomes "12".
                if (q.startsWith("#"))
                    q = q.replace("#", "");

                // A non-numeric query throws NumberFormatException here and goes on to the text
                // checks, as does a numeric one that matches no number.
                Integer qInt = Integer.parseInt(q);
                Integer taggedNum = this.getVehicleNumber();
                String taggedStr  = this.getVehicleNumberDisplay();
                // With query "#42" and number 42, the display must be exactly "#42" to score 100,
                // so a display of "42" scores 98.
                if (qInt.equals(taggedNum)) 
                {
                    // Exact vehicle number match - highest priority
                    if (taggedStr != null && taggedStr.equals(query))
                        return 100;  // Exact display format match
                    return 98;  // Exact number match
                }
                // The partial match compares decimal text, e.g. query 2 against number 123 gives
                // 90.
                if (String.valueOf(taggedNum).contains(String.valueOf(qInt)))
                    return 90;  // Partial number match
            } 
            catch (NumberFormatException e) 
            {
                // not numeric, continue
            }
        }

        // Support searching by vehicle properties (color, make, model)
        {
            // Each block returns on its first hit, so the order of blocks, not the score, decides
            // the result; e.g. a driver name containing the query returns 50 before the
            // display-vehicle starts-with check worth 85 is reached.
            var vehicle = this.getVehicle(s);
            if (vehicle != null)
            {
                String c = vehicle.getColor();
                if (c != null && c.equalsIgnoreCase(q))
                    return 95;  // Exact color match
                
                String m = vehicle.getMake();
                if (m != null && m.equalsIgnoreCase(q))
                    return 95;  // Exact make match
                    
                String mo = vehicle.getModel();
                if (mo != null && mo.equalsIgnoreCase(q))
                    return 95;  // Exact model match
            }
        }

        // Search for unique payment status
        {
            // Payment keywords are tested after the vehicle fields, so a vehicle whose color, make
            // or model equals "paid" returns 95 first.
            if (q.equals("unpaid") && !this.isPaid())
                return 100;  // Unique payment status

            if (q.equals("paid") && this.isPaid())
                return 100;  // Unique payment status
        }

        // Search class - high priority for exact match
        {
            var cc = this.getCompClass(s);
            if (cc != null) 
            {
                String classShort = cc.getNameShort();
                if (classShort != null)
                {
                    classShort = classShort.toLowerCase();
                    if (classShort.equals(q))
                        return 80;  // Exact class match
                }
                
                String classLong = cc.getName();
                if (classLong != null)
                {
                    classLong = classLong.toLowerCase();
                    if (classLong.equals(q))
                        return 75;  // Exact long class match
                    // A partial long-name hit returns 20 and ends the search, so an entry whose
                    // driver name also starts with the query still scores 20.
                    if (classLong.contains(q))
                        return 20;  // Partial long class match
                }
            }
        }

        // Search driver name - prioritize starts-with
        {
            String driverName = this.getDriverName(s);
            if (driverName != null)
            {
                driverName = driverName.toLowerCase();
                if (driverName.startsWith(q))
                    return 70;  // Driver name starts with query
                if (driverName.contains(q))
                    return 50;  // Driver name contains query
            }
        }

        // Search co-driver name
        {
            String coDriverName = this.getCoDriverName(s);
            if (coDriverName != null)
            {
                coDriverName = coDriverName.toLowerCase();
                if (coDriverName.startsWith(q))
                    return 65;  // Co-driver name starts with query
                if (coDriverName.contains(q))
                    return 45;  // Co-driver name contains query
            }
        }
        
        // Search display vehicle string
        {
            String dispV = this.getDisplayVehicle(s);
            if (dispV != null)
            {
                dispV = dispV.toLowerCase();
                if (dispV.startsWith(q))
                    return 85;  // Display vehicle starts with query
                if (dispV.contains(q))
                    return 40;  // Display vehicle contains query
            }
        }

        // Search note
        if (this.getNote() != null && this.getNote().toLowerCase().contains(q))
            return 30;  // Note contains query

        // No match
        return 0;
    }

    /**
     * Two wrappers are equal when their IDs are equal, whatever their schemas hold; hashCode uses
     * the same ID so the two stay consistent in hash-based collections.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIEventEntry that = (UIEventEntry)o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    public String toReadable(EventState s)
    {
        // Default form: class included, no vehicle, no run count.
        return toReadable(s, false, true, null);
    }

    public String toReadable(EventState s, boolean includeCompClass)
    {
        return toReadable(s, false, includeCompClass, null);
    }

    /**
     * Builds "#" plus the number display, or "(no number)", then optionally the class short name,
     * the driver and co-driver names from getNames, the vehicle's string form when
     * includeRegistrant is true, and a run count for the given date; e.g. number 7, class "SS",
     * driver "Ann" and one run gives "#7 SS Ann (1 run today)".
     */
    public String toReadable(EventState s, boolean includeRegistrant, boolean includeCompClass, LocalDate date)
    {
        String str = "";
        String car = this.getVehicleNumberDisplay();
        if (car != null)
            str += "#" + car;
        else
            str += "(no number)";
        if (includeCompClass)
        {
            UICompClass cc = this.getCompClass(s);
            if (cc != null)
                str += " " + cc.getNameShort();
        }
        str += " " + this.getNames(s);

        if (includeRegistrant)
        {
            UIVehicle v = this.getVehicle(s);
            if (v != null)
                str += " " + v;
        }
        
        if (date != null)
        {
            int runCount = this.getRunCount(s, date);
            str += " (" + runCount + " run" + (runCount == 1 ? "" : "s") + " today)";
        }
        return str;
    }

    ///////////////////////////////////////////
    // Segment Management
    ///////////////////////////////////////////

    public List<ID> getSegmentIds()
    {
        return segmentIds;
    }

    public void setSegmentIds(List<ID> ids)
    {
        // Stores the given list itself, so later addSegment and removeSegment calls change the
        // caller's list too.
        this.segmentIds = ids;
    }

    public void addSegment(ID id)
    {
        // Creates the list on first use, and skips an ID already present by equals so each segment
        // appears once.
        if (segmentIds == null)
            segmentIds = new ArrayList<>(1);
        if (!segmentIds.contains(id))
            segmentIds.add(id);
    }

    public void removeSegment(ID id)
    {
        if (segmentIds == null)
            return;
        // Removes the first element equal to id; nothing happens when it is absent.
        segmentIds.remove(id);
    }

    public boolean hasSegment(ID id)
    {
        if (segmentIds == null)
            return false;
        return segmentIds.contains(id);
    }

    /**
     * Get the UIEventSegment objects that this entry is registered for.
     */
    public List<UIEventSegment> getSegments(EventState s)
    {
        var result = new ArrayList<UIEventSegment>(0);
        if (segmentIds != null)
        {
            // For each segment ID the first state segment with an equal ID is taken; IDs with no
            // matching segment are skipped, and the result is then put in segment order by
            // UIEventSegment.sortByOrder.
            for (ID segId : segmentIds)
            {
                for (UIEventSegment seg : s.segments)
                {
                    if (seg.getId().equals(segId))
                    {
                        result.add(seg);
                        break;
                    }
                }
            }
        }
        return UIEventSegment.sortByOrder(result);
    }
}
