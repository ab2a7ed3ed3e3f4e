package com.dormerix.timing_core.dto;

import java.util.Objects;

/**
 * Identifier that is either numeric (id set) or a string (e.g. split entries "42_STX").
 * Compared by value, so it can key maps.
 */
public class ID {
    /**
     * Public and mutable; changing it while the ID keys a map changes its hash and breaks lookups.
     */
    public Long id;
    private String stringId;

    public ID(Long id) {
        this.id = id;
    }

    public ID(String stringId) {
        this.stringId = stringId;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof ID otherID) {
            // A numeric and a string ID never match, even when both print the same: ID(42L) and
            // ID("42") both give "42" but are not equal.
            return Objects.equals(id, otherID.id) && Objects.equals(stringId, otherID.stringId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, stringId);
    }

    /**
     * @return the bare number, or the string for string ids
     */
    @Override
    public String toString() {
        return id != null ? id.toString() : stringId;
    }
}
