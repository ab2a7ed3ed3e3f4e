/*
 * Collects diagnostic data for one event, uploads it, and shows the code the server returns. show
 * opens a window with a progress message and starts a background thread. That thread serializes
 * the event state and its log entries into a DiagnosticPayload JSON string, then calls
 * submitDiagnosticPayload to send it asynchronously. On success, showSuccessDialog replaces the
 * same window's contents with the code and buttons to copy it, open SyncFromSupportDialog, or
 * close. Each failure path closes the window and shows an error dialog. UI changes from the worker
 * thread or the API callbacks are posted through Platform.runLater.
 */
package com.dormerix.timer.windows;

import com.google.gson.Gson;
import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.invoker.JSON;
import com.dormerix.model.CreateDiagnosticPayloadResponseSchema;
import com.dormerix.model.CreateDiagnosticPayloadSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.diagnostics.DiagnosticPayload;
import com.dormerix.timer.fs.LogReader;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class SubmitDiagnosticsDialog {
    /**
     * The event whose state and logs are sent; the sync dialog is opened for this same event.
     */
    private final EventState eventState;

    public SubmitDiagnosticsDialog(EventState eventState) {
        this.eventState = eventState;
    }

    public void show() {
        Stage stage = new Stage();
        stage.setTitle("Submit Diagnostics");

        VBox root = new VBox(15);
        root.setPadding(new Insets(20));
        root.setAlignment(Pos.CENTER);

        Label loadingLabel = new Label("Collecting diagnostic data...");
        loadingLabel.setStyle("-fx-font-size: 14px;");
        root.getChildren().add(loadingLabel);

        Scene scene = new Scene(root, 500, 200);
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);

        // Background thread
        new Thread(() -> {
            try {
                // Get event state JSON
                String digibibJson = eventState.getJSON();

                // Get logs
                List<Object> logs = new ArrayList<>();
                // Every log entry the reader yields for this event is appended in order, and the
                // whole list is serialized as one JSON array.
                LogReader.forEvent(eventState).processEvents(logs::add);
                Gson gson = JSON.getGson();
                String logsJson = gson.toJson(logs);

                // Create DiagnosticPayload
                DiagnosticPayload payload = new DiagnosticPayload(digibibJson, logsJson);
                String payloadJson = gson.toJson(payload);

                // Submit to API
                submitDiagnosticPayload(payloadJson, stage, root);
            } catch (Exception e) {
                // A failure anywhere in collecting or serializing closes the progress window, then
                // shows the error on the JavaFX thread; the stack trace is printed from the
                // worker.
                Platform.runLater(() -> {
                    stage.close();
                    ErrorDialog.showAndWait("Submission Failed", "Failed to collect diagnostic data", "Error: " + e.getMessage());
                });
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Called on the worker thread. stage and root are passed along so the callbacks can close or
     * refill the same window.
     */
    private void submitDiagnosticPayload(String payloadJson, Stage stage, VBox root) {
        try {
            CreateDiagnosticPayloadSchema schema = new CreateDiagnosticPayloadSchema();
            schema.setPayload(payloadJson);

            // The request is authenticated with the device code and token currently held in
            // GlobalState.
            API.instance.dormerixApiDiagnosticPayloadApiCreateDiagnosticPayloadAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, schema, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    Platform.runLater(() -> {
                        stage.close();
                        ErrorDialog.showAndWait("Submission Failed", "Failed to submit diagnostic payload", "Error: " + e.getMessage() + "\nStatus Code: " + statusCode);
                    });
                }

                @Override
                public void onSuccess(CreateDiagnosticPayloadResponseSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                    // The rebuild runs on the JavaFX thread because it replaces nodes in a visible
                    // scene.
                    Platform.runLater(() -> showSuccessDialog(result.getSecretCode(), stage, root));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            // The request could not be started, so the window is closed and the error reported,
            // without a status code since no response exists.
            Platform.runLater(() -> {
                stage.close();
                ErrorDialog.showAndWait("Submission Failed", "Failed to start submission request", "Error: " + e.getMessage());
            });
            e.printStackTrace();
        }
    }

    private void showSuccessDialog(String secretCode, Stage stage, VBox root) {
        // Clear and rebuild content
        root.getChildren().clear();

        Label successLabel = new Label("Diagnostics submitted successfully!");
        successLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");

        Label instructionLabel = new Label("Share this secret code with Support:");
        instructionLabel.setStyle("-fx-font-size: 14px;");

        TextArea codeArea = new TextArea(secretCode);
        codeArea.setEditable(false);
        codeArea.setPrefHeight(60);
        codeArea.setWrapText(true);
        codeArea.setStyle("-fx-font-family: monospace; -fx-font-size: 14px;");

        Button copyButton = new Button("Copy Code");
        copyButton.setOnAction(e -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(secretCode);
            clipboard.setContent(content);

            // Visual feedback
            copyButton.setText("Copied");
            // Disabling the button while it reads "Copied" keeps repeated clicks from starting
            // overlapping pause timers.
            copyButton.setDisable(true);

            // Reset after 3 seconds
            PauseTransition pause = new PauseTransition(Duration.seconds(3));
            // After the three-second pause, the label and enabled state return to their starting
            // values.
            pause.setOnFinished(event -> {
                copyButton.setText("Copy Code");
                copyButton.setDisable(false);
            });
            pause.play();
        });

        Button syncFromSupportButton = new Button("Sync From Support");
        syncFromSupportButton.setOnAction(e -> {
            // This window closes before the sync dialog opens for the same event state.
            stage.close();
            new SyncFromSupportDialog(eventState).show();
        });

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> stage.close());

        HBox buttonBar = new HBox(10);
        buttonBar.setAlignment(Pos.CENTER);
        buttonBar.getChildren().addAll(copyButton, syncFromSupportButton, closeButton);

        root.getChildren().addAll(successLabel, instructionLabel, codeArea, buttonBar);
    }
}
