/*
 * UploadWindow lists the event state's unsaved events on the left and a timestamped log of upload
 * messages on the right, and both panes are refreshed from a callback registered on the shared
 * AppStateUploadRequest.observers list. Buttons drop the selected pending event, cancel the
 * current upload request, or start an upload; starting first asks ServerAvailableChecker when its
 * cached status is not AVAILABLE. The enabled state of the buttons is set in displayUploadStatus
 * from the request's status. The upload method can also add a continue button that stays disabled
 * until a temporary observer sees success.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GenericEvent;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.ShortcutManager;

import java.time.LocalDateTime;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class UploadWindow {
    private final Stage stage;
    private final Label statusLabel;
    private final ListView<ListItem> pendingUploadsList;
    private final ListView<String> uploadedList;
    private final EventState eventState;
    /**
     * Null until upload is called with button text; kept between calls so the next call can remove
     * the previous button before adding a new one.
     */
    Button continueButton;
    private final Button removeButton;
    private final Button cancelButton;
    private final Button doUploadButton;
    private final VBox bottom;
    /**
     * Held in a field so the anonymous callback can refer to itself when it unregisters; each
     * upload call overwrites it with a new observer.
     */
    AppRequestCallback temporaryObserver;

    public UploadWindow(final EventState eventState) {
        this.eventState = eventState;

        stage = new Stage();

        Label instructionLabel = new Label("Unsaved changes will show below and move to the right panel as they are uploaded.\n\nAuto-Save is enabled so changes are automatically uploaded in the background.");
        instructionLabel.setWrapText(true);
        instructionLabel.setPadding(new Insets(0, 0, 10, 0));

        // Create left list (upload queue)
        pendingUploadsList = new ListView<>();

        // Create right list (upload status/history)
        uploadedList = new ListView<>();

        // Create main layout
        BorderPane mainLayout = new BorderPane();

        // Create status label for the top area
        statusLabel = new Label("No upload in progress...");
        statusLabel.setStyle("-fx-font-weight: bold;");

        // Create a container for the two lists
        var listBox = new HBox(10, pendingUploadsList, uploadedList);

        // Create button row below the lists
        var buttonBox = new HBox(10);

        // Create content layout to hold status label and lists
        var contentLayout = new VBox(10, statusLabel, listBox, buttonBox);
        contentLayout.setAlignment(Pos.CENTER);

        // Expand lists to fill available space
        HBox.setHgrow(pendingUploadsList, Priority.ALWAYS);
        HBox.setHgrow(uploadedList, Priority.ALWAYS);

        // Set up the border layout
        mainLayout.setTop(instructionLabel);
        mainLayout.setCenter(contentLayout);
        mainLayout.setPadding(new Insets(10));

        removeButton = new Button("Cancel Selected");
        cancelButton = new Button("Cancel All Uploads");
        doUploadButton = new Button("Start Upload");
        removeButton.setOnAction(event -> {
            if (AlertHelper.confirm("Confirm Removal", "Remove Change", "Are you sure you don't want to upload this change?")) {
                removeSelectedItem();
            }
        });

        cancelButton.setOnAction(event -> {
            // With no upload request in the event state this button does nothing.
            final var req = eventState.getUploadRequest();
            if (req != null) {
                req.cancel();
            }
        });

        doUploadButton.setOnAction(event -> {
            // Uses the cached server status when it already says AVAILABLE and asks the checker
            // otherwise.
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                // No continue text and no success callback, so upload adds no continue button.
                upload(null, null);
            } else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        // Use Platform.runLater to ensure UI updates happen on the JavaFX thread
                        Platform.runLater(() -> {
                            upload(null, null);
                        });
                    } else {
                        // This is also a JavaFX UI operation, so use Platform.runLater as well
                        Platform.runLater(() -> {
                            ErrorDialog.showAndWait(
                                    "Server Not Available",
                                    "Server Not Available",
                                    "The server is not available. Please check your connection and try again."
                            );
                        });
                    }
                });

            }
        });


        buttonBox.getChildren().addAll(removeButton, cancelButton, doUploadButton);

        // Enable/disable the remove button based on selection
        removeButton.setDisable(true);
        // Both start disabled; displayUploadStatus enables the upload button when there is no
        // request, or when the last one failed, succeeded or was cancelled.
        cancelButton.setDisable(true);
        doUploadButton.setDisable(true);
        pendingUploadsList.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            removeButton.setDisable(newSelection == null);
        });

        // Bottom area that later holds the "Continue" button
        Region spacer = new Region();
        spacer.setPrefHeight(10);
        // Holds only the spacer at first; upload appends the continue button below it.
        bottom = new VBox(10, spacer);
        bottom.setAlignment(Pos.CENTER);



        mainLayout.setBottom(bottom);

        // Create the scene
        Scene scene = new Scene(mainLayout, 750, 450);

        // Configure the stage
        stage.setTitle("Upload Details");
        stage.setScene(scene);

        // Setup shortcuts
        new ShortcutManager(scene).add(new ShortcutManager.Shortcut(
                new KeyCodeCombination(KeyCode.ESCAPE),
                "Close",
                this::close
        ));

        // Registered for the lifetime of this window. Every message, failure or success rebuilds
        // the pending list and the status label, and messages are also appended to the right pane.
        AppStateUploadRequest.observers.add(new AppRequestCallback() {
            @Override
            public void setProgress(float v) {

            }

            @Override
            public void sendMessage(String s) {
                displayUploadStatus();
                final var timestamp = Dates.format(LocalDateTime.now());
                uploadedList.getItems().add(String.format("%s %s", timestamp, s));
                // Scrolling is deferred twice so it runs after work already queued on the JavaFX
                // thread, including handling of the item just added.
                Platform.runLater(() -> {
                    Platform.runLater(() -> {
                    uploadedList.scrollTo(uploadedList.getItems().size());
                    });
                });
            }

            @Override
            public void failed() {
                displayUploadStatus();
            }

            @Override
            public void success() {
                displayUploadStatus();
            }
        });
    }

    /**
     * Clears and rebuilds the pending list from getUnsavedDataEvents on every call, so uploaded or
     * removed events disappear. It then maps the request status onto the label and buttons. A null
     * event state leaves the window unchanged.
     */
    private void displayUploadStatus() {
        if (eventState != null) {
            // Refresh the pending list from the unsaved events
            List<AppEvent> uploadQueue = eventState.getUnsavedDataEvents();
            pendingUploadsList.getItems().clear();
            if (!uploadQueue.isEmpty()) {
                for (var item : uploadQueue) {
                    pendingUploadsList.getItems().add(new ListItem(item));
                }
                Platform.runLater(() -> {
                    Platform.runLater(() -> {
                        pendingUploadsList.scrollTo(pendingUploadsList.getItems().size());
                    });
                });
            }


            var uploadRequest = eventState.getUploadRequest();
            if (uploadRequest != null) {
                // PENDING changes only the label, and a status not listed here leaves the label
                // and buttons as they were.
                switch (uploadRequest.getStatus()) {
                    case PENDING:
                        statusLabel.setText("Pending start...");
                        break;
                    case STARTED:
                        cancelButton.setDisable(false);
                        doUploadButton.setDisable(true);
                        statusLabel.setText("Uploading...");
                        break;
                    case FAILED:
                        cancelButton.setDisable(true);
                        doUploadButton.setDisable(false);
                        statusLabel.setText("Last attempt failed.");
                        break;
                    case SUCCESS:
                        cancelButton.setDisable(true);
                        doUploadButton.setDisable(false);
                        statusLabel.setText("Last upload completed successfully.");
                        break;
                    case CANCELLED:
                        cancelButton.setDisable(true);
                        doUploadButton.setDisable(false);
                        statusLabel.setText("Upload cancelled.");
                        break;
                }
            } else {
                statusLabel.setText("Upload not started.");
                doUploadButton.setDisable(false);
            }
        }
    }

    /**
     * The refresh runs on show so the lists match the current state before any observer message
     * arrives; centering waits until the stage has been laid out.
     */
    public void showWindow() {
        stage.show();
        stage.toFront();
        Platform.runLater(stage::centerOnScreen);
        displayUploadStatus();
    }

    /**
     * Also bound to the Escape shortcut set up in the constructor.
     */
    public void close() {
        StageCloseManager.close(stage);
    }

    /**
     * Starts an upload of the unsaved events. With non-null continueButtonText, a disabled
     * "Uploading..." button is added that, on success, shows that text and calls successCB when
     * clicked; with null text, successCB is not used.
     */
    public void upload (final String continueButtonText, final EmptyCallback successCB) {
        // Prevents repeated calls from stacking several continue buttons in the bottom area.
        if (continueButton != null) {
            bottom.getChildren().remove(continueButton);
        }

        if (continueButtonText != null) {
            // The "Continue" button
            continueButton = new Button("Uploading...");
            continueButton.setDisable(true);
            continueButton.setAlignment(Pos.CENTER);
            bottom.getChildren().add(continueButton);
        }

        // This observer reacts only to failure and success. On failure it unregisters, and any
        // continue button stays disabled with the "Uploading..." label.
        temporaryObserver = new AppRequestCallback() {
            @Override
            public void failed() {
                Platform.runLater(() -> {
                    // Removal is deferred to a later JavaFX pulse, outside the notification call
                    // that delivered this event.
                    AppStateUploadRequest.observers.remove(temporaryObserver);
                });
            }

            @Override
            public void success() {
                Platform.runLater(() -> {
                    AppStateUploadRequest.observers.remove(temporaryObserver);

                    // Only a call that created a continue button activates it; for example,
                    // upload("Next", cb) ends with an enabled "Next" button that runs cb.
                    if (continueButtonText != null) {
                        continueButton.setOnAction(event -> successCB.call());
                        continueButton.setDisable(false);
                        continueButton.setText(continueButtonText);
                        stage.toFront();
                    }
                });
            }
        };
        // Added before the upload begins so no success or failure from this request is missed.
        AppStateUploadRequest.observers.add(temporaryObserver);

        // With zero unsaved events no request is made. Success is simulated on a later pulse,
        // which still unregisters the observer and enables the continue button.
        if (eventState.getUnsavedDataEventCount() == 0) {
            Platform.runLater(() -> temporaryObserver.success());
        } else {
            eventState.upload();
        }
    }

    /**
     * Drops the selected event from the list and from the event state's unsaved events, persists
     * the state so the removal sticks, and logs the dropped event as ignored-item-for-upload.
     */
    private void removeSelectedItem() {
        var selectedItem = pendingUploadsList.getSelectionModel().getSelectedItem();
        // Nothing to do when no row is selected.
        if (selectedItem == null) {
            return;
        }

        pendingUploadsList.getItems().remove(selectedItem);
        eventState.getUnsavedDataEvents().remove(selectedItem.event);
        eventState.save();
        eventState.writeLog(new GenericEvent("ignored-item-for-upload", selectedItem.event));
    }


    /**
     * Wraps an AppEvent so the list cell shows toReadable text through toString, while keeping the
     * event itself for removal from the event state.
     */
    private class ListItem {
        AppEvent event;
        ListItem(AppEvent event) {
            this.event = event;
        }
        @Override
        public String toString() {
            return event.toReadable(eventState);
        }
    }
}
