/*
 * Tracks JavaFX stages and records their position, size, maximised and full-screen flags and
 * screen into the current event's WindowState, saving it after a one-second quiet period.
 * setCurrentEvent must run before tracked windows are recorded, since change handling does nothing
 * while no state is loaded. Each tracked stage maps to one window type, so a second stage of the
 * same type overwrites the first one's record.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.stage.Screen;
import javafx.stage.Stage;

public class WindowStateManager {
    /**
     * Lazily created shared instance; getInstance has no locking.
     */
    private static WindowStateManager instance;

    private WindowState currentWindowState;
    private final Map<Stage, WindowState.WindowType> stageTypeMap = new HashMap<>();
    /**
     * Each save request cancels the previous timer and starts a new one, so a burst of moves or
     * resizes produces one save 1000 ms after the last change.
     */
    private Timer saveDebounceTimer;
    private static final long SAVE_DEBOUNCE_DELAY = 1000; // 1 second

    private WindowStateManager() {
    }

    public static WindowStateManager getInstance() {
        if (instance == null) {
            instance = new WindowStateManager();
        }
        return instance;
    }

    /**
     * The outgoing event is saved at once, not debounced; a save already pending fires against
     * whichever state is current when it runs.
     */
    public void setCurrentEvent(long eventId) {
        // Save current state before switching
        if (currentWindowState != null) {
            currentWindowState.save();
        }

        // Load state for new event
        currentWindowState = WindowState.load(eventId);
        if (currentWindowState == null) {
            currentWindowState = new WindowState(eventId);
        }
    }

    /**
     * Listeners call back on every property change, and the immediate call records the stage's
     * current placement without waiting for one.
     */
    public void trackWindow(Stage stage, WindowState.WindowType type) {
        stageTypeMap.put(stage, type);

        // Listen for position/size/state changes
        stage.xProperty().addListener((obs, old, newVal) -> onWindowChanged(stage));
        stage.yProperty().addListener((obs, old, newVal) -> onWindowChanged(stage));
        stage.widthProperty().addListener((obs, old, newVal) -> onWindowChanged(stage));
        stage.heightProperty().addListener((obs, old, newVal) -> onWindowChanged(stage));
        stage.maximizedProperty().addListener((obs, old, newVal) -> onWindowChanged(stage));
        stage.fullScreenProperty().addListener((obs, old, newVal) -> onWindowChanged(stage));

        // Initial save
        onWindowChanged(stage);
    }

    /**
     * Drops the stored record for the stage's type, so a closed window is not restored later.
     */
    public void untrackWindow(Stage stage) {
        WindowState.WindowType type = stageTypeMap.remove(stage);
        if (type != null && currentWindowState != null) {
            currentWindowState.removeWindow(type);
            debouncedSave();
        }
    }

    private void onWindowChanged(Stage stage) {
        if (currentWindowState == null) {
            return;
        }

        WindowState.WindowType type = stageTypeMap.get(stage);
        if (type == null) {
            return;
        }

        // For example, a window at x 100 with width 800 has centre x 500; if that point lies on a
        // 1920x1080 screen at origin 0,0, the ID is "1920x1080@0,0".
        String screenId = getScreenId(stage);
        WindowState.WindowInfo info = new WindowState.WindowInfo(
            type,
            stage.getX(),
            stage.getY(),
            stage.getWidth(),
            stage.getHeight(),
            stage.isMaximized(),
            stage.isFullScreen(),
            screenId
        );

        currentWindowState.addOrUpdateWindow(info);
        debouncedSave();
    }

    private String getScreenId(Stage stage) {
        // Get the screen that contains the center of the window
        double centerX = stage.getX() + stage.getWidth() / 2;
        double centerY = stage.getY() + stage.getHeight() / 2;

        for (Screen screen : Screen.getScreens()) {
            if (screen.getBounds().contains(centerX, centerY)) {
                return String.format("%.0fx%.0f@%.0f,%.0f",
                    screen.getBounds().getWidth(),
                    screen.getBounds().getHeight(),
                    screen.getBounds().getMinX(),
                    screen.getBounds().getMinY());
            }
        }

        // Fallback to primary screen
        Screen primary = Screen.getPrimary();
        return String.format("%.0fx%.0f@%.0f,%.0f",
            primary.getBounds().getWidth(),
            primary.getBounds().getHeight(),
            primary.getBounds().getMinX(),
            primary.getBounds().getMinY());
    }

    private void debouncedSave() {
        if (saveDebounceTimer != null) {
            saveDebounceTimer.cancel();
        }

        // A daemon timer does not keep the JVM alive, so a save still pending at exit may never
        // run; the task runs on the timer thread, not the JavaFX thread.
        saveDebounceTimer = new Timer(true);
        saveDebounceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (currentWindowState != null) {
                    currentWindowState.save();
                    Logger.log("WindowStateManager", "Saved window state for event " + currentWindowState.getEventId());
                }
            }
        }, SAVE_DEBOUNCE_DELAY);
    }

    public WindowState getCurrentWindowState() {
        return currentWindowState;
    }

    public boolean hasStoredWindows(long eventId) {
        return WindowState.exists(eventId);
    }
}
