package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.AlertHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ManageClassesWindow {

    private final Stage stage;
    private final EventState eventState;
    private final TableView<UICompClass> classesTable;
    private final ObservableList<UICompClass> classes = FXCollections.observableArrayList();
    private ID editingClassId = null; // Track class being edited
    private boolean classesModified = false;
    private boolean programmaticClose = false; // Track programmatic close operations
    private final Label statusLabel; // Status label for user feedback

    /**
     * Collection of classes to be added
     */
    private final Set<UICompClass> classesToAdd = new HashSet<>(1);

    /**
     * Collection of classes to be edited
     */
    private final Set<UICompClass> classesToEdit = new HashSet<>(1);

    /**
     * Collection of classes to be deleted
     */
    private final Set<UICompClass> classesToDelete = new HashSet<>(1);

    public ManageClassesWindow(EventState eventState) {
        this.eventState = eventState;

        // Initialize the stage
        this.stage = StageProvider.createStage();
        stage.setTitle("Manage Custom Classes");

        // Create the main pane
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));

        // Create the header with title and description
        Label titleLabel = new Label("Manage Custom Classes");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        Label descriptionLabel = new Label(
                "Create, edit, or delete classes for your event. Changes will be synced with the server when you upload data."
        );
        descriptionLabel.setStyle("-fx-font-size: 12px;");
        descriptionLabel.setWrapText(true);

        VBox headerBox = new VBox(5, titleLabel, descriptionLabel);
        headerBox.setPadding(new Insets(0, 0, 10, 0));

        // Create the table view for classes
        classesTable = new TableView<>();
        // With this resize policy, columns share the table width, so the preferred widths act as
        // proportions of roughly 100 to 350.
        classesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        classesTable.setEditable(false);

        // Make the table take up most of the available space
        classesTable.setPrefHeight(300);
        VBox.setVgrow(classesTable, Priority.ALWAYS);

        // Create columns
        TableColumn<UICompClass, String> shortNameColumn = new TableColumn<>("Short Name");
        // The value is read from the row object each time the cell asks, so an edited copy placed
        // in the list shows its new short name after a refresh.
        shortNameColumn.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return cellData.getValue().getNameShort();
            }
        });
        shortNameColumn.setPrefWidth(100);

        TableColumn<UICompClass, String> nameColumn = new TableColumn<>("Class Name");
        nameColumn.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return cellData.getValue().getName();
            }
        });
        nameColumn.setPrefWidth(350);

        classesTable.getColumns().addAll(shortNameColumn, nameColumn);
        classesTable.setItems(classes);

        // Search bar
        TextField searchField = new TextField();
        searchField.setPromptText("Search classes...");
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filterClasses(newValue);
        });

        // Create buttons panel
        Button addButton = new Button("Add New Class");
        Button updateButton = new Button("Update");
        Button deleteButton = new Button("Delete");
        Button cancelButton = new Button("Cancel");

        HBox buttonsBox = new HBox(10);
        buttonsBox.getChildren().addAll(addButton, updateButton, deleteButton, cancelButton);
        buttonsBox.setAlignment(Pos.CENTER_LEFT);

        // Add a separator
        Separator separator = new Separator();
        separator.setPadding(new Insets(10, 0, 10, 0));

        // Status label for feedback
        statusLabel = new Label("Ready");
        statusLabel.setStyle("-fx-font-style: italic; -fx-text-fill: gray;");

        // Bottom control panel
        Button saveButton = new Button("Save");

        HBox controlsBox = new HBox(10);
        controlsBox.getChildren().addAll(statusLabel, saveButton, cancelButton);
        controlsBox.setPadding(new Insets(10, 0, 0, 0));
        controlsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(statusLabel, Priority.ALWAYS);
        statusLabel.setAlignment(Pos.CENTER_LEFT);

        // Create a main layout
        VBox mainLayout = new VBox(10);
        mainLayout.getChildren().addAll(headerBox, searchField, classesTable, separator, buttonsBox);

        root.setCenter(mainLayout);
        root.setBottom(controlsBox);

        // Set up the scene
        Scene scene = new Scene(root, 600, 600);
        stage.setScene(scene);

        // Configure as a modal dialog
        StageProvider.configureAsModal(stage);

        // Button actions
        addButton.setOnAction(e -> {
            openAddClassWindow();
        });

        updateButton.setOnAction(e -> {
            prepareUpdateClass();
        });

        deleteButton.setOnAction(e -> {
            prepareDeleteClass();
        });

        saveButton.setOnAction(e -> {
            saveChanges();
        });

        cancelButton.setOnAction(e -> {
            if (classesModified) {
                // Ask for confirmation if there are unsaved changes
                if (AlertHelper.confirm(
                        "Discard Changes",
                        "Unsaved Changes",
                        "You have unsaved changes. Are you sure you want to discard them?")) {
                    programmaticClose = true;
                    StageCloseManager.close(stage);
                }
            } else {
                programmaticClose = true;
                StageCloseManager.close(stage);
            }
        });

        // Table selection listener
        classesTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // The selected ID drives both Update and Delete. Those buttons stay disabled for
                // non-custom classes, and both handlers return early when no ID is set.
                editingClassId = newValue.getId();

                // Enable Update and Delete buttons for custom classes
                boolean isCustomClass = newValue.isCustom();
                updateButton.setDisable(!isCustomClass);
                deleteButton.setDisable(!isCustomClass);
            } else {
                updateButton.setDisable(true);
                deleteButton.setDisable(true);
            }
        });

        // Initially disable buttons that require selection
        updateButton.setDisable(true);
        deleteButton.setDisable(true);

        // Set up window close handler to check for unsaved changes
        StageCloseManager.addCloseListener(stage, closingStage -> {
            // The programmaticClose flag keeps this prompt from appearing a second time after the
            // Cancel button has already asked about discarding changes. Only a close started some
            // other way, such as the window's own close control, reaches the Save / Don't Save /
            // Cancel choice.
            if (classesModified && !programmaticClose) {
                // The prompt is deferred with runLater, so it runs after the close listener has
                // returned. Only the Save choice acts here: it calls saveChanges, which applies
                // the pending sets and closes the stage. Don't Save and Cancel do nothing further.
                Platform.runLater(() -> {
                    Alert alert = AlertHelper.createAlert(
                            Alert.AlertType.CONFIRMATION,
                            "Unsaved Changes",
                            "You have unsaved changes",
                            "Do you want to save your changes before closing?"
                    );

                    ButtonType saveButton1 = new ButtonType("Save");
                    ButtonType dontSaveButton = new ButtonType("Don't Save");
                    ButtonType cancelButton1 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

                    alert.getButtonTypes().setAll(saveButton1, dontSaveButton, cancelButton1);

                    Optional<ButtonType> result = alert.showAndWait();

                    // Dispose of the alert
                    alert.close();

                    if (result.isPresent() && result.get() == saveButton1) {
                        saveChanges();
                    }
                    // Otherwise just close without saving
                });
            }
        });

        // Load initial data
        loadClasses();
    }

    /**
     * Opens the window to add a new class
     */
    private void openAddClassWindow() {
        AddClassWindow addClassWindow = new AddClassWindow(eventState, newClass -> {
            // When a class is added, add it to the new classes set
            if (newClass != null) {
                // A null result from the add window means nothing was created, so no pending state
                // changes.
                classesToAdd.add(newClass);
                classesModified = true;
                setStatus("Class added to pending changes: " + newClass.getNameShort());

                // Update the display
                refreshClassesDisplay();
            }
        });

        addClassWindow.showWindow();
    }

    /**
     * Filters the classes list based on the search term
     */
    private void filterClasses(String searchTerm) {
        // An empty or null term rebuilds the full list, including pending changes, through
        // refreshClassesDisplay. Matching is case-insensitive on either the short name or the full
        // name.
        if (searchTerm == null || searchTerm.isEmpty()) {
            // If search is empty, show all classes
            loadClasses();
        } else {
            // Filter based on short name or full name
            String lowerSearchTerm = searchTerm.toLowerCase();
            // Filtering reads the shown list, rebuilt first so that it includes pending changes.
            refreshClassesDisplay();
            List<UICompClass> filteredClasses = classes.stream()
                    .filter(cls -> cls.getNameShort().toLowerCase().contains(lowerSearchTerm) ||
                            cls.getName().toLowerCase().contains(lowerSearchTerm))
                    .toList();

            classes.clear();
            classes.addAll(filteredClasses);
        }
    }

    /**
     * Loads the classes from the event state
     */
    private void loadClasses() {
        refreshClassesDisplay();
    }

    private void resetSelection() {
        // Clearing the selection also fires the selection listener with null, which disables
        // Update and Delete.
        editingClassId = null; // Reset selected class
        classesTable.getSelectionModel().clearSelection();
    }

    /**
     * Prepares the update class operation
     */
    private void prepareUpdateClass() {
        if (editingClassId == null) return;

        // Find the class in eventState or pending operations
        UICompClass classToUpdate = null;

        // Check if it's an unsaved new class
        for (UICompClass cls : classesToAdd) {
            if (Objects.equals(cls.getId(), editingClassId)) {
                classToUpdate = cls;
                break;
            }
        }

        // If not found in pending adds, check the shown list, which holds a pending edit in place
        // of the original
        if (classToUpdate == null) {
            for (UICompClass cls : classes) {
                if (Objects.equals(cls.getId(), editingClassId)) {
                    classToUpdate = cls;
                    break;
                }
            }
        }

        // Classes that are not custom are never edited here, even if the Update button were
        // enabled.
        if (classToUpdate == null || !classToUpdate.isCustom()) {
            return; // Shouldn't happen if button is properly disabled
        }

        // We can edit both new unsaved classes and existing saved classes
        boolean isNewClass = classesToAdd.contains(classToUpdate);

        UICompClass finalClassToUpdate = classToUpdate;
        // The callback picks its target set from isNewClass, which is captured before the window
        // opens. An edited unsaved class replaces its old copy in classesToAdd, so saveChanges
        // adds only the edited version and never sends an edit for a class the event does not hold
        // yet. Edits to saved classes go to classesToEdit.
        UpdateClassWindow updateWindow = new UpdateClassWindow(eventState, classToUpdate, updatedClass -> {
            if (updatedClass != null) {
                if (isNewClass) {
                    // Replace in classesToAdd
                    classesToAdd.remove(finalClassToUpdate);
                    classesToAdd.add(updatedClass);
                } else {
                    // It's an existing saved class, add to edit set, replacing an earlier edit
                    classesToEdit.remove(updatedClass);
                    classesToEdit.add(updatedClass);
                }
                classesModified = true;
                setStatus("Class edit pending: " + updatedClass.getNameShort());

                // Update the display
                refreshClassesDisplay();
            }
        });

        updateWindow.showWindow();
    }

    /**
     * Prepares the delete class operation
     */
    private void prepareDeleteClass() {
        if (editingClassId == null) return;

        // Find the class name for the confirmation message
        String classShortName = "";
        UICompClass classToDelete = null;

        // Check if it's an unsaved new class
        for (UICompClass cls : classesToAdd) {
            if (Objects.equals(cls.getId(), editingClassId)) {
                classToDelete = cls;
                break;
            }
        }

        // If not found in pending adds, check the original list
        if (classToDelete == null) {
            for (UICompClass cls : eventState.compClasses) {
                if (Objects.equals(cls.getId(), editingClassId)) {
                    classToDelete = cls;
                    classShortName = cls.getNameShort();
                    break;
                }
            }
        } else {
            classShortName = classToDelete.getNameShort();
        }

        // If no class matches the selected ID, nothing is confirmed or changed.
        if (classToDelete == null) {
            return; // Shouldn't happen if button is properly disabled
        }

        // If it's a new unsaved class, just remove it from the pending additions
        if (classesToAdd.contains(classToDelete)) {
            boolean confirmed = AlertHelper.confirm(
                    "Confirm Deletion",
                    "Delete Class",
                    "Are you sure you want to delete the unsaved class '" + classShortName + "'?"
            );

            if (confirmed) {
                classesToAdd.remove(classToDelete);
                // Dropping an unsaved addition can leave nothing pending. Then the modified flag
                // is cleared, so Cancel and window close stop asking about unsaved changes. If
                // edits or deletions are still queued, the flag stays set.
                if (classesToAdd.isEmpty() && classesToEdit.isEmpty() && classesToDelete.isEmpty()) {
                    classesModified = false;
                }
                setStatus("Unsaved class removed: " + classShortName);

                // Clear selection and update display
                resetSelection();
                refreshClassesDisplay();
            }
        } else {
            // It's a saved class, mark for deletion
            boolean confirmed = AlertHelper.confirm(
                    "Confirm Deletion",
                    "Delete Class",
                    "Are you sure you want to delete the class '" + classShortName + "'? This may affect existing entries using this class."
            );

            if (confirmed) {
                // A saved class is only queued here. It still exists in eventState until
                // saveChanges runs, and refreshClassesDisplay hides it from the table meanwhile.
                classesToDelete.add(classToDelete);
                classesModified = true;
                setStatus("Class marked for deletion: " + classShortName);

                // Update the display
                refreshClassesDisplay();
            }
        }
    }

    /**
     * Saves all pending changes to the event and closes the window
     */
    private void saveChanges() {
        // With nothing pending, the window still closes, so Save always ends the dialog. The
        // status text set through runLater may never be seen.
        if (!classesModified) {
            setStatus("No changes to save");
            StageCloseManager.close(stage);
            return;
        }

        setStatus("Saving changes...");

        // Process all class additions
        for (UICompClass newClass : classesToAdd) {
            AppEvent.addClass(eventState, newClass);
        }

        // Process all class edits
        for (UICompClass editedClass : classesToEdit) {
            AppEvent.editClass(eventState, editedClass);
        }

        // Process all class deletions
        for (UICompClass classToDelete : classesToDelete) {
            AppEvent.deleteClass(eventState, classToDelete);
        }

        // Clear all pending operations
        classesToAdd.clear();
        classesToEdit.clear();
        classesToDelete.clear();
        classesModified = false;

        setStatus("All changes saved and will be synced with server on next upload");

        // Close the window
        StageCloseManager.close(stage);
    }

    /**
     * Refreshes the display of classes, applying any pending changes
     */
    private void refreshClassesDisplay() {
        // Start with the original class list
        List<UICompClass> displayList = new ArrayList<>(eventState.compClasses);

        // Remove classes that are marked for deletion
        displayList.removeIf(cls -> classesToDelete.contains(cls) ||
                classesToDelete.stream().anyMatch(deletedClass -> Objects.equals(deletedClass.getId(), cls.getId())));

        // Replace classes that have been edited
        for (int i = 0; i < displayList.size(); i++) {
            UICompClass originalClass = displayList.get(i);

            // Check if this class has been edited
            for (UICompClass editedClass : classesToEdit) {
                if (Objects.equals(editedClass.getId(), originalClass.getId())) {
                    // Replace with the edited version
                    displayList.set(i, editedClass);
                    break;
                }
            }
        }

        // Add new classes
        displayList.addAll(classesToAdd);

        // Update the observable list (will update the UI)
        classes.clear();
        // The cell value factories return bare ObservableValueBase objects that never fire change
        // events. The table therefore shows new values only when the list is rebuilt or refreshed,
        // which is why refresh follows.
        classes.addAll(displayList);

        // Refresh the table
        classesTable.refresh();
    }

    /**
     * Set status message and update UI
     */
    private void setStatus(String message) {
        // The label update is queued with runLater, so setStatus can be called from any thread.
        // The text changes on a later pulse of the JavaFX thread.
        Platform.runLater(() -> statusLabel.setText(message));
    }

    /**
     * Display an error dialog
     */
    private void showErrorDialog(String title, String message) {
        AlertHelper.showError(title, null, message);
    }

    /**
     * Shows the window
     */
    public void showWindow() {
        // Load/refresh data when showing the window
        loadClasses();
        stage.show();
        stage.toFront();

        // Center on screen
        Platform.runLater(() -> {
            stage.centerOnScreen();
        });
    }
}
