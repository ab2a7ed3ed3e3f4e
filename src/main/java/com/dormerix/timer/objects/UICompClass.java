/*
 * Wraps a competition class that is either stored on the server or still being created. An ID is
 * held apart from the schema, so the object keeps its identity when its data is replaced. Getters
 * read whichever schema is present and fall back to defaults when neither is. Equality and hashing
 * use only the ID. Conversion methods build create and update schemas from the current fields.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CompClassSchema;
import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.UpdateCompClassSchema;
import com.dormerix.timer.state.EventState;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UICompClass {

    // a constructor fills in only one of the following two
    private CompClassSchema compClass;
    /**
     * The gson-only constructor leaves both schemas null, so getters then return "", "" or null
     * and isCustom gives false.
     */
    private CreateCompClassSchema unsavedClass;

    /**
     * Null only after the gson constructor, until setId is called.
     */
    @NotNull private ID id;

    /**
     * ONLY used by gson deserialization.
     */
    private UICompClass() {
        compClass = null;
        unsavedClass = null;
        id = null;
    }

    public UICompClass(@NotNull CompClassSchema compClass) {
        this.compClass = compClass;
        this.unsavedClass = null;
        this.id = new ID(compClass.getId());
    }

    public UICompClass(CreateCompClassSchema unsavedClass, ID id) {
        this.compClass = null;
        this.unsavedClass = unsavedClass;
        this.id = id;
    }

    /**
     * Copies five fields into a new CompClassSchema, so later updateFrom calls change this copy
     * and not the argument.
     */
    public UICompClass(GetCompClassSchema compClass) {
        this.compClass = new CompClassSchema()
                .id(compClass.getId())
                .name(compClass.getName())
                .nameShort(compClass.getNameShort())
                .alt2wdName(compClass.getAlt2wdName())
                .isCustom(compClass.getIsCustom());
        this.unsavedClass = null;
        this.id = new ID(compClass.getId());
    }

    /**
     * Gives the saved form of a just-created class under the id the server assigned; it is always
     * marked custom.
     */
    public static CompClassSchema convertCreateToGet(Long id, CreateCompClassSchema unsavedClass) {
        return new CompClassSchema()
                .id(id)
                .nameShort(unsavedClass.getNameShort())
                .name(unsavedClass.getName())
                .alt2wdName(unsavedClass.getAlt2wdName())
                .isCustom(true);
    }

    /**
     * Update this UICompClass with data from another instance.
     * Preserves the UICompClass's identity.
     */
    public void updateFrom(UICompClass other) {
        // The id is left alone and the other wrapper's schema objects are shared by reference, so
        // changes through either wrapper show in both.
        this.compClass = other.compClass;
        this.unsavedClass = other.unsavedClass;
    }

    /**
     * Update this UICompClass with data from an update schema.
     */
    public void updateFrom(UpdateCompClassSchema serverClass) {
        // Edits whichever schema is present in place; when neither exists nothing changes.
        if (compClass != null) {
            compClass.nameShort(serverClass.getNameShort())
                     .name(serverClass.getName())
                     .alt2wdName(serverClass.getAlt2wdName());
        } else if (unsavedClass != null) {
            unsavedClass.nameShort(serverClass.getNameShort())
                         .name(serverClass.getName())
                         .alt2wdName(serverClass.getAlt2wdName());
        }
    }

    @NotNull
    public ID getId() {
        return id;
    }

    // ==================== Setters for ID ====================

    public void setId(ID id) {
        this.id = id;
    }

    // ==================== Getters for common fields ====================

    public boolean isCustom() {
        if (compClass != null) {
            // A null isCustom flag counts as false.
            return Boolean.TRUE.equals(compClass.getIsCustom());
        } else if (unsavedClass != null) {
            return true; // All newly created classes are custom
        }
        return false;
    }

    public String getNameShort() {
        if (compClass != null) {
            return compClass.getNameShort();
        } else if (unsavedClass != null) {
            return unsavedClass.getNameShort();
        }
        return "";
    }

    public String getName() {
        if (compClass != null) {
            return compClass.getName();
        } else if (unsavedClass != null) {
            return unsavedClass.getName();
        }
        return "";
    }

    public String getAlt2wdName() {
        if (compClass != null) {
            return compClass.getAlt2wdName();
        } else if (unsavedClass != null) {
            return unsavedClass.getAlt2wdName();
        }
        return null;
    }

    // ==================== Conversion methods ====================

    public CreateCompClassSchema getUnsavedClass() {
        // Built lazily from the short and full names only, so alt2wdName and isCustom are not
        // carried. The result is kept and returned on later calls, while compClass still wins in
        // the getters.
        if (unsavedClass == null) {
            unsavedClass = new CreateCompClassSchema()
                .nameShort(getNameShort())
                .name(getName());
        }
        return unsavedClass;
    }

    /**
     * Sends only the short and full names.
     */
    public UpdateCompClassSchema toUpdate() {
        return new UpdateCompClassSchema()
                                .nameShort(getNameShort())
                                .name(getName());
    }

    // ==================== UI helper methods ====================

    public String toReadable(EventState eventState) {
        // Same text as toString; for example, short name "SS" and name "Super Street" give "SS
        // (Super Street)".
        return String.format("%s (%s)", getNameShort(), getName());
    }

    @Override
    public String toString() {
        return getNameShort() + " (" + getName() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UICompClass that = (UICompClass) o;
        // Equality rests on the ID alone, so a saved wrapper and an unsaved one holding the same
        // ID are equal.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
