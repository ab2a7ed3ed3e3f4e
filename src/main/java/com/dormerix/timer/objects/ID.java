package com.dormerix.timer.objects;

import java.util.Objects;
import java.util.UUID;

/**
 * Id of a program object. id is the server's id; localID names an object made on this machine
 * before the server has given it one, and is kept after upload so references made while it was
 * local still match. Saved by Gson as plain fields.
 */
public class ID {
    /** Prefix of a local id's text form and timing id; it holds no '_', which marks split entries. */
    private static final String LOCAL_PREFIX = "local-";

    public Long id;
    public String localID;

    public ID() {
    }

    public ID(Long id) {
        this.id = id;
    }

    /** Reads back a timing id made by toTimingID: a number is a server id, "local-..." a local one. */
    public ID(com.dormerix.timing_core.dto.ID timingId) {
        String text = timingId.toString();
        // A numeric id wins. Text without the "local-" prefix leaves both fields null.
        if (timingId.id != null) {
            this.id = timingId.id;
        } else if (text != null && text.startsWith(LOCAL_PREFIX)) {
            // For example, "local-abc" gives localID "abc".
            this.localID = text.substring(LOCAL_PREFIX.length());
        }
    }

    public static ID createLocal() {
        ID local = new ID();
        // A random UUID keeps local ids made on different machines apart.
        local.localID = UUID.randomUUID().toString();
        return local;
    }

    /** True until the server's id is known. */
    public boolean isLocal() {
        return id == null;
    }

    /** Takes the local id of the object this one was uploaded from. */
    public void updateLocal(ID other) {
        // Only the local id is copied. The server id is left as it is.
        this.localID = other.localID;
    }

    /** Takes the server's id, keeping the local id. */
    public void updateFromRemote(ID other) {
        this.id = other.id;
    }

    public com.dormerix.timing_core.dto.ID toTimingID() {
        // For example, id 42 gives ID(42), and localID "abc" gives ID("local-abc").
        return id != null ? new com.dormerix.timing_core.dto.ID(id) : new com.dormerix.timing_core.dto.ID(LOCAL_PREFIX + localID);
    }

    /**
     * Equal when the server ids match or the local ids match, so an uploaded object still equals
     * the local one it came from. A timing id is compared by the id it stands for.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof com.dormerix.timing_core.dto.ID timingId) {
            // Converted so that ID.equals(timingId) compares by meaning. The reverse call depends
            // on the timing class.
            o = new ID(timingId);
        }
        if (!(o instanceof ID other)) return false;
        // Ids with both fields null never equal anything but themselves.
        return (id != null && id.equals(other.id)) || (localID != null && localID.equals(other.localID));
    }

    /**
     * By server id when known, else by local id. A local-only id and its uploaded copy are equal
     * but hash apart, so hashed lookups need ids of the same kind.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : Objects.hashCode(localID);
    }

    @Override
    public String toString() {
        // Same text as toTimingID, so the constructor taking a timing id can read it back.
        return id != null ? id.toString() : LOCAL_PREFIX + localID;
    }
}
