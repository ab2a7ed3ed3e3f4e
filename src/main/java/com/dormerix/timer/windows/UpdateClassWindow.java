package com.dormerix.timer.windows;

import com.dormerix.invoker.JSON;
import com.dormerix.model.UpdateCompClassSchema;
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
import java.util.Objects;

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

/**
 * Window for updating an existing competition class
 */
public class UpdateClassWindow {
    private final Stage stage;
    private final EventState eventState;
    private final TextField nameField;
    private final TextField nameShortField;
    private final Callback<UICompClass> callback;
    private final UICompClass classToUpdate;
    /**
     * Set only after a successful update; the close listener reads it so that closing after a save
     * does not also report a cancel.
     */
    private boolean savedSuccessfully = false;

    /**
     * Creates a new window for updating an existing class.
     *
     * @param eventState The current event state
     * @param classToUpdate The class to update
     * @param callback Called with the updated class if successful, null if cancelled
     */
    public UpdateClassWindow(final EventState eventState, final UICompClass classToUpdate,
                           final Callback<UICompClass> callback) {
        this.eventState = eventState;
        this.callback = callback;
        this.classToUpdate = classToUpdate;

        // Create the stage and set title
        stage = StageProvider.createStage();
        stage.setTitle("Update Class");

        // Create the main layout
        BorderPane pane = new BorderPane();
        pane.setPadding(new Insets(10));

        // Create header
        Label titleLabel = new Label("Update Class");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        Label descriptionLabel = new Label("Update the class information.");
        descriptionLabel.setStyle("-fx-font-size: 12px;");
        descriptionLabel.setWrapText(true);

        VBox headerBox = new VBox(5);
        headerBox.getChildren().addAll(titleLabel, descriptionLabel);
        headerBox.setPadding(new Insets(0, 0, 10, 0));

        // Create form fields
        // Pre-populate with existing values
        nameShortField = new TextField(classToUpdate.getNameShort());
        nameField = new TextField(classToUpdate.getName());

        List<FormField> formFields = new ArrayList<>();
        formFields.add(new FormField("Short Name:", nameShortField, "Short code for the class (e.g., SS, STR, MOD)"));
        formFields.add(new FormField("Class Name:", nameField, "Full name of the class (e.g., Street Stock, Street Touring Roadster)"));

        SimpleForm form = new SimpleForm(formFields);

        // Create buttons
        Button updateButton = new Button("Update");
        updateButton.setDefaultButton(true);
        Button cancelButton = new Button("Cancel");

        HBox buttonBox = new HBox(10);
        buttonBox.getChildren().addAll(updateButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        // Assemble the layout
        VBox contentBox = new VBox(10);
        contentBox.getChildren().addAll(headerBox, form, buttonBox);

        pane.setCenter(contentBox);

        // Create scene
        Scene scene = new Scene(pane, 400, 300);
        stage.setScene(scene);

        // Configure as modal window
        StageProvider.configureAsModal(stage);

        // Add event handlers
        updateButton.setOnAction(event -> updateClass());
        cancelButton.setOnAction(event -> StageCloseManager.close(stage));

        // Handle close event
        StageCloseManager.addCloseListener(stage, closedStage -> {
            if (!savedSuccessfully) {
                callback.call(null);
            }
        });
    }

    /**
     * Attempts to update the class with the current form values.
     * Shows error messages as needed.
     */
    private void updateClass() {
        String nameShort = nameShortField.getText().trim();
        String name = nameField.getText().trim();

        // Validate input
        if (!validateInput(nameShort, name)) {
            return;
        }

        // Check for duplicate class codes (excluding the class being edited)
        if (isDuplicateClassCode(nameShort, classToUpdate.getId())) {
            showErrorDialog("Duplicate Short Name",
                "A class with the code '" + nameShort + "' already exists.\n" +
                "Please choose a different class code.");
            return;
        }

        final var schema = new UpdateCompClassSchema()
                .nameShort(nameShort)
                .name(name);

        // The callback receives a changed copy with the same id; the class held in the event's
        // state stays as it was until the edit is saved and sent.
        UICompClass updatedClass = JSON.getGson().fromJson(JSON.getGson().toJson(classToUpdate), UICompClass.class);
        updatedClass.updateFrom(schema);
        // Must be set before the stage closes, because closing fires the listener that would
        // otherwise send null.
        savedSuccessfully = true;
        callback.call(updatedClass);
        StageCloseManager.close(stage);
    }

    /**
     * Validates the form input.
     *
     * @param nameShort The class short name
     * @param name The class full name
     * @return true if the input is valid, false otherwise
     */
    private boolean validateInput(String nameShort, String name) {
        // Check for empty fields
        if (nameShort.isEmpty() || name.isEmpty()) {
            showErrorDialog("Input Error", "Please enter both Short Name and Class Name.");
            return false;
        }

        // Check for reasonable length
        if (nameShort.length() > 10) {
            showErrorDialog("Input Error", "Short Name should be 10 characters or less.");
            return false;
        }

        if (name.length() > 100) {
            showErrorDialog("Input Error", "Class Name should be 100 characters or less.");
            return false;
        }

        return true;
    }

    /**
     * Checks if a class with the given short name already exists.
     *
     * @param nameShort The class short name to check
     * @param excludeId The ID of the class being edited (to exclude from check)
     * @return true if a duplicate exists, false otherwise
     */
    private boolean isDuplicateClassCode(String nameShort, ID excludeId) {
        for (UICompClass compClass : eventState.compClasses) {
            // A null excludeId means no class is skipped and every existing class is compared.
            if (excludeId == null || !Objects.equals(compClass.getId(), excludeId)) {
                // Comparison ignores case, so "ss" clashes with an existing "SS".
                if (compClass.getNameShort().equalsIgnoreCase(nameShort)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows an error dialog with the given title and message.
     *
     * @param title Dialog title
     * @param message Error message
     */
    private void showErrorDialog(String title, String message) {
        AlertHelper.showError(title, null, message);
    }

    /**
     * Shows the window.
     */
    public void showWindow() {
        stage.show();
        stage.toFront();
        // Deferred so that centering runs after the window has been laid out.
        Platform.runLater(stage::centerOnScreen);
    }
}
