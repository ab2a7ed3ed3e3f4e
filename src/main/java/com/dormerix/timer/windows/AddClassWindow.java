/*
 * Collects a short code and a full name for a new competition class in a modal window and hands
 * the resulting UICompClass to the caller's callback. The constructor only builds the stage, and
 * showWindow must be called to display it. Pressing Add trims both fields, checks their lengths,
 * rejects a short code already used in eventState.compClasses regardless of case, then creates the
 * class with a local ID, closes the window and passes the class on. The added flag links addClass
 * to the close listener, so a successful Add reports the new class rather than null.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AddClassWindow {
    private final Stage stage;
    private final EventState eventState;
    private final TextField nameField;
    private final TextField nameShortField;

    /**
     * Receives the new class, or null when the window closes without adding one.
     */
    private final Callback<UICompClass> callback;
    /**
     * Set only by addClass, before the close, so the close listener skips its null report.
     */
    private boolean added;

    public AddClassWindow(EventState eventState, Callback<UICompClass> callback) {
        this.eventState = eventState;
        this.callback = callback;
        stage = StageProvider.createStage();
        stage.setTitle("Add Class");

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));

        // Create header
        Label headerLabel = new Label("Add New Class");
        headerLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        Label descriptionLabel = new Label("Create a new class for your event.");
        descriptionLabel.setStyle("-fx-font-size: 12px;");
        descriptionLabel.setWrapText(true);
        VBox headerBox = new VBox(5, headerLabel, descriptionLabel);
        headerBox.setPadding(new Insets(0, 0, 10, 0));

        // Create form
        nameShortField = new TextField();
        nameField = new TextField();

        List<FormField> formFields = new ArrayList<>();
        formFields.add(new FormField("Short Name:", nameShortField, "Short code for the class (e.g., SS, STR, MOD)"));
        formFields.add(new FormField("Class Name:", nameField, "Full name of the class (e.g., Street Stock, Street Touring Roadster)"));

        SimpleForm formContent = new SimpleForm(formFields);

        // Create buttons
        Button addButton = new Button("Add");
        // As the default button, Add is triggered by Enter in either text field.
        addButton.setDefaultButton(true);
        Button cancelButton = new Button("Cancel");

        HBox buttonBox = new HBox(10);
        buttonBox.getChildren().addAll(addButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        // Layout
        VBox content = new VBox(10);
        content.getChildren().addAll(headerBox, formContent, buttonBox);
        root.setCenter(content);

        Scene scene = new Scene(root, 400, 300);
        stage.setScene(scene);
        StageProvider.configureAsModal(stage);

        addButton.setOnAction(e -> addClass());
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));
        // Any close through StageCloseManager other than after Add reports null to the callback.
        // Callers must therefore treat null as "nothing added".
        StageCloseManager.addCloseListener(stage, s -> {
            if (!added) callback.call(null);
        });
    }

    private void addClass() {
        String shortName = nameShortField.getText().trim();
        String name = nameField.getText().trim();

        // Any validation failure shows an error and returns, leaving the window open and the
        // callback uncalled.
        if (!validateInput(shortName, name)) return;

        // The check uses the trimmed code, so " ss " typed here matches an existing "SS".
        if (isDuplicateClassCode(shortName)) {
            showErrorDialog("Duplicate Short Name", "A class with the code '" + shortName + "' already exists.\n" +
                    "Please choose a different class code.");
            return;
        }

        UICompClass uicc = new UICompClass(new CreateCompClassSchema()
                .nameShort(shortName)
                .name(name), ID.createLocal());
        // Set before the close so the close listener, which checks this flag, does not report null
        // for a successful Add.
        added = true;
        StageCloseManager.close(stage);
        // The callback runs only after the window has been closed.
        callback.call(uicc);
    }

    private boolean validateInput(String shortName, String name) {
        if (shortName.isEmpty() || name.isEmpty()) {
            showErrorDialog("Input Error", "Please enter both Short Name and Class Name.");
            return false;
        }
        // Lengths are counted after trimming; for example, an 11-character short code such as
        // ABCDEFGHIJK is rejected, while a 10-character one passes.
        if (shortName.length() > 10) {
            showErrorDialog("Input Error", "Short Name should be 10 characters or less.");
            return false;
        }
        if (name.length() > 100) {
            showErrorDialog("Input Error", "Class Name should be 100 characters or less.");
            return false;
        }
        return true;
    }

    private boolean isDuplicateClassCode(String classCode) {
        for (UICompClass uicc : eventState.compClasses) {
            // The comparison ignores case, so codes that differ only in letter case count as
            // duplicates, and an empty class list never reports a duplicate.
            if (uicc.getNameShort().equalsIgnoreCase(classCode)) {
                return true;
            }
        }
        return false;
    }

    private void showErrorDialog(String title, String message) {
        AlertHelper.showError(title, null, message);
    }

    public void showWindow() {
        stage.show();
        stage.toFront();
        // Centering is deferred with runLater until after show and toFront have run.
        Platform.runLater(stage::centerOnScreen);
    }
}
