package com.dormerix.timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class StageCloseManager {
    private static final Map<Stage, List<Callback<Stage>>> stageListeners = new HashMap<>();

    /**
     * Adds a callback that will be called when the given stage is closed by any mechanism
     * @param stage the stage
     * @param callback the callback
     */
    public static void addCloseListener(Stage stage, Callback<Stage> callback) {
        // The close-request handler is wrapped only once per stage, on its first listener; later
        // listeners just join the list. Any handler set on the stage after this replaces the
        // wrapper.
        stageListeners.computeIfAbsent(stage, s -> {
            EventHandler<WindowEvent> onCloseRequest = stage.getOnCloseRequest();
            stage.setOnCloseRequest(e -> {
                if (onCloseRequest != null) {
                    onCloseRequest.handle(e);
                }
                // The previous handler runs first, and listeners run even if it consumed the
                // event.
                invokeCloseListeners(stage);
            });
            return new ArrayList<>();
        }).add(callback);
    }

    /**
     * Closes the given stage, invoking any close listeners
     * @param stage the stage
     */
    public static void close(Stage stage) {
        // Stage.close does not fire a close request, so listeners are invoked here explicitly.
        stage.close();
        invokeCloseListeners(stage);
    }

    private static void invokeCloseListeners(Stage stage) {
        var listeners = stageListeners.get(stage);
        if (listeners != null) {
            // Listeners are never removed, so a stage closed more than once invokes them each
            // time.
            listeners.forEach(l -> l.call(stage));
        }
    }

}
