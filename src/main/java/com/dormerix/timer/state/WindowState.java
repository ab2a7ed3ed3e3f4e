/*
 * Holds the saved placement of an event's open windows, keyed by window type, and reads and writes
 * it through a Persist store using the event ID as the key. addOrUpdateWindow keeps at most one
 * record per type, and load always returns a usable object, falling back to an empty one.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.Persist;

import java.util.ArrayList;
import java.util.List;

public class WindowState {
    /**
     * Store named "dormerix-windows"; each event's state is keyed by the decimal string of its ID.
     */
    private static final Persist<WindowState> persist = new Persist<>("dormerix-windows", WindowState.class);

    public enum WindowType {
        TIMES_LIST,
        RESULTS,
        LAST_TIME,
        ANNOUNCER
    }

    public static class WindowInfo {
        public WindowType type;
        public double x;
        public double y;
        public double width;
        public double height;
        public boolean maximized;
        public boolean fullScreen;
        public String screenId; // Unique identifier for the screen (e.g., "1920x1080@0,0")

        public WindowInfo() {}

        public WindowInfo(WindowType type, double x, double y, double width, double height, boolean maximized, boolean fullScreen, String screenId) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.maximized = maximized;
            this.fullScreen = fullScreen;
            this.screenId = screenId;
        }
    }

    private List<WindowInfo> windows;
    private long eventId;

    public WindowState() {
        this.windows = new ArrayList<>();
    }

    public WindowState(long eventId) {
        this.eventId = eventId;
        this.windows = new ArrayList<>();
    }

    public List<WindowInfo> getWindows() {
        return windows;
    }

    public void setWindows(List<WindowInfo> windows) {
        this.windows = windows;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Replacing instead of appending keeps one record per window type, and the replaced record
     * moves to the end of the list.
     */
    public void addOrUpdateWindow(WindowInfo info) {
        windows.removeIf(w -> w.type == info.type);
        windows.add(info);
    }

    public void removeWindow(WindowType type) {
        windows.removeIf(w -> w.type == type);
    }

    public void save() {
        persist.save(this, String.valueOf(eventId), false);
    }

    /**
     * The requested eventId overwrites whatever was stored, and a failed or empty load returns a
     * fresh empty state after logging any exception.
     */
    public static WindowState load(long eventId) {
        try {
            WindowState state = persist.load(String.valueOf(eventId));
            if (state != null) {
                state.eventId = eventId;
                return state;
            }
        } catch (Exception e) {
            Logger.log("WindowState", "Could not load window state for event " + eventId, e);
        }
        return new WindowState(eventId);
    }

    public static boolean exists(long eventId) {
        return persist.exists(String.valueOf(eventId));
    }
}
