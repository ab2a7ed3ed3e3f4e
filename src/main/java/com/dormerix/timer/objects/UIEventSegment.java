/*
 * Holds one event segment in one of two forms: a server-returned EventSegmentSchema or a
 * not-yet-saved CreateEventSegmentSchema. It also keeps an ID that is held apart from both
 * schemas, so callers can keep referring to the same segment across a save. Getters read the saved
 * form first and fall back to the unsaved one, and setters write to every form that is present.
 * updateFrom swaps or edits the underlying schemas but never touches the ID. The static helpers
 * sort lists of wrappers, look them up by ID and compare them by value.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateEventSegmentSchema;
import com.dormerix.model.EventSegmentSchema;
import com.dormerix.model.UpdateEventSegmentSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * UI wrapper that bridges local segment and server-side segment semantics.
 *
 *  - Captures Client/Local perspective (CreateEventSegmentSchema)
 *  - Captures Server/Exported perspective (EventSegmentSchema)
 */
public class UIEventSegment {
    private EventSegmentSchema segment;    // Server perspective: export from the server for display
    private CreateEventSegmentSchema unsavedSegment; // User perspective: a newly created segment
    /**
     * After construction only setId writes this, and neither updateFrom overload changes it, so
     * the identity survives a swap from unsaved to saved contents.
     */
    private @NotNull ID id;


    private UIEventSegment(){
        this.segment = null;
        this.unsavedSegment = null;
        this.id = null;
    }

    public UIEventSegment(EventSegmentSchema segment) {
        this.segment = segment;
        this.unsavedSegment = null;
        // The saved schema's id seeds the local ID; passing a null segment throws here.
        this.id = new ID(segment.getId());
    }

    public UIEventSegment(ID id, CreateEventSegmentSchema unsavedSegment) {
        this.segment = null;
        this.unsavedSegment = unsavedSegment;
        this.id = id;
    }

    /** Replace contents while preserving the outward-facing identity */
    public void updateFrom(UIEventSegment from){
        // Both schema fields are copied by reference, so afterwards the two wrappers share the
        // same schema objects and an edit through either one shows in both.
        this.segment = from.segment;
        this.unsavedSegment = from.unsavedSegment;
    }

    /**
     * Only name, description and order are copied, into each form that is present; start and end
     * time and the full-day flag keep their old values.
     */
    public void updateFrom(UpdateEventSegmentSchema from) {
        if (this.segment != null){
            this.segment.name(from.getName()).description(from.getDescription()).order(from.getOrder());
        }
        if (this.unsavedSegment != null){
            this.unsavedSegment.name(from.getName()).description(from.getDescription()).order(from.getOrder());
        }
    }

    public CreateEventSegmentSchema toCreate(){
        // Returns the stored object itself, not a copy, and gives null for a wrapper built from a
        // saved segment.
        return this.unsavedSegment;
    }

    /**
     * Converts a Create model to the server model; keeps essential fields, the id is not set.
     */
    public static EventSegmentSchema convertCreateToGet(CreateEventSegmentSchema cre) {
        // Start and end time and the full-day flag are not copied, so the result carries only the
        // event id, name, description and order.
        return new EventSegmentSchema().eventId(cre.getEventId())
                .name(cre.getName()).description(cre.getDescription())
                .order(cre.getOrder());
    }

    /** Project the local version into the update wire shape. */
    public UpdateEventSegmentSchema toUpdate() {
        // The saved form takes precedence when both are present; the result is null when the
        // wrapper holds neither.
        if (this.segment != null){
            return new UpdateEventSegmentSchema().name(segment.getName())
                .description(segment.getDescription())
                .order(segment.getOrder());
        } else if (this.unsavedSegment != null){
            return new UpdateEventSegmentSchema().name(unsavedSegment.getName())
                .description(unsavedSegment.getDescription())
                .order(unsavedSegment.getOrder());
        }
        return null;
    }

    /** Local identity of this segment. */
    public ID getId(){
        return this.id;
    }

    public void setId(ID id){
        this.id = id;
    }

    public String getName(){
        // Same precedence as the other getters: the saved schema wins, then the unsaved one, else
        // null.
        if (this.segment != null){
            return this.segment.getName();
        } else if (this.unsavedSegment != null){
            return unsavedSegment.getName();
        }
        return null;
    }

    public void setName(String value){
        if (this.segment != null){
            this.segment.setName(value);
        }
        if (this.unsavedSegment != null){
            this.unsavedSegment.setName(value);
        }
    }

    public String getDescription(){
        if (this.segment != null){
            return this.segment.getDescription();
        } else if (this.unsavedSegment != null){
            return unsavedSegment.getDescription();
        }
        return null;
    }
 
    public void setDescription(String value){
        if (this.segment != null){
            this.segment.setDescription(value);
        }
        if (this.unsavedSegment != null){
            this.unsavedSegment.setDescription(value);
        }
    }

    public Integer getOrder(){
        if (this.segment != null){
            return this.segment.getOrder();
        } else if (this.unsavedSegment != null){
            return unsavedSegment.getOrder();
        }
        return null;
    }

    public void setOrder(Integer value){
        if (this.segment != null){
            this.segment.setOrder(value);
        }
        if (this.unsavedSegment != null){
            this.unsavedSegment.setOrder(value);
        }
    }

    /**
     * Typed as Object so it can pass through whatever each schema returns, without converting it.
     */
    public Object getStartTime(){
        if (this.segment != null){
            return this.segment.getStartTime();
        } else if (this.unsavedSegment != null){
            return unsavedSegment.getStartTime();
        }
        return null;
    }

    public Object getEndTime(){
        if (this.segment != null){
            return this.segment.getEndTime();
        } else if (this.unsavedSegment != null){
            return unsavedSegment.getEndTime();
        }
        return null;
    }

    public Boolean getIsFullDay(){
        if (this.segment != null){
            return this.segment.getIsFullDay();
        } else if (this.unsavedSegment != null){
            return unsavedSegment.getIsFullDay();
        }
        return null;
    }

    /** Returns a copy of the segments sorted by their order value. */
    static public List<UIEventSegment> sortByOrder(List<UIEventSegment> vals){
        // Sorting a copy leaves the caller's list order intact. List.sort is stable, so segments
        // with equal order keep their input order; for example orders 2, null, 1 sort as null
        // (counted as 0), 1, 2.
        List<UIEventSegment> copy = new ArrayList<>(vals);
        copy.sort((a, b) -> {
            Integer orderA = a.getOrder();
            Integer orderB = b.getOrder();
            // Missing order values are treated as 0
            if (orderA == null) orderA = 0;
            if (orderB == null) orderB = 0;
            return orderA.compareTo(orderB);
        });
        return copy;
    }

    static public UIEventSegment findMatchById(List<UIEventSegment> values, ID key){
        for (UIEventSegment item : values){
            // Matches by the wrapper's local ID using ID.equals; the first match in list order
            // wins, and null means no match.
            if (item.getId().equals(key)){
                return item;
            }
        }
        return null;
    }

    /** Content compare ignoring instance identity and startTime/endTime. */
    public boolean equalsByValue(UIEventSegment other) {
        // IDs, start/end time and the full-day flag are ignored, so a saved segment and its
        // unsaved source compare equal when name, description and order agree.
        return Objects.equals(getName(), other.getName()) &&
                Objects.equals(getDescription(), other.getDescription()) &&
                Objects.equals(getOrder(), other.getOrder());
    }

    /** Human-readable label. */
    @Override
    public String toString(){
        // Can return null when no name is set or when the wrapper holds neither form.
        return getName();
    }
}
