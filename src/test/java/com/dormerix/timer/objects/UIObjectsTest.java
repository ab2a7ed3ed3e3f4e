/*
 * Checks two UI wrappers built from server schemas: an event entry flags action items while it has
 * no competition class, and an unsaved run result takes its state and time from an update schema.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.UpdateRunResultSchema;
import com.dormerix.timer.ui.Dates;
import com.google.gson.Gson;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UIObjectsTest {
    @Test
    void entryWithoutClassHasActionItems() {
        // The JSON carries no entry class id, which is why hasActionItems is true here. Setting
        // any class id, even a local one, clears it.
        UIEventEntry entry = new UIEventEntry(new Gson().fromJson(
                "{\"id\":12,\"event_id\":7,\"vehicle_id\":3,\"payment_option_id\":5,\"driver_name\":\"Alice\"}", GetEventEntrySchema.class));
        assertTrue(entry.hasActionItems());

        entry.setCompClassId(ID.createLocal());
        assertFalse(entry.hasActionItems());
    }

    @Test
    void unsavedRunTakesUpdatedStateAndTime() {
        LocalDateTime ten = LocalDateTime.of(2026, 5, 1, 10, 0);
        UIRunResult run = new UIRunResult(new ID(12L),
                new CreateRunResultSchema().eventId(7L).entryId(12L).runNumber(1).when(Dates.formatForServer(ten)), ID.createLocal());
        // The run is compared by a difference in milliseconds. Five minutes later gives 5 × 60 000
        // = 300 000, so the update must move the run by exactly the gap between the two
        // server-formatted times. State "T" is what makes isTossed true.
        long before = run.getWhenMS();

        run.updateFrom(new UpdateRunResultSchema().entryId(12L).runNumber(1).state("T")
                .when(Dates.formatForServer(ten.plusMinutes(5))));
        assertTrue(run.isTossed());
        assertEquals(5 * 60_000L, run.getWhenMS() - before);
    }
}
