/*
 * Wraps one registration for the UI, backed either by a server RegistrationSchema or by a pending
 * CreateRegistrationSchema, and keeps ID values for itself, its registrant and its entries, plus a
 * list of UIRegistrationAddOn wrappers. The public constructors set only one of the two schema
 * fields. updateFromServer later swaps a pending schema for the server's and carries over entries
 * and add-ons whose ID is local. toCreate and toUpdate build request schemas from the current
 * entry list and drop entries whose id is null. Equality and hashing use only the id field.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateRegistrationSchema;
import com.dormerix.model.RegistrationAddOnSchema;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.model.UpdateRegistrationSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class UIRegistration {
    /**
     * Set by the RegistrationSchema constructor and updateFromServer; the create constructor
     * leaves it null.
     */
    private RegistrationSchema registration = null;
    /**
     * Set only by the create constructor; updateFromServer clears it, and updateFrom copies it as
     * is.
     */
    private CreateRegistrationSchema unsavedRegistration = null;

    @NotNull
    private ID id = null;
    private ID registrantId = null;
    private List<ID> entryIds = null;
    private List<UIRegistrationAddOn> addOns = new ArrayList<>(0);

    private UIRegistration() {
        registration = null;
        unsavedRegistration = null;
        id = null;
        registrantId = null;
        entryIds = null;
        addOns = new ArrayList<>(0);
    }

    public UIRegistration(RegistrationSchema from) {
        registration = from;
        unsavedRegistration = null;

        id = new ID(from.getId());
        registrantId = from.getRegistrantId() != null ? new ID(from.getRegistrantId()) : null;

        // Assumes getEntryIds() is non-null. Add-ons, by contrast, may be null, and then the list
        // stays empty.
        entryIds = from.getEntryIds().stream().map(ID::new).collect(Collectors.toList());

        addOns = new ArrayList<>(0);
        if (from.getAddOns() != null) {
            for (RegistrationAddOnSchema addOn : from.getAddOns()) {
                // Each add-on wrapper is tied to this registration's id.
                addOns.add(new UIRegistrationAddOn(addOn, id));
            }
        }
    }

    public UIRegistration(ID id, ID registrantId, CreateRegistrationSchema from, List<ID> entryIds) {
        registration = null;
        unsavedRegistration = from;

        this.id = id;
        this.registrantId = registrantId;

        // The list is stored as passed, not copied; createNew passes its own copy.
        this.entryIds = entryIds;

        addOns = new ArrayList<>(0);
    }

    public static UIRegistration createNew(ID registrantId, List<ID> entryIds) {
        // Entries with a null id are left out of the schema but kept in the UI list. For example,
        // three entries, one with a null id, give two longs in the schema and three IDs here.
        List<Long> entryIdLongs = entryIds.stream().filter(i -> i.id != null).map(i -> i.id).collect(Collectors.toList());
        CreateRegistrationSchema registration = new CreateRegistrationSchema().registrantId(registrantId != null ? registrantId.id : null).entryIds(entryIdLongs);
        return new UIRegistration(ID.createLocal(), registrantId, registration, new ArrayList<>(entryIds));
    }


    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public ID getRegistrantId() {
        return registrantId;
    }

    public List<ID> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<ID> entryIds) {
        this.entryIds = entryIds;
        // The list is stored as given, and its non-null ids are also written into whichever schema
        // is present, so getRegistration or getUnsavedRegistration reflects the change.
        List<Long> ids = entryIds.stream().filter(i -> i.id != null).map(i -> i.id).collect(Collectors.toList());

        if (registration != null)
            registration.setEntryIds(ids);
        if (unsavedRegistration != null)
            unsavedRegistration.setEntryIds(ids);
    }

    public List<UIRegistrationAddOn> getAddOns() {
        return addOns;
    }

    public void setAddOns(List<UIRegistrationAddOn> addOns) {
        this.addOns = addOns;
    }

    public void addAddOn(UIRegistrationAddOn addOn) {
        // setAddOns can store null, so the list is recreated on demand.
        if (addOns == null)
            addOns = new ArrayList<>(0);
        addOns.add(addOn);
    }

    public void removeAddOn(ID addOnId) {
        if (addOns != null) {
            // Matching uses ID.equals on getId(), and every match is removed.
            addOns.removeIf(addOn -> addOn.getId().equals(addOnId));
        }
    }


    public CreateRegistrationSchema toCreate() {
        if (unsavedRegistration != null) {
            // The pending schema is re-synced from entryIds and returned itself, not a copy, so
            // edits to the result change this object. The UI add-on list is not read in either
            // branch.
            List<Long> ids = entryIds.stream().filter(i -> i.id != null).map(i -> i.id).collect(Collectors.toList());

            unsavedRegistration.setEntryIds(ids);
            return unsavedRegistration;
        } else if (registration != null)
            return new CreateRegistrationSchema().registrantId(registration.getRegistrantId()).entryIds(registration.getEntryIds()).addOns(registration.getAddOns());
        else
            return null;
    }

    public UpdateRegistrationSchema toUpdate() {
        // Only entries and registrant are sent. The registrant is set only when its id is
        // non-null, so otherwise the field stays unset.
        List<Long> ids = entryIds.stream().filter(i -> i.id != null).map(i -> i.id).collect(Collectors.toList());

        UpdateRegistrationSchema updateRegistration = new UpdateRegistrationSchema().entryIds(ids);
        if (registrantId != null && registrantId.id != null)
            updateRegistration.setRegistrantId(registrantId.id);

        return updateRegistration;
    }

    public static RegistrationSchema convertCreateToGet(Long id, CreateRegistrationSchema unsavedRegistration) {
        // Builds a server-shaped schema from a create schema and an assigned id, turning null
        // add-ons into an empty list.
        return new RegistrationSchema().id(id).registrantId(unsavedRegistration.getRegistrantId()).entryIds(unsavedRegistration.getEntryIds()).addOns(unsavedRegistration.getAddOns() != null ? unsavedRegistration.getAddOns() : new ArrayList<>(0));
    }

    public void updateFromServer(RegistrationSchema fromServer) {
        // The current add-on and entry lists are captured before they are replaced, so local ones
        // can be carried over.
        List<UIRegistrationAddOn> unsaved = addOns;
        List<ID> unsavedEntryIds = entryIds;
        registration = fromServer;
        unsavedRegistration = null;

        id = new ID(registration.getId());
        registrantId = registration.getRegistrantId() != null ? new ID(registration.getRegistrantId()) : null;
        // Assumes the server schema has a non-null entry list.
        entryIds = registration.getEntryIds().stream().map(ID::new).collect(Collectors.toList());
        // Keep entries that exist only locally (not uploaded yet), as for add-ons below
        if (unsavedEntryIds != null) {
            // Local entries go after the server's. For example, server [5, 7] with a previous list
            // [5, L] gives [5, 7, L].
            unsavedEntryIds.stream().filter(ID::isLocal).forEach(entryIds::add);
        }

        addOns = new ArrayList<>();
        if (registration.getAddOns() != null) {
            for (RegistrationAddOnSchema addOn : registration.getAddOns()) {
                addOns.add(new UIRegistrationAddOn(addOn, id));
            }
        }

        // Keep add-ons that exist only locally, attached to the saved registration
        if (unsaved != null) {
            for (UIRegistrationAddOn addOn : unsaved) {
                if (addOn.getId().isLocal()) {
                    // Re-points the carried-over add-on to the id just taken from the server.
                    addOn.setRegistrationId(id);
                    addOns.add(addOn);
                }
            }
        }
    }

    /**
     * Copies everything except id. The lists are shallow copies, so the add-on objects are shared
     * with the source; a null source entryIds throws.
     */
    public void updateFrom(UIRegistration registration) {
        this.registration = registration.registration;
        unsavedRegistration = registration.unsavedRegistration;

        registrantId = registration.registrantId;
        entryIds = new ArrayList<>(registration.entryIds);

        addOns = registration.addOns != null ? new ArrayList<>(registration.addOns) : new ArrayList<>(0);
    }

    public boolean isSaved() {
        // Depends only on the id field inside the ID, not on which schema is held.
        return id.id != null;
    }

    public boolean hasEntry(ID entryId) {
        // Linear scan using ID.equals.
        for (ID existing : entryIds) {
            if (existing.equals(entryId))
                return true;
        }
        return false;
    }

    public RegistrationSchema getRegistration() {
        return registration;
    }

    public CreateRegistrationSchema getUnsavedRegistration() {
        return unsavedRegistration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIRegistration that = (UIRegistration) o;
        // Since only id counts, setId or updateFromServer changes the hash, so an instance held in
        // a hash-based collection must be removed and re-added around such a change.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String toReadable() {
        // For example, one entry gives "Add-ons group (1 entry)" and three give "Add-ons group (3
        // entries)".
        StringBuilder readable = new StringBuilder("Add-ons group (");

        readable.append(entryIds.size());

        readable.append(" ");
        readable.append((entryIds.size() == 1) ? "entry" : "entries");
        readable.append(")");

        return readable.toString();
    }
}
