/*
 * Every button press and cell edit changes the PenaltyManager directly, and refresh then reloads
 * the table from the manager's final penalty list, so the table keeps no state of its own. The
 * constructor copies the manager's new, removed and updated lists before building any controls.
 * Before an edited penalty's first change, its duration and note are recorded. finish runs once,
 * from a button or from the stage-close listener. On cancel it writes those records and copies
 * back, then closes the stage and calls the callback last.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventTypeSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Window for viewing and changing the penalties held by a PenaltyManager: cones, gates and DNF
 * (each shown when the event type enables it), manual penalties, removal, and edits of time and
 * note. The constructor builds and shows it. The callback gets true on Apply and false on Cancel
 * or close; the window never applies the changes itself. Cancel puts the manager and any edited
 * penalty back as they were when the window opened.
 */
public class PenaltiesWindow {
    private final Stage stage;
    private final PenaltyManager penaltyManager;
    private final Callback<Boolean> cb;
    /**
     * Backing list of the table; refresh replaces its contents as a whole, so rows are never added
     * or removed here one by one.
     */
    private final ObservableList<UIPenalty> items = FXCollections.observableArrayList();
    private final TableView<UIPenalty> tableView = new TableView<>(items);
    /**
     * Copies of the manager's three change lists, taken before any action in this window; cancel
     * refills the manager's lists from them.
     */
    private final List<UIPenalty> newAtOpen;
    private final List<UIPenalty> removedAtOpen;
    private final List<UIPenalty> updatedAtOpen;
    // Duration and note of each penalty before its first edit here, restored on cancel.
    private final Map<UIPenalty, Values> valuesBeforeEdit = new LinkedHashMap<>();
    /**
     * Set by the first finish call so the restore and the callback run at most once, even when a
     * button and the close listener both reach finish.
     */
    private boolean finished = false;

    public PenaltiesWindow(PenaltyManager penaltyManager, Callback<Boolean> cb) {
        this.penaltyManager = penaltyManager;
        this.cb = cb;
        // Copied before the UI exists, so the snapshot holds the manager's lists exactly as the
        // caller handed them over.
        this.newAtOpen = new ArrayList<>(penaltyManager.newPenalties);
        this.removedAtOpen = new ArrayList<>(penaltyManager.removedPenalties);
        this.updatedAtOpen = new ArrayList<>(penaltyManager.updatedPenalties);
        this.stage = new Stage();

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        VBox centerVBox = new VBox(10);
        HBox buttonsHBox = new HBox(10);
        buttonsHBox.setAlignment(Pos.CENTER);
        VBox btmFooterVBox = new VBox(10, buttonsHBox);
        btmFooterVBox.setPadding(new Insets(10, 0, 0, 0));
        root.setCenter(centerVBox);
        root.setBottom(btmFooterVBox);

        Scene scene = new Scene(root, 720, 460);
        ShortcutManager shortcutManager = new ShortcutManager(scene);

        // The entry may be missing from the event state; the label and the stage title then read
        // "(no entry)".
        UIEventEntry entry = penaltyManager.eventState.getEntry(penaltyManager.entryId);
        String title = entry != null ? entry.toReadable(penaltyManager.eventState) : "(no entry)";
        centerVBox.getChildren().add(new Label("Penalties for " + title));

        setupTable();
        VBox.setVgrow(tableView, Priority.ALWAYS);
        centerVBox.getChildren().add(tableView);

        EventTypeSchema type = penaltyManager.eventState.event.getType();
        // Wraps onto more lines rather than widening the window.
        FlowPane quickButtons = new FlowPane(10, 10);
        // As in the penalties column, an unset flag counts as off.
        if (Boolean.TRUE.equals(type.getScoringEnableCones())) {
            // Plain C adds a cone and Shift+C removes one; gates and DNF below follow the same key
            // pattern with G and D.
            quickButtons.getChildren().addAll(
                button(shortcutManager, KeyCode.C, false, "+ Cone", "penalties-add-cone-button", penaltyManager::addCone),
                button(shortcutManager, KeyCode.C, true, "- Cone", "penalties-remove-cone-button", penaltyManager::removeCone));
        }
        if (Boolean.TRUE.equals(type.getScoringEnableGates())) {
            quickButtons.getChildren().addAll(
                button(shortcutManager, KeyCode.G, false, "+ Gate", "penalties-add-gate-button", penaltyManager::addGate),
                button(shortcutManager, KeyCode.G, true, "- Gate", "penalties-remove-gate-button", penaltyManager::removeGate));
        }
        if (Boolean.TRUE.equals(type.getScoringEnableDnf())) {
            quickButtons.getChildren().addAll(
                button(shortcutManager, KeyCode.D, false, "+ DNF", "penalties-add-dnf-button", () -> penaltyManager.addDNF(null)),
                button(shortcutManager, KeyCode.D, true, "- DNF", "penalties-remove-dnf-button", penaltyManager::removeDNF));
        }
        // Delete removes the selected row's penalty; with nothing selected it does nothing beyond
        // the refresh the button wrapper adds.
        Button removeSelected = button(shortcutManager, KeyCode.DELETE, false, "Remove Selected", "penalties-remove-selected-button", () -> {
            UIPenalty selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                penaltyManager.removePenalty(selected);
            }
        });
        quickButtons.getChildren().add(removeSelected);
        centerVBox.getChildren().add(quickButtons);

        if (Boolean.TRUE.equals(type.getScoringEnableManualPenalty())) {
            TextField manualTime = new TextField();
            manualTime.setPromptText("Time, e.g. 5 or 1m5s");
            manualTime.setId("penalties-manual-time");
            TextField manualNote = new TextField();
            manualNote.setPromptText("Note (optional)");
            manualNote.setId("penalties-manual-note");
            HBox.setHgrow(manualNote, Priority.ALWAYS);
            Button addManual = new Button("Add Manual Penalty");
            addManual.setId("penalties-add-manual-button");
            addManual.setOnAction(e -> {
                Integer ms = parseDuration(manualTime.getText());
                // An invalid time has already raised a dialog in parseDuration; returning here
                // keeps both fields' text so it can be corrected.
                if (ms == null) return;
                // A blank note is stored as null, otherwise trimmed, so "  late  " becomes "late".
                String note = manualNote.getText().isBlank() ? null : manualNote.getText().trim();
                // The type code "manual" is the one typeName shows as "Manual".
                penaltyManager.addPenalty("manual", ms, note);
                manualTime.clear();
                manualNote.clear();
                // Needed because this handler is not built through the button helper, which
                // refreshes on its own.
                refresh();
            });
            HBox manualRow = new HBox(10, new Label("Manual:"), manualTime, manualNote, addManual);
            manualRow.setAlignment(Pos.CENTER_LEFT);
            centerVBox.getChildren().add(manualRow);
        }

        // Ctrl+Enter applies and Escape cancels; both end in finish.
        Button applyButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Apply", () -> finish(true));
        applyButton.setId("penalties-apply-button");
        Button cancelButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> finish(false), false);
        cancelButton.setId("penalties-cancel-button");
        buttonsHBox.getChildren().addAll(applyButton, cancelButton);
        btmFooterVBox.getChildren().add(shortcutManager.createStatusBar());

        // Closing the window any other way counts as Cancel.
        StageCloseManager.addCloseListener(stage, s -> finish(false));

        refresh();
        stage.setTitle("Penalties For " + title);
        stage.setScene(scene);
        stage.show();
        // Posted to a later pulse so centering runs after show has returned.
        Platform.runLater(stage::centerOnScreen);
    }

    private void setupTable() {
        tableView.setEditable(true);
        // The last column, Note, takes whatever width is left over.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<UIPenalty, String> typeCol = new TableColumn<>("Type");
        typeCol.setEditable(false);
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(typeName(c.getValue().getType())));

        TableColumn<UIPenalty, String> timeCol = new TableColumn<>("Time");
        // A penalty with no duration shows an empty cell rather than a formatted time.
        timeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getDurationMS() == null ? "" : c.getValue().readableDuration()));
        timeCol.setCellFactory(col -> new TextCellFactory<>((penalty, text) -> {
            // An unparsable entry leaves the penalty unchanged; the refresh below still runs and
            // rebuilds the rows from the stored values.
            Integer ms = parseDuration(text);
            if (ms != null) {
                // Must run before the setter so the remembered values are the ones from before
                // this edit.
                rememberAndMarkEdited(penalty);
                penalty.setDurationMS(ms);
            }
            refresh();
        }));

        TableColumn<UIPenalty, String> noteCol = new TableColumn<>("Note");
        noteCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNote()));
        // Any text is accepted for a note, empty included, so no parsing step guards this commit.
        noteCol.setCellFactory(col -> new TextCellFactory<>((penalty, text) -> {
            rememberAndMarkEdited(penalty);
            penalty.setNote(text);
            refresh();
        }));

        tableView.getColumns().add(typeCol);
        tableView.getColumns().add(timeCol);
        tableView.getColumns().add(noteCol);
    }

    private Button button(ShortcutManager shortcutManager, KeyCode key, boolean shift, String name, String id, Runnable action) {
        // shift picks Shift plus the key, otherwise the bare key, e.g. C versus Shift+C.
        KeyCodeCombination combination = shift
                ? new KeyCodeCombination(key, KeyCombination.SHIFT_DOWN)
                : new KeyCodeCombination(key);
        // Each action is followed by a refresh so the table shows the manager's state right after
        // the press.
        Button button = shortcutManager.createButton(combination, name, () -> {
            action.run();
            refresh();
        });
        button.setId(id);
        return button;
    }

    private static String typeName(String type) {
        // Known codes get a capitalized label; null shows as empty and an unknown code shows as it
        // stands.
        if (type == null) return "";
        return switch (type) {
            case "cone" -> "Cone";
            case "gate" -> "Gate";
            case "dnf" -> "DNF";
            case "manual" -> "Manual";
            default -> type;
        };
    }

    /**
     * @return the time in ms, or null (after telling the user) if the text is not a valid time
     */
    private static Integer parseDuration(String text) {
        // Null text is parsed as an empty string.
        ParsedTime parsed = new ParsedTime(text == null ? "" : text);
        parsed.parse();
        // A DNF value is rejected along with an invalid one, since a penalty here needs a time in
        // milliseconds.
        if (!parsed.isValid() || parsed.isDNF()) {
            // Shown on a later pulse, since this may run inside a cell's focus change.
            Platform.runLater(() -> ErrorDialog.showAndWait("Invalid Time", "Invalid Penalty Time", "That time is invalid.\nExample valid values: 2, 2s, 1m30s"));
            return null;
        }
        return parsed.getTimeMS();
    }

    private record Values(Integer durationMs, String note) {}

    /**
     * Penalties added in this manager are sent with their current values on apply; others are
     * queued once as edits.
     */
    private void rememberAndMarkEdited(UIPenalty penalty) {
        // putIfAbsent keeps only the first snapshot, so editing a time from 5s to 7s and then to
        // 9s still restores 5s on cancel.
        valuesBeforeEdit.putIfAbsent(penalty, new Values(penalty.getDurationMS(), penalty.getNote()));
        if (!penaltyManager.newPenalties.contains(penalty) && !penaltyManager.updatedPenalties.contains(penalty)) {
            penaltyManager.editPenalty(penalty);
        }
    }

    private void refresh() {
        // The table always mirrors getFinalPenalties, so a change made through the manager shows
        // up only after this call.
        items.setAll(penaltyManager.getFinalPenalties());
    }

    private void finish(boolean apply) {
        if (finished) return;
        finished = true;
        if (!apply) {
            // Each edited penalty object gets its first remembered duration and note back.
            for (Map.Entry<UIPenalty, Values> before : valuesBeforeEdit.entrySet()) {
                before.getKey().setDurationMS(before.getValue().durationMs());
                before.getKey().setNote(before.getValue().note());
            }
            // The manager's lists are cleared and refilled rather than replaced, so the manager
            // keeps the same list objects.
            penaltyManager.newPenalties.clear();
            penaltyManager.newPenalties.addAll(newAtOpen);
            penaltyManager.removedPenalties.clear();
            penaltyManager.removedPenalties.addAll(removedAtOpen);
            penaltyManager.updatedPenalties.clear();
            penaltyManager.updatedPenalties.addAll(updatedAtOpen);
        }
        // The callback runs last, after the stage is closed and any restore is done, so the caller
        // sees the manager in its final state.
        StageCloseManager.close(stage);
        cb.call(apply);
    }
}
