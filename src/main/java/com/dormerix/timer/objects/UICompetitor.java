/*
 * Wraps a competitor that is either saved on the server or waiting to be created, and reads name,
 * email and phone from whichever schema is present. The ID is final and is the key for the event
 * state's competitor and vehicle maps. Equality and hashing use the ID alone.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateCompetitorSchema;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.PrevEntryInfoSchema;
import com.dormerix.timer.state.EventState;

import java.util.List;
import java.util.Objects;

public class UICompetitor {

    // only one of the following will be filled in
    private GetCompetitorSchema competitor;
    private CreateCompetitorSchema unsavedCompetitor;

    /**
     * Final, so updateFrom replaces the data while lookups keyed by this ID keep working.
     */
    private final ID id;
    
    // ONLY used by gson deserialization.
    private UICompetitor() {
        competitor = null;
        unsavedCompetitor = null;
        id = null;
    }

    public UICompetitor(GetCompetitorSchema competitor) {
        this.competitor = competitor;
        this.unsavedCompetitor = null;
        this.id = new ID(competitor.getId());
    }

    public UICompetitor(CreateCompetitorSchema unsavedCompetitor, ID id) {
        this.competitor = null;
        this.unsavedCompetitor = unsavedCompetitor;
        this.id = id;
    }

    /**
     * Update this UICompetitor with data from another instance.
     * Preserves the UICompetitor's ID.
     */
    public void updateFrom(UICompetitor other) {
        this.competitor = other.competitor;
        this.unsavedCompetitor = other.unsavedCompetitor;
    }

    /**
     * A lookup in the event state's competitorsById map under the given ID.
     */
    public static UICompetitor getById(EventState eventState, ID compId) {
        return eventState.competitorsById.get(compId);
    }

    public ID getId() {
        return id;
    }

    /**
     * Reads the same per-competitor vehicle map that the vehicle column uses to build its
     * drop-down.
     */
    public List<UIVehicle> getVehicles(EventState eventState) {
        return eventState.vehiclesByCompetitor.get(id);
    }

    public String getName() {
        if (competitor != null) {
            return competitor.getName();
        } else if (unsavedCompetitor != null) {
            return unsavedCompetitor.getName();
        }
        return null;
    }

    public String getEmail() {
        if (competitor != null) {
            return competitor.getEmail();
        } else if (unsavedCompetitor != null) {
            return unsavedCompetitor.getEmail();
        }
        return null;
    }

    public String getPhone() {
        if (competitor != null) {
            return competitor.getPhone();
        } else if (unsavedCompetitor != null) {
            return unsavedCompetitor.getPhone();
        }
        return null;
    }

    /**
     * Only a saved competitor carries last-entry info; an unsaved one gives null.
     */
    public PrevEntryInfoSchema getPreviousEntryInfo() {
        if (competitor != null) {
            return competitor.getLastEntryInfo();
        }
        return null;
    }

    /**
     * Get the display name for this competitor.
     */
    @Override
    public String toString() {
        String name = getName();
        // A missing name becomes "", so labels and lists show blank rather than "null".
        if (name == null) name = "";
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UICompetitor that = (UICompetitor) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
