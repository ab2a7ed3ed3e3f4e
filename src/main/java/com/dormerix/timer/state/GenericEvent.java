package com.dormerix.timer.state;

/**
 * A line of an event's action log that is not a data change, e.g. unsaved changes being cleared.
 * Its fields share no name with AppEvent's, so a reader of the log takes it as an AppEvent with
 * no type.
 */
public class GenericEvent {
    /**
     * These names must stay distinct from AppEvent's fields, or log readers would no longer treat
     * this line as typeless.
     */
    public final String name;
    public final Object data;

    public GenericEvent(String name, Object data) {
        this.name = name;
        this.data = data;
    }
}
