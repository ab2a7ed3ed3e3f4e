/*
 * Lets an operator type a manual time for one event entry, optionally attach penalties, and record
 * it as a new run result. The constructor builds and shows the window at once. A UIRunResult is
 * prepared up front with the entry ID, event ID, a local ID and the next run number, and a
 * PenaltyManager is tied to that same object so the penalties dialog works on it. Saving goes
 * through saveCurrent, which parses the time before closing or publishing anything; Alt+Enter
 * saves and, on success, opens a fresh window for the same entry and class. Cancel and Escape
 * close the window and report null to the callback.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AddTimeWindow {
    private final Stage stage;
    private final TextField timeField;
    private Button penaltiesButton;
    private final EventState eventState;
    private final PenaltyManager penaltyManager;
    /**
     * Receives the saved run result, or null on cancel.
     */
    private final Callback<UIRunResult> cb;
    private final UIRunResult newRunResult;
    /**
     * Set by saveCurrent only after the time parses, and read by the Alt+Enter handler to decide
     * whether to open the next window.
     */
    private boolean saved;

    // If compClass is null, the entry's class is looked up for the title only;
    // the run result then gets no class.
    public AddTimeWindow(EventState eventState, UIEventEntry entry, UICompClass compClass, Callback<UIRunResult> cb) {
        this.eventState = eventState;
        this.stage = new Stage();
        this.cb = cb;

        BorderPane root = new BorderPane();

        Button saveButton;
        Button cancelButton;

        HBox buttonsHBox = new HBox(10);
        VBox btmFooterVBox = new VBox(10);
        VBox centerVBox = new VBox(20);

        buttonsHBox.setAlignment(Pos.CENTER);
        btmFooterVBox.getChildren().add(buttonsHBox);

        root.setCenter(centerVBox);
        root.setBottom(btmFooterVBox);
        root.setPadding(new Insets(10));

        Scene scene = new Scene(root, 730, 300);

        // Populate the new run result with (potentially) some known details.
        newRunResult = new UIRunResult(entry.getId(),
            new CreateRunResultSchema()
                .eventId(Long.valueOf(eventState.eventId)),
            ID.createLocal());
        // The run number is today's run count for the entry plus one; for example, two runs
        // already recorded today gives run 3.
        newRunResult.setRunNumber(entry.getRunCount(eventState, LocalDate.now()) + 1);
        if (compClass != null) newRunResult.setCompClassId(compClass.getId());

        ShortcutManager shortcutManager = new ShortcutManager(scene);
        // Lets shortcuts fire while focus is in a text field, which Ctrl+Enter and Alt+Enter need
        // because focus starts in the time field.
        shortcutManager.setAllowHandleInTextInputs(true);

        UICompClass titleClass = compClass;
        if (titleClass == null) titleClass = entry.getCompClass(eventState);
        final String title;
        if (titleClass != null) title = titleClass.getNameShort() + " - " + entry.toReadable(eventState, false);
        else title = entry.toReadable(eventState);

        final List<FormField> fields = new ArrayList<>();

        TextField nameText = new TextField();
        // A read-only field that shows the entry title inside the form.
        nameText.setEditable(false);
        nameText.setText(title);
        timeField = new TextField();

        // Ctrl+Enter saves; the window closes only when the time is valid.
        saveButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Save", () -> {
            saveCurrent();
        });
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN), "Save + Add Another for Same Entry", () -> {
            saveCurrent();
            // Passes the original compClass, possibly null, so the next window gets the same class
            // choice and works out its own run number.
            if (saved) new AddTimeWindow(eventState, entry, compClass, cb);
        }));

        // Starts with an empty penalty list and is tied to newRunResult; the penalties dialog
        // edits this manager, and saveCurrent applies it after publishing.
        this.penaltyManager = new PenaltyManager(eventState, false, entry.getId(), newRunResult, new ArrayList<>(0));

        KeyCodeCombination penaltiesKC = new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN);
        this.penaltiesButton = shortcutManager.createButton(penaltiesKC, "Penalties", () -> new PenaltiesWindow(penaltyManager, result -> {
            // The label is refreshed only when the dialog reports true, showing the shortcut name
            // and a summary of the final penalties.
            if (result) penaltiesButton.setText(String.format("[%s] Penalties (%s)",
                penaltiesKC.getName(),
                UIPenalty.humanReadableFormat(penaltyManager.getFinalPenalties())));
        }));

        fields.add(new FormField("Entry", nameText, null));
        fields.add(new FormField("Time", timeField, null));
        fields.add(new FormField("Penalties", penaltiesButton, null));
        final SimpleForm form = new SimpleForm(fields);
        centerVBox.getChildren().add(form);

        // Cancel closes the window before reporting null; closing through the window's own close
        // control runs neither step here.
        cancelButton = shortcutManager.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> {
            StageCloseManager.close(stage);
            cb.call(null);
        }, false);

        buttonsHBox.getChildren().addAll(saveButton, cancelButton);

        btmFooterVBox.getChildren().add(shortcutManager.createStatusBar());

        stage.setTitle(String.format("Add Time For %s", title));
        stage.setScene(scene);

        stage.show();
        Platform.runLater(stage::centerOnScreen);
        // Focus goes to the time field so a time can be typed as soon as the window opens.
        timeField.requestFocus();
    }

    // NOTE: This constructor is redundant but can be used to skip extra typing.
    public AddTimeWindow(EventState eventState, UIEventEntry entry, Callback<UIRunResult> cb) {
        this(eventState, entry, null, cb);
    }

    /**
     * If the time is invalid, this returns before anything is stored, and the callback is not
     * called. Otherwise the order is: close the window, set duration and timestamp, shift any pending re-run,
     * publish the run result, apply penalties, then call the callback.
     */
    private void saveCurrent() {
        ParsedTime pt = new ParsedTime(timeField.getText());
        pt.parse();
        // An invalid entry shows a blocking error and returns, leaving the window open with the
        // typed text in place for correction.
        if (! pt.isValid()) {
            ErrorDialog.showAndWait("Invalid Time", "Invalid Time Entered", "That time is invalid.\nExample valid values: 100, 100s, 1m30s");
            return;
        }

        StageCloseManager.close(stage);
        saved = true;
        // getTimeMS gives milliseconds, which are stored as the run's duration.
        newRunResult.setDuration(pt.getTimeMS());
        newRunResult.setWhenToNow();

        UIRunResult.shiftPendingReRunOnNewRun(eventState, newRunResult);
        AppEvent.newRunResult(eventState, newRunResult, "manual time");
        penaltyManager.apply();
        cb.call(newRunResult);
    }
}
