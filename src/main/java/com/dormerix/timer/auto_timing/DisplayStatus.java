package com.dormerix.timer.auto_timing;

/**
 * A display or split timer going online or offline, as reported by the USB base station.
 */
public record DisplayStatus(String id, boolean online, StatusType type) {
    /**
     * Says whether id names a display or a split timer.
     */
    public enum StatusType {
        DISPLAY,
        SPLIT_TIMER
    }
}
