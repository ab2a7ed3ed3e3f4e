/*
 * Shows a diagnostic window summarising the event state's segments and entries, and lets the user
 * toggle the JVM-wide debugLogs system property. The constructor builds the labels and buttons and
 * subscribes to the global event bus so that every published event triggers a refresh. It then
 * applies the initial log setting and refreshes once. show displays the window and refreshes
 * again. Each refresh reads the state and sets the labels inside Platform.runLater, so that work
 * happens on the JavaFX application thread whichever thread triggered it.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * A debug window that shows the current state of segments and entries.
 */
public class DebugWindow {
    /**
     * The stage is kept as a field so show can reopen the same window after Close has hidden it.
     */
    private final Stage stage;
    private final EventState eventState;
    private final Label title;
    private final Label timeLabel;
    private final Label segmentsLabel;
    private final Label entriesLabel;
    private final Button closeButton;
    /**
     * Starts true, so constructing the window sets debugLogs to "true" before the user touches the
     * toggle.
     */
    private boolean logVisibility = true;
    private final Label logVisibilityLabel;

    private static final String TAG = "DebugWindow";

    public DebugWindow(EventState eventState) {
        this.eventState = eventState;
        this.stage = new Stage();
        this.stage.setTitle("Debug Status");

        VBox content = new VBox(10);
        content.setPadding(new Insets(10));

        BorderPane layout = new BorderPane();
        layout.setPadding(new Insets(10));

        title = new Label("Segment Debug");
        timeLabel = new Label();
        segmentsLabel = new Label();
        entriesLabel = new Label();
        logVisibilityLabel = new Label();

        content.getChildren().addAll(
                title,
                timeLabel,
                segmentsLabel,
                entriesLabel,
                logVisibilityLabel
        );

        closeButton = new Button("Close");
        // Close only hides the stage; the instance stays usable, and show brings it back.
        closeButton.setOnAction(e -> stage.hide());

        layout.setCenter(content);
        layout.setBottom(closeButton);

        Scene scene = new Scene(layout, 600, 400);
        stage.setScene(scene);

        // Subscribe to the event bus to get notifications of state updates
        GlobalState.getInstance().eventBus.subscribe(event -> updateFromState());

        // Add button to toggle logs
        Button toggleLogsButton = new Button("Toggle Logs");
        // Flipping the flag and calling updateLogVisibility keeps the label and the system
        // property in step.
        toggleLogsButton.setOnAction(e -> {
            logVisibility = !logVisibility;
            updateLogVisibility();
        });
        content.getChildren().add(toggleLogsButton);

        // Add button to force update
        Button forceUpdateButton = new Button("Force Update");
        forceUpdateButton.setOnAction(e -> {
            Logger.log(TAG, "Manually triggered update");
            updateFromState();
        });
        content.getChildren().add(forceUpdateButton);

        // Initialize logs visibility
        updateLogVisibility();

        // Initial update
        updateFromState();
    }

    /**
     * Apply the current debug logs setting to the label and the system property.
     */
    private void updateLogVisibility() {
        logVisibilityLabel.setText("Debug Logs: " + (logVisibility ? "Enabled" : "Disabled"));
        // System.setProperty changes the value for the whole JVM, so anything else reading
        // debugLogs sees this toggle too.
        System.setProperty("debugLogs", logVisibility ? "true" : "false");
    }

    /**
     * Update the UI with the current state values.
     */
    private void updateFromState() {
        // Reading the state and writing the labels both happen inside the queued runnable, so the
        // labels reflect the state at the time it runs, not when the refresh was requested.
        Platform.runLater(() -> {
            // Update time
            timeLabel.setText("Current time: " + System.currentTimeMillis());

            // Update segments
            StringBuilder segmentsInfo = new StringBuilder();
            segmentsInfo.append("Segments: ").append(eventState.segments.size()).append("\n");

            // At most the first five segments are listed, while the line above still gives the
            // total; with 12 segments the label reads "Segments: 12" followed by five lines.
            for (int i = 0; i < Math.min(5, eventState.segments.size()); i++) {
                segmentsInfo.append("  ")
                        .append(eventState.segments.get(i).getId())
                        .append(": ")
                        .append(eventState.segments.get(i).getName())
                        .append("\n");
            }
            segmentsLabel.setText(segmentsInfo.toString());

            // Update entries
            StringBuilder entryInfo = new StringBuilder();
            int entriesWithSegments = 0;

            // The first pass counts entries whose segment list is non-null and non-empty; a null
            // list counts the same as an empty one.
            for (UIEventEntry entry : eventState.entries) {
                if (entry.getSegmentIds() != null && !entry.getSegmentIds().isEmpty()) {
                    entriesWithSegments++;
                }
            }

            // Formatted as with/total, for example "Entries with segments: 4/10".
            entryInfo.append("Entries with segments: ")
                    .append(entriesWithSegments)
                    .append("/")
                    .append(eventState.entries.size())
                    .append("\n");

            int shown = 0;
            for (UIEventEntry entry : eventState.entries) {
                List<ID> segIds = entry.getSegmentIds();
                // The second pass prints at most three qualifying entries; once shown reaches 3
                // the loop still walks the remaining entries but adds nothing.
                if (segIds != null && !segIds.isEmpty() && shown < 3) {
                    entryInfo.append("  Entry ")
                            .append(entry.getId())
                            .append(": ")
                            .append(segIds.size())
                            .append(" segments: ")
                            .append(segIds)
                            .append("\n");
                    // Only entries that were printed advance the cap, so skipped entries without
                    // segments don't use up a slot.
                    shown++;
                }
            }
            entriesLabel.setText(entryInfo.toString());
        });
    }

    /**
     * Show the debug window.
     */
    public void show() {
        stage.show();
        Platform.runLater(stage::centerOnScreen);
        // Refreshing on show makes the labels current even if no bus event arrived while the
        // window was hidden.
        updateFromState();
    }
}
