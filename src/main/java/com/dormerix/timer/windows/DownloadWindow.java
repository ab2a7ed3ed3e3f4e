/*
 * Runs a state fetch for an event and shows its progress messages in an undecorated window.
 * download first handles unsaved changes: it asks the user to upload them (through an
 * UploadWindow, then retrying) or to discard them (clearing and logging them, then retrying
 * without the check). Only after that does it create an AppStateFetchRequest whose messages are
 * appended to the list. The result reaches the caller's callback at once if the window is closed
 * or headless, and otherwise only when the user presses the replacement Close button. The isClosed
 * flag is shared by the buttons, headless mode and the fetch callbacks.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GenericEvent;
import com.dormerix.timer.ui.AlertHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DownloadWindow {

    private final Stage stage;
    private final ListView<String> downloadMessages;
    private final EventState eventState;
    /**
     * Kept so Cancel can cancel the running request; it stays null until download reaches the
     * fetch, and Cancel then only closes the window.
     */
    private AppStateFetchRequest stateSyncRequest;

    private final HBox buttons;
    /**
     * When true, fetch results go straight to the callback instead of waiting for a button press
     * in the window.
     */
    private boolean isClosed = false;
    private final boolean headlessMode;
    public DownloadWindow(EventState eventState) {
        this(eventState, false);
    }
    public DownloadWindow(EventState eventState, boolean headlessMode) {
        this.eventState = eventState;
        this.headlessMode = headlessMode;
        // Headless mode starts closed, so results are delivered directly and showWindow need not
        // be called.
        isClosed = headlessMode;
        stage = new Stage();
        stage.initStyle(StageStyle.UNDECORATED);

        downloadMessages = new ListView<>();

        buttons = new HBox(10);
        Button close = new Button("Close (continue in background)");
        Button cancelBtn = new Button("Cancel");
        buttons.getChildren().addAll(close, cancelBtn);

        // Closing leaves the fetch running; setting isClosed first makes its later result go
        // straight to the callback.
        close.setOnAction(evt -> {
            isClosed = true;
            StageCloseManager.close(stage);
        });

        // Cancel also sets isClosed, so if the request still reports a result afterwards, that
        // result goes directly to the callback.
        cancelBtn.setOnAction(evt -> {
            if(stateSyncRequest != null) {
                stateSyncRequest.cancel();
            }
            isClosed = true;
            StageCloseManager.close(stage);
        });

        VBox vBox = new VBox(10);
        vBox.getChildren().addAll(downloadMessages, buttons);

        BorderPane borderPane = new BorderPane();
        borderPane.setCenter(vBox);
        borderPane.setPadding(new Insets(10));

        Scene scene = new Scene(borderPane, 400, 300);

        stage.setTitle("Download Details");
        stage.setScene(scene);
    }

    public void showWindow() {
        stage.show();
        stage.toFront();
        Platform.runLater(stage::centerOnScreen);
    }

    public void download(final Callback<Boolean> callback, boolean checkUnsaved) {
        // The unsaved-changes prompt only appears when checkUnsaved is true and at least one
        // unsaved event exists; otherwise the method goes straight to the fetch.
        if(checkUnsaved && eventState.getUnsavedDataEventCount() > 0) {
            ButtonType actionNeeded = new ButtonType("Save First");
            ButtonType revertChanges = new ButtonType("Discard Changes");
            // Picks singular or plural, for example a count of 1 gives "1 change" and 3 gives "3
            // changes".
            String saveDescription = eventState.getUnsavedDataEventCount() == 1 ? String.format("%s change", eventState.getUnsavedDataEventCount()) : String.format("%s changes", eventState.getUnsavedDataEventCount());
            String desc = String.format("You have unsaved %s for this event. Do you want to upload them first so they are not lost?", saveDescription);
            Alert dialog = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, "Unsaved Changes", "Unsaved Changes for Event", desc);
            dialog.getButtonTypes().setAll(actionNeeded, revertChanges);
            // showAndWait blocks until the user answers; a result matching neither button falls
            // through to the return below, so no fetch runs and the callback is not called.
            Optional<ButtonType> result = dialog.showAndWait();
            if(result.isPresent() && result.get() == actionNeeded) {
                // The count is read again after the dialog; if it has dropped to zero there is
                // nothing to upload, so the method retries without the check.
                if(eventState.getUnsavedDataEventCount() == 0) {
                    Platform.runLater(() -> {
                        // The retry is queued through two nested runLater calls, then brings the
                        // stage to the front before calling download again.
                        Platform.runLater(() -> {
                            stage.toFront();
                            download(callback, false);
                        });
                    });
                    return;
                }
                UploadWindow uw = new UploadWindow(eventState);
                uw.showWindow();
                // After the upload finishes, the upload window is closed and download retries with
                // checkUnsaved true, so any changes still unsaved trigger the prompt again.
                uw.upload("Continue With Download", () -> {
                    uw.close();
                    Platform.runLater(() -> {
                        Platform.runLater(() -> {
                            stage.toFront();
                            download(callback, true);
                        });
                    });
                });
            } else if(result.isPresent() && result.get() == revertChanges) {
                // Clear any unsaved changes
                List<AppEvent> eventsThatAreBeingRemoved = new ArrayList<>(eventState.getUnsavedDataEvents());
                // The events were copied before clearing, so the log entry records exactly the
                // changes that were discarded.
                eventState.getUnsavedDataEvents().clear();
                eventState.writeLog(new GenericEvent("cleared-unsaved-events", eventsThatAreBeingRemoved));
                Platform.runLater(() -> {
                    Platform.runLater(() -> {
                        stage.toFront();
                        download(callback, false);
                    });
                });
            }
            // Every prompt path returns here; the fetch itself only starts from a queued retry.
            return;
        }

        stateSyncRequest = new AppStateFetchRequest(eventState, new AppRequestCallback() {
            @Override
            public void sendMessage(String msg) {
                addMessage(msg);
            }

            @Override
            public void failed() {
                // The error dialog is shown whether or not the window is open; only the way the
                // callback is reached differs.
                ErrorDialog.showAndWait("Error", "Request Failed", "Failed to get event data.");
                if(isClosed) {
                    callback.call(false);
                } else {
                    // Close and Cancel are replaced by a single Close button, so cancelling is no
                    // longer possible and the callback waits for that press.
                    buttons.getChildren().clear();
                    Button close = new Button("Close");
                    buttons.getChildren().add(close);
                    close.setOnAction(evt -> {
                        StageCloseManager.close(stage);
                        callback.call(false);
                    });
                }
            }

            @Override
            public void success() {
                if(isClosed) {
                    callback.call(true);
                } else {
                    // As in the failure case, the visible window holds the true result until the
                    // user presses the new button.
                    buttons.getChildren().clear();
                    Button close = new Button("Success! Close.");
                    buttons.getChildren().add(close);
                    close.setOnAction(evt -> {
                        StageCloseManager.close(stage);
                        callback.call(true);
                    });
                }
            }
        });
        stateSyncRequest.fetch();
    }

    public void addMessage(String msg) {
        downloadMessages.getItems().add(msg);
        // Scrolling to the new message is queued two runLater passes later instead of running
        // immediately.
        Platform.runLater(() -> Platform.runLater(() -> downloadMessages.scrollTo(msg)));
    }
}
