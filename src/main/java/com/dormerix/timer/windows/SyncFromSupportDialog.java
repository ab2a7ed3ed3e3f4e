package com.dormerix.timer.windows;

import com.google.gson.Gson;
import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.invoker.JSON;
import com.dormerix.model.DiagnosticPayloadResponseSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.diagnostics.DiagnosticPayload;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Dialog for syncing event state from Support using a secret code.
 * Allows users to enter a secret code to retrieve and apply
 * a diagnostic payload.
 */
public class SyncFromSupportDialog {
    private final EventState eventState;

    /**
     * Creates a new SyncFromSupportDialog
     * @param eventState The event state to update with synced data
     */
    public SyncFromSupportDialog(EventState eventState) {
        this.eventState = eventState;
    }

    /**
     * Shows the dialog
     */
    public void show() {
        Stage stage = new Stage();

        stage.setTitle("Sync From Support");

        VBox root = new VBox(15);
        root.setPadding(new Insets(20));

        // Instructions
        Label instructionsLabel = new Label("Enter the secret code provided by Support");
        instructionsLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        Label warningLabel = new Label("Important: This should be a NEW code FROM Support, not the code you received when submitting diagnostics.");
        warningLabel.setWrapText(true);
        warningLabel.setMaxWidth(400);

        // Text field for secret code
        TextField codeField = new TextField();
        codeField.setPromptText("Enter secret code");

        // Buttons
        Button syncButton = new Button("Sync");
        Button cancelButton = new Button("Cancel");

        syncButton.setOnAction(e -> {
            // Leading and trailing whitespace is trimmed, so a code pasted with a stray space or
            // newline still matches, and a whitespace-only entry counts as empty.
            String secretCode = codeField.getText().trim();
            if (secretCode.isEmpty()) {
                ErrorDialog.showAndWait("Error", "Invalid Input", "Please enter a secret code.");
                return;
            }

            // Disable buttons while processing
            syncButton.setDisable(true);
            codeField.setDisable(true);

            // The request is asynchronous, so this returns at once and the dialog stays open until
            // a callback closes it on the FX thread.
            fetchAndApplyDiagnosticPayload(secretCode, stage);
        });

        cancelButton.setOnAction(e -> stage.close());

        HBox buttonBox = new HBox(10, syncButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER);

        root.getChildren().addAll(instructionsLabel, warningLabel, codeField, buttonBox);

        Scene scene = new Scene(root, 450, 250);
        stage.setScene(scene);
        stage.show();

        // Center on screen
        Platform.runLater(() -> stage.centerOnScreen());

        // Focus on the code field
        Platform.runLater(() -> codeField.requestFocus());
    }

    /**
     * Fetches the diagnostic payload from the API and applies it to the event state
     * @param secretCode The secret code provided by Support
     * @param dialogStage The dialog stage to close on completion
     */
    private void fetchAndApplyDiagnosticPayload(String secretCode, Stage dialogStage) {
        // ApiException here means the request could not be built or started; failures of the
        // request itself arrive in onFailure instead.
        try {
            // Call the API to get the diagnostic payload using secret code
            API.instance.dormerixApiDiagnosticPayloadApiGetDiagnosticPayloadBySecretCodeAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    secretCode,
                        new ApiCallback<DiagnosticPayloadResponseSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode,
                                Map<String, List<String>> responseHeaders) {
                            // Callbacks run off the FX thread, so closing the stage and showing
                            // dialogs must be posted to it.
                            Platform.runLater(() -> {
                                dialogStage.close();

                                String errorMessage = "Failed to fetch diagnostic payload";
                                // The status code is shown as passed to onFailure, which may be
                                // zero when no HTTP response was received at all.
                                String details = "Error: " + e.getMessage() + "\nStatus Code: " + statusCode;

                                ErrorDialog.showAndWait("Sync Failed", errorMessage, details);
                            });
                        }

                        @Override
                        public void onSuccess(DiagnosticPayloadResponseSchema result, int statusCode,
                                Map<String, List<String>> responseHeaders) {
                            Platform.runLater(() -> {
                                // Anything thrown while parsing or applying the payload is caught
                                // below, so the dialog is always closed and the user sees an error
                                // instead of a silent failure.
                                try {
                                    // Extract the payload string from the result
                                    String payloadJson = result.getPayload();

                                    // A null or empty payload is rejected before parsing, since
                                    // Gson returns null for empty input and the field access below
                                    // would then throw.
                                    if (payloadJson == null || payloadJson.isEmpty()) {
                                        dialogStage.close();
                                        ErrorDialog.showAndWait("Sync Failed", "Invalid payload",
                                                "The diagnostic payload is empty or invalid.");
                                        return;
                                    }

                                    // Deserialize the payload JSON into DiagnosticPayload object
                                    Gson gson = JSON.getGson();
                                    DiagnosticPayload diagnosticPayload = gson.fromJson(payloadJson, DiagnosticPayload.class);

                                    // Parse the EventState carried inside the DiagnosticPayload (remote -> local sync)
                                    EventState diagnosticEventState = gson.fromJson(diagnosticPayload.eventState, EventState.class);

                                    if (diagnosticEventState != null) {
                                        // Ensure the event state has proper defaults set
                                        diagnosticEventState.setDefaults();

                                        // Overwrite local event state fields with diagnostic data
                                        eventState.copyFrom(diagnosticEventState);

                                        // Save the synced event state
                                        eventState.save();
                                    } else {
                                        dialogStage.close();
                                        ErrorDialog.showAndWait("Sync Failed", "Invalid event state",
                                                "Could not parse event state from diagnostic payload.");
                                        return;
                                    }

                                    // The stage is closed before the info alert so the alert does
                                    // not appear behind the dialog.
                                    dialogStage.close();

                                    // Show success message after successfully applying the diagnostic data
                                    AlertHelper.showInfo("Sync Successful",
                                            "Event state synchronized successfully",
                                            "Your event state has been updated with the diagnostic data from Support.\n\n" +
                                            "It is recommended to close and re-open the application for all changes to take effect.");

                                } catch (Exception ex) {
                                    dialogStage.close();
                                    ErrorDialog.showAndWait("Sync Failed", "Error processing diagnostic payload",
                                            "Error: " + ex.getMessage());
                                    ex.printStackTrace();
                                }
                            });
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Not needed for diagnostic payload fetch
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Not needed for diagnostic payload fetch
                        }
                    });
        } catch (ApiException e) {
            // This runs on the calling FX thread, but is still deferred so that closing and error
            // handling follow the same path as the asynchronous callbacks.
            Platform.runLater(() -> {
                dialogStage.close();
                ErrorDialog.showAndWait("Sync Failed", "Failed to start sync request",
                        "Error: " + e.getMessage());
            });
            e.printStackTrace();
        }
    }
}
