/*
 * Holds a copy of a TimingEvent's remote id, duration, event id and type in final fields, keeping
 * the run result it was applied to only as that result's ID.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.ID;

public class HistoricalTimingEvent {
    public final Long remoteId;

    public final Integer ms;

    public final Long eventId;

    public final TimingEvent.TimingEventType type;

    public final ID appliedToRunResultId;

    private HistoricalTimingEvent() {
        remoteId = null;
        ms = null;
        eventId = null;
        type = null;
        appliedToRunResultId = null;
    }

    public HistoricalTimingEvent(TimingEvent event) {
        this.remoteId = event.remoteId;
        this.ms = event.ms;
        this.eventId = event.eventId;
        this.type = event.type;
        // Stays null when the event was never applied to a run result.
        this.appliedToRunResultId = event.appliedToRunResult != null ? event.appliedToRunResult.getId() : null;
    }
}
