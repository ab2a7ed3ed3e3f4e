/*
 * Replays the event log to show, in a modal table, the history of one run result or of one
 * competitor entry. Each show method clears the table and walks the log through LogReader. A
 * relation predicate filters the events, and each match becomes a row holding a sequence label,
 * the subject's own time, an action name, readable details and a change summary. Change summaries
 * come from a per-call map of the last field values seen for each subject, so rows must be built
 * in the order the log delivers them. The constructor builds the stage, columns and layout that
 * both show methods later fill.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.fs.LogReader;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * One instance owns one stage and can be shown again and again, because each show call clears the
 * backing list before refilling it.
 */
public class HistoryWindow {

    private final EventState eventState;
    private final Stage stage;
    private final TableView<HistoryEntry> historyTable;
    /**
     * The table's backing list; it is cleared and refilled in one batch on each show call.
     */
    private final ObservableList<HistoryEntry> historyData = FXCollections.observableArrayList();

    public HistoryWindow(EventState eventState, String title) {
        this.eventState = eventState;

        stage = StageProvider.createStage();
        stage.setTitle(title);
        stage.setWidth(900);
        stage.setHeight(600);

        historyTable = new TableView<>();
        historyTable.setItems(historyData);

        // Define columns
        TableColumn<HistoryEntry, String> seqCol = new TableColumn<>("Sequence");
        // PropertyValueFactory finds the getter by name, so "timestamp" maps to
        // HistoryEntry.getTimestamp, which holds the sequence label such as "#0001"; if a getter
        // is renamed the column shows blank cells instead of failing.
        seqCol.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
        seqCol.setPrefWidth(80);

        TableColumn<HistoryEntry, String> whenCol = new TableColumn<>("When");
        whenCol.setCellValueFactory(new PropertyValueFactory<>("when"));
        whenCol.setPrefWidth(150);

        TableColumn<HistoryEntry, String> actionCol = new TableColumn<>("Action");
        actionCol.setCellValueFactory(new PropertyValueFactory<>("action"));
        actionCol.setPrefWidth(110);

        TableColumn<HistoryEntry, String> changeCol = new TableColumn<>("Change");
        changeCol.setCellValueFactory(new PropertyValueFactory<>("change"));
        changeCol.setPrefWidth(390);
        // Change and Details can hold long field lists, so these two columns use wrapping cells
        // instead of truncating the text.
        changeCol.setCellFactory(col -> wrappingCell());

        TableColumn<HistoryEntry, String> detailsCol = new TableColumn<>("Details");
        detailsCol.setCellValueFactory(new PropertyValueFactory<>("details"));
        detailsCol.setPrefWidth(300);
        detailsCol.setCellFactory(col -> wrappingCell());

        historyTable.getColumns().addAll(seqCol, whenCol, actionCol, changeCol, detailsCol);

        // Layout with header, table and close button
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(10));

        Label headerLabel = new Label(title);
        headerLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> stage.close());

        vbox.getChildren().addAll(headerLabel, historyTable, closeButton);
        // Lets the table take all spare vertical space, so the header and Close button keep their
        // natural heights.
        VBox.setVgrow(historyTable, Priority.ALWAYS);

        Scene scene = new Scene(vbox);
        stage.setScene(scene);
        StageProvider.configureAsModal(stage);
    }

    // Cell factory that wraps text to the column width.
    private static TableCell<HistoryEntry, String> wrappingCell() {
        return new TableCell<HistoryEntry, String>() {
            private final Text text = new Text();
            {
                // The wrap width is bound to the cell width minus 8 pixels, so the text re-wraps
                // whenever the column is resized.
                text.wrappingWidthProperty().bind(widthProperty().subtract(8));
                setGraphic(text);
                // A computed height lets each row grow to fit however many wrapped lines its text
                // needs.
                setPrefHeight(Control.USE_COMPUTED_SIZE);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // TableView reuses cells for different rows, so an empty or null item must clear
                // the text, or an earlier row's value would stay visible.
                text.setText(empty || item == null ? "" : item);
            }
        };
    }

    /**
     * Shows events for one run result, plus penalties and entry edits that belong to the same
     * entry.
     */
    public void showForRunResult(UIRunResult runResult) {
        historyData.clear();

        final ArrayList<HistoryEntry> entries = new ArrayList<>();
        final ID runResultId = runResult.getId();
        // The owning entry's id is kept so that entry-level penalties and edits of that entry also
        // match.
        final ID entryId = runResult.getEntryId();

        // Event numbers
        final int[] eventNumber = {1};

        // Last-known field-map per subject, so edit events can be shown as a
        // diff against the previous state rather than a full restatement.
        final Map<String, Map<String, String>> lastState = new HashMap<>();

        // Walk the event log.
        LogReader.forEvent(eventState).processEvents(appEvent -> {
            if (isEventRelatedToRunResult(appEvent, runResultId, entryId)) {
                // The counter is a one-element array because the lambda can capture only
                // effectively final locals; it counts matching events only, so the third shown row
                // is "#0003", and past 9999 the label grows to five digits.
                String seq = String.format("#%04d", eventNumber[0]++);
                String when = subjectWhen(appEvent);
                String action = getActionDescription(appEvent.type);
                String details = appEvent.toReadable(eventState);
                // buildChange updates lastState as it goes, so it must run once per matching event
                // in log order; events that fail the filter never reach lastState, so an edit
                // whose add was filtered out is shown in absolute form.
                String change = buildChange(appEvent, lastState);
                entries.add(new HistoryEntry(seq, when, action, details, change));
            }
        });

        // Adding all rows at once gives the table a single change notification instead of one per
        // event.
        historyData.addAll(entries);

        stage.show();
        // Centering is queued on the FX thread to run after show() returns, so the stage's final
        // size is used.
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Shows every add, edit and delete of the entry itself and of its run results and penalties.
     */
    public void showForEntry(UIEventEntry entry) {
        historyData.clear();

        final ArrayList<HistoryEntry> entries = new ArrayList<>();
        final ID entryId = entry.getId();

        // Event numbers
        final int[] eventNumber = {1};

        // Last-known field-map per subject — see showForRunResult.
        final Map<String, Map<String, String>> lastState = new HashMap<>();

        LogReader.forEvent(eventState).processEvents(appEvent -> {
            if (isEventRelatedToEntry(appEvent, entryId)) {
                String seq = String.format("#%04d", eventNumber[0]++);
                String when = subjectWhen(appEvent);
                String action = getActionDescription(appEvent.type);
                String details = appEvent.toReadable(eventState);
                String change = buildChange(appEvent, lastState);
                entries.add(new HistoryEntry(seq, when, action, details, change));
            }
        });

        historyData.addAll(entries);

        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Builds the Change column for one event. The first event for a given
     * subject — and any add/delete event — is rendered as the absolute field
     * map. Subsequent edit events diff against the last-known field map for
     * the same subject (which is updated as a side effect).
     */
    private String buildChange(AppEvent appEvent, Map<String, Map<String, String>> lastState) {
        // Both the key and the field map come from the same payload, so either is null exactly
        // when the event has no usable subject.
        String key = subjectKey(appEvent);
        Map<String, String> current = currentFields(appEvent);
        // Events with no subject give an empty Change cell and leave lastState untouched.
        if (key == null || current == null) return "";

        boolean isEdit = isEditEvent(appEvent.type);
        Map<String, String> previous = lastState.get(key);

        String change;
        // Only an edit with a known earlier state is diffed; for example, an EditRunResult whose
        // AddRunResult came earlier in the walk shows only the changed fields, while adds, deletes
        // and first sightings list all non-empty fields.
        if (isEdit && previous != null) {
            change = diff(previous, current);
        } else {
            change = absolute(current);
        }
        // State is stored even after a delete, so a later edit of the same subject is diffed
        // against the values it had when deleted.
        lastState.put(key, current);
        return change;
    }

    /** A key identifying the logical record this event applies to. */
    private String subjectKey(AppEvent appEvent) {
        // The prefix keeps run results, penalties and entries apart in lastState even if two of
        // their ids print the same.
        switch (appEvent.type) {
            case AddRunResult:
            case EditRunResult:
            case DeleteRunResult:
                return appEvent.uiRunResult != null ? "run:" + appEvent.uiRunResult.getId() : null;
            case AddPenalty:
            case EditPenalty:
            case DeletePenalty:
                return appEvent.uiPenalty != null ? "penalty:" + appEvent.uiPenalty.getId() : null;
            case AddEntry:
            case EditEntry:
            case DeleteEntry:
                return appEvent.uiEventEntry != null ? "entry:" + appEvent.uiEventEntry.getId() : null;
            default:
                return null;
        }
    }

    /**
     * Returns the "current" field map for an event. For add events this is
     * the new state; for edit events it's the new state after the edit; for
     * delete events it's what was there at deletion time (useful as the
     * last-known state if a later event references the same subject).
     */
    private Map<String, String> currentFields(AppEvent appEvent) {
        switch (appEvent.type) {
            case AddRunResult:
            case EditRunResult:
            case DeleteRunResult:
                return appEvent.uiRunResult != null ? runResultFields(appEvent.uiRunResult) : null;
            case AddPenalty:
            case EditPenalty:
            case DeletePenalty:
                return appEvent.uiPenalty != null ? penaltyFields(appEvent.uiPenalty) : null;
            case AddEntry:
            case EditEntry:
            case DeleteEntry:
                return appEvent.uiEventEntry != null ? entryFields(appEvent.uiEventEntry) : null;
            default:
                return null;
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so absolute and diff output list fields in the order
     * they are put here.
     */
    private Map<String, String> runResultFields(UIRunResult r) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Time",     r.humanReadableDuration(eventState, false, Durations.Format.SingleNumber));
        m.put("State",    r.getStateLabel());
        int reRuns = r.getPendingReRuns();
        // Zero pending re-runs is stored as empty, so absolute skips it and diff shows it as
        // "(none)".
        m.put("Re-Runs",  reRuns > 0 ? String.valueOf(reRuns) : "");
        m.put("Note",     emptyIfNull(r.getNote()));
        return m;
    }

    private Map<String, String> penaltyFields(UIPenalty p) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Type",     emptyIfNull(p.getType()));
        // A null duration becomes empty rather than calling readableDuration.
        m.put("Duration", p.getDurationMS() != null ? p.readableDuration() : "");
        m.put("Note",     emptyIfNull(p.getNote()));
        return m;
    }

    private Map<String, String> entryFields(UIEventEntry e) {
        Map<String, String> m = new LinkedHashMap<>();
        String number = e.getVehicleNumberDisplay();
        // A null number becomes empty, so absolute drops the field instead of printing a bare "#".
        m.put("Number", number != null ? "#" + number : "");
        m.put("Driver", emptyIfNull(e.getNames(eventState)));
        UICompClass cls = e.getCompClass(eventState);
        m.put("Class",  cls != null ? cls.getNameShort() : "");
        // Paid is always "yes" or "no", never empty, so absolute output for an entry always
        // includes it.
        m.put("Paid",   e.isPaid() ? "yes" : "no");
        m.put("Note",   emptyIfNull(e.getNote()));
        return m;
    }

    /**
     * Empty and null values are skipped; for example {Time: "45.1", State: "", Re-Runs: "", Note:
     * "cone"} gives "Time: 45.1, Note: cone", and a map with all values empty gives "".
     */
    private String absolute(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String v = e.getValue();
            if (v == null || v.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append(": ").append(v);
        }
        return sb.toString();
    }

    /**
     * Only keys in the new map are checked; both maps come from the same field builder for one
     * subject, so their key sets match. For example, a Note going from "" to "slow" gives "Note:
     * (none) -> slow".
     */
    private String diff(Map<String, String> before, Map<String, String> after) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : after.entrySet()) {
            String key = e.getKey();
            String a = emptyIfNull(e.getValue());
            String b = emptyIfNull(before.get(key));
            if (Objects.equals(a, b)) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(key).append(": ")
              .append(b.isEmpty() ? "(none)" : b)
              .append(" -> ")
              .append(a.isEmpty() ? "(none)" : a);
        }
        // An edit that changed none of the tracked fields still gets visible text rather than a
        // blank cell.
        return sb.length() > 0 ? sb.toString() : "(no field changes)";
    }

    private boolean isEditEvent(AppEvent.AppEventType type) {
        switch (type) {
            case EditRunResult:
            case EditPenalty:
            case EditEntry:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the time stored on the subject, not the time the event was logged, so every row for
     * the same run shows that run's own time.
     */
    private String subjectWhen(AppEvent e) {
        switch (e.type) {
            case AddRunResult:
            case EditRunResult:
            case DeleteRunResult:
                return e.uiRunResult != null ? safeServerTime(e.uiRunResult.getWhen()) : "";
            case AddPenalty:
            case EditPenalty:
            case DeletePenalty:
                return e.uiPenalty != null ? safeServerTime(e.uiPenalty.getWhen()) : "";
            case AddEntry:
            case EditEntry:
            case DeleteEntry:
                return e.uiEventEntry != null ? safeServerTime(e.uiEventEntry.getRegisteredAt()) : "";
            default:
                return "";
        }
    }

    /**
     * A null, empty or unparseable time gives a blank cell; any exception from the conversion is
     * absorbed here so one bad value cannot stop the log walk.
     */
    private String safeServerTime(String serverTime) {
        if (serverTime == null || serverTime.isEmpty()) return "";
        try {
            return Dates.serverToLocalFormat(serverTime);
        } catch (Exception ex) {
            return "";
        }
    }

    private String emptyIfNull(String s) { return s == null ? "" : s; }

    /**
     * Penalties match on either the run result or the entry id, so entry-level penalties appear
     * too. Of the entry events only EditEntry matches; AddEntry and DeleteEntry never appear in
     * this view.
     */
    private boolean isEventRelatedToRunResult(AppEvent appEvent, ID runResultId, ID entryId) {
        switch (appEvent.type) {
            case AddRunResult:
            case EditRunResult:
            case DeleteRunResult:
                return appEvent.uiRunResult != null && Objects.equals(appEvent.uiRunResult.getId(), runResultId);
            case AddPenalty:
            case EditPenalty:
            case DeletePenalty:
                return appEvent.uiPenalty != null && (
                    Objects.equals(appEvent.uiPenalty.getRunResultId(), runResultId) ||
                    Objects.equals(appEvent.uiPenalty.getEntryId(), entryId)
                );
            case EditEntry:
                // Show entry edits that affect this result
                return appEvent.uiEventEntry != null && Objects.equals(appEvent.uiEventEntry.getId(), entryId);
            default:
                return false;
        }
    }

    /**
     * Unlike the run-result filter, all nine add, edit and delete kinds can match here, each by
     * the entry id it carries.
     */
    private boolean isEventRelatedToEntry(AppEvent appEvent, ID entryId) {
        switch (appEvent.type) {
            case AddRunResult:
            case EditRunResult:
            case DeleteRunResult:
                return appEvent.uiRunResult != null && Objects.equals(appEvent.uiRunResult.getEntryId(), entryId);
            case AddPenalty:
            case EditPenalty:
            case DeletePenalty:
                return appEvent.uiPenalty != null && Objects.equals(appEvent.uiPenalty.getEntryId(), entryId);
            case AddEntry:
            case EditEntry:
            case DeleteEntry:
                return appEvent.uiEventEntry != null && Objects.equals(appEvent.uiEventEntry.getId(), entryId);
            default:
                return false;
        }
    }

    /**
     * Event types without a label here fall back to their enum constant name.
     */
    private String getActionDescription(AppEvent.AppEventType type) {
        switch (type) {
            case AddRunResult: return "Add Time";
            case EditRunResult: return "Edit Time";
            case DeleteRunResult: return "Delete Time";
            case AddPenalty: return "Add Penalty";
            case EditPenalty: return "Edit Penalty";
            case DeletePenalty: return "Delete Penalty";
            case AddEntry: return "Add Entry";
            case EditEntry: return "Edit Entry";
            case DeleteEntry: return "Delete Entry";
            default: return type.toString();
        }
    }

    // Data model for table rows
    public static class HistoryEntry {
        /**
         * Holds the "#0001"-style sequence label, not a time; the subject's time is in when.
         */
        private final String timestamp;
        private final String when;
        private final String action;
        private final String details;
        private final String change;

        public HistoryEntry(String timestamp, String when, String action, String details, String change) {
            this.timestamp = timestamp;
            this.when = when;
            this.action = action;
            this.details = details;
            this.change = change;
        }

        public String getTimestamp() { return timestamp; }
        public String getWhen()      { return when; }
        public String getAction()    { return action; }
        public String getDetails()   { return details; }
        public String getChange()    { return change; }
    }
}
