package com.dormerix.timer.auto_timing;

import java.util.ArrayList;
import java.util.List;

/**
 * The displays attached to the USB base station and what each one shows.
 */
public class DisplayConfig {
    /**
     * Starts empty rather than null, so a new config iterates as having no displays.
     */
    public List<DisplayEntry> displays = new ArrayList<>();

    public enum DisplayRole {
        FINISH,
        SPLIT
    }

    /**
     * FINISH displays use neither splitTimerId nor basedOn. They matter only for SPLIT.
     */
    public static class DisplayEntry {
        public String displayId;
        public DisplayRole role;
        /** For a SPLIT display, the split (e.g. SPLIT_1) whose time it shows. */
        public String splitTimerId;
        /** For a SPLIT display, "START" or the split its time is measured from. */
        public String basedOn;
        /** Reported by the base station while running; not saved. */
        public transient boolean online;

        public DisplayEntry(String displayId, DisplayRole role, String splitTimerId, String basedOn) {
            this.displayId = displayId;
            this.role = role;
            this.splitTimerId = splitTimerId;
            this.basedOn = basedOn;
        }
    }
}
