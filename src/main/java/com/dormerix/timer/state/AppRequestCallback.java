package com.dormerix.timer.state;

import javafx.application.Platform;

/**
 * What a window hears from a download or upload request.
 */
public interface AppRequestCallback {
    void success();

    void failed();

    default void setProgress(float progress) {
    }

    default void sendMessage(String message) {
    }

    /** Called by the requests when they fail; runs failed() on the JavaFX thread. */
    default void handleFailed() {
        if (Platform.isFxApplicationThread()) {
            failed();
        } else {
            // Off the JavaFX thread, failed() is queued with runLater so window code in it can
            // touch controls.
            Platform.runLater(this::failed);
        }
    }
}
