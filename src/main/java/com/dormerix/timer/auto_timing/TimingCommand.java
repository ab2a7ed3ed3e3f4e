/*
 * Carries one command on the command bus: a type plus an optional timing event. In the USB timer,
 * only the MANUAL_SPLIT handler reads that event, for its split id, and the one-argument
 * constructor leaves it null.
 */
package com.dormerix.timer.auto_timing;

public class TimingCommand {
    public enum CommandType {
        IGNORE_PREV_START,
        IGNORE_PREV_FINISH,
        MANUAL_START,
        MANUAL_FINISH,
        MANUAL_SPLIT,
        CLEAR_ALL_STARTS
    }
    public final CommandType type;
    public final TimingEvent timingEvent; // Used for MANUAL_SPLIT

    public TimingCommand(CommandType type) {
        this.type = type;
        this.timingEvent = null;
    }

    public TimingCommand(CommandType type, TimingEvent timingEvent) {
        this.type = type;
        this.timingEvent = timingEvent;
    }
}
