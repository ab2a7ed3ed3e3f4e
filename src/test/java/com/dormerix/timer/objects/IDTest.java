/*
 * Checks how an ID keeps its identity between local and server form. A fresh local ID must stay
 * equal to its server copy once both sides of an upload have traded ids. An ID must compare equal
 * to a timing-core ID with the same number, and must come back from a Gson round trip still marked
 * local.
 */
package com.dormerix.timer.objects;

import com.dormerix.invoker.JSON;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IDTest {
    @Test
    void localIdStaysEqualThroughUpload() {
        ID local = ID.createLocal();
        assertTrue(local.isLocal());
        assertNotEquals(local, ID.createLocal());

        // as the upload jobs do: the server's copy takes the local id, then the local one the server id
        ID uploaded = new ID(42L);
        uploaded.updateLocal(local);
        assertEquals(uploaded, local);
        // After updateLocal has made the server copy equal to the local ID, updateFromRemote turns
        // the local ID into a server ID. From then on it equals any ID built from 42, and no other
        // number.
        local.updateFromRemote(uploaded);
        assertFalse(local.isLocal());
        assertEquals(new ID(42L), local);
        assertNotEquals(new ID(43L), local);
    }

    @Test
    void comparesWithTimingIdsAndMapsLocalIdsBack() {
        assertEquals(new ID(7L), new com.dormerix.timing_core.dto.ID(7L));
        assertNotEquals(new ID(7L), new com.dormerix.timing_core.dto.ID(8L));

        ID local = ID.createLocal();
        // A local ID maps to a timing ID that differs from the timing ID of any other fresh local
        // ID, and it maps back to an equal ID. Server IDs such as 5 make the same round trip.
        com.dormerix.timing_core.dto.ID timingId = local.toTimingID();
        // '_' marks split entries in the scoring tables (DNFFiller skips them)
        assertFalse(timingId.toString().contains("_"));
        assertNotEquals(timingId, ID.createLocal().toTimingID());
        assertEquals(local, timingId);
        assertEquals(local, new ID(timingId));
        assertEquals(new ID(5L), new ID(new ID(5L).toTimingID()));
    }

    @Test
    void savedLocalIdMatchesAfterLoad() {
        ID local = ID.createLocal();
        ID loaded = JSON.getGson().fromJson(JSON.getGson().toJson(local), ID.class);
        assertEquals(local, loaded);
        assertTrue(loaded.isLocal());
    }
}
