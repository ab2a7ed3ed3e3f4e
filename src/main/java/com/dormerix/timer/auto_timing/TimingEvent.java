/*
 * Holds one start, finish or split event from a timing source. The remote id, duration in ms,
 * event id and split name are fixed at construction, while whenMs and the applied run result are
 * set afterward. The one-argument Integer constructor makes a FINISH, createStarted a START and
 * createSplit a SPLIT. toReadable renders the event as text, and createLocalId hands out negative
 * ids.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Durations;

public class TimingEvent {
    public final Long remoteId;
    public final Integer ms;
    public final Long eventId;
    public final TimingEventType type;
    public final String splitId; // e.g. SPLIT_1
    /**
     * No constructor sets this, so it starts null.
     */
    public UIRunResult appliedToRunResult;
    // Time of the event in ms
    public long whenMs;

    /**
     * Starting at -1, the first createLocalId call returns -2, then -3 and so on, so local ids
     * stay negative.
     */
    private static transient long _innerId = -1;

    public TimingEvent(Integer ms) {
        this.remoteId = null;
        this.ms = ms;
        this.eventId = null;
        this.type = TimingEventType.FINISH;
        this.splitId = null;
    }

    public TimingEvent(Long remoteId, Integer ms, Long eventId, TimingEventType type) {
        this.remoteId = remoteId;
        this.ms = ms;
        this.eventId = eventId;
        this.type = type;
        this.splitId = null;
    }

    private TimingEvent(TimingEventType type) {
        this(null, null, null, type);
    }

    private TimingEvent(Integer ms, String splitId) {
        this.remoteId = null;
        this.ms = ms;
        this.eventId = null;
        this.type = TimingEventType.SPLIT;
        this.splitId = splitId;
    }

    public static TimingEvent createStarted() {
        return new TimingEvent(TimingEventType.START);
    }

    public static TimingEvent createSplit(int ms, String splitId) {
        return new TimingEvent(ms, splitId);
    }

    /**
     * For example, a split named SPLIT_1 gives "Split (SPLIT_1)" followed by its formatted ms, and
     * a START event always gives just "Start".
     */
    public String toReadable() {
        String str = "";
        switch (type) {
            case START:
                str += "Start";
                break;
            case FINISH:
                str += "Finish";
                if (ms != null) {
                    str += " " + Durations.humanReadableFormat(ms, Durations.Format.SingleNumber);
                }
                break;
            case SPLIT:
                str += "Split";
                if (splitId != null) {
                    str += " (" + splitId + ")";
                }
                if (ms != null) {
                    str += " " + Durations.humanReadableFormat(ms, Durations.Format.SingleNumber);
                }
                break;
        }
        return str;
    }

    public static long createLocalId() {
        return --_innerId;
    }

    public enum TimingEventType {
        START,
        FINISH,
        SPLIT
    }
}
