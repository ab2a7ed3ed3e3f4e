/*
 * Lets the user cap each entry's runs per day, swapping the centre of one BorderPane between a
 * configuration view and a preview view. Configuration reads a max-runs value from a spinner and
 * an optional class filter mirrored into selectedClasses. Preview hands both to RunTrimmer.analyze
 * and lays out one table per returned date summary. Apply passes those same summaries to
 * RunTrimmer.applyTrim and closes the window, while Back rebuilds configuration with a cleared
 * class filter. If analysis finds nothing, an info alert is shown and configuration stays on
 * screen.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.RunTrimmer;
import com.dormerix.timer.state.RunTrimmer.TrimSummary;
import com.dormerix.timer.state.RunTrimmer.TrimSummaryForEntry;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ShortcutManager;

import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

/**
 * Window for trimming excess runs from the EventState.
 * Allows configuration of maximum runs per entry per day and displays
 * a preview of changes before applying them.
 */
public class TrimRunsWindow {
    private final EventState eventState;
    private final Stage stage;
    private final BorderPane root;
    private final Scene scene;
    /**
     * Mirror of the items checked in the class selector. Empty means no filter, which
     * getSelectedClassIds turns into null.
     */
    private final ObservableList<UICompClass> selectedClasses;

    /**
     * Stage, scene and root are created once. Both views reuse them and only replace the root's
     * centre, so the window size and shortcuts stay across view switches.
     */
    public TrimRunsWindow(EventState eventState) {
        this.eventState = eventState;
        this.selectedClasses = FXCollections.observableArrayList();
        this.stage = StageProvider.createStage();
        this.root = new BorderPane();
        this.scene = new Scene(root, 700, 500);

        stage.setTitle("Trim Runs - " + eventState.event.toString());
        stage.setScene(scene);

        // Installs the first view before the caller runs showWindow, so the stage never appears
        // blank.
        showConfigurationView();
    }

    public void showWindow() {
        stage.show();
        // Centering is queued after show() so it uses the stage's shown size.
        Platform.runLater(() -> stage.centerOnScreen());
    }

    /**
     * Shows the initial configuration view where the user can set max runs per day.
     */
    private void showConfigurationView() {
        // The class selector below starts empty, so the stored selection must match it
        selectedClasses.clear();

        VBox content = new VBox(15);
        content.setAlignment(Pos.TOP_CENTER);
        content.setPadding(new Insets(20));

        Text title = new Text("Trim Runs Tool");
        title.setFont(Font.font("Arial", FontWeight.BOLD, 16));

        Label description = new Label(
            "This tool will trim runs so that each entry has at most N runs per day.\n" +
            "The first N runs (by run number) will be kept, and later runs will be deleted.\n" +
            "Penalties associated with deleted runs will also be removed."
        );
        description.setWrapText(true);
        description.setMaxWidth(650);

        Label maxRunsLabel = new Label("Maximum runs per entry per day:");
        // Range 1 to 100 with 6 preselected, so the spinner itself never offers zero or a negative
        // limit.
        Spinner<Integer> maxRunsSpinner = new Spinner<>(1, 100, 6);
        maxRunsSpinner.setEditable(true);
        maxRunsSpinner.setMaxWidth(100);

        HBox maxRunsBox = new HBox(10, maxRunsLabel, maxRunsSpinner);
        maxRunsBox.setAlignment(Pos.CENTER_LEFT);

        // Add class selection dropdown
        Label filterLabel = new Label("Select competition classes to trim:");
        CheckComboBox<UICompClass> classComboBox = new CheckComboBox<>();
        // The title is shown instead of the checked items. "All Classes" matches the empty
        // selection, which trims every class.
        classComboBox.setTitle("All Classes");

        for (UICompClass compClass : eventState.compClasses) {
            classComboBox.getItems().add(compClass);
        }

        // The converter is used only for display. fromString returns null because items are picked
        // from the list, not parsed from text.
        classComboBox.setConverter(new StringConverter<UICompClass>() {
            @Override
            public String toString(UICompClass compClass) {
                return compClass == null ? "" : compClass.getName();
            }

            @Override
            public UICompClass fromString(String string) {
                return null;
            }
        });

        // Listen for selection changes and use selected items only
        classComboBox.getCheckModel().getCheckedItems().addListener(new ListChangeListener<UICompClass>() {
            @Override
            public void onChanged(Change<? extends UICompClass> c) {
                ObservableList<UICompClass> checked = classComboBox.getCheckModel().getCheckedItems();
                // Every change replaces the mirror with the full checked list instead of applying
                // the Change's deltas, so the two cannot drift apart.
                selectedClasses.setAll(checked);

                // Update the title to reflect selection state
                if (checked.isEmpty()) {
                    classComboBox.setTitle("All Classes");
                } else if (checked.size() == 1) {
                    classComboBox.setTitle(checked.get(0).getName());
                } else {
                    // For example, three checked classes give the title "3 Selected Classes".
                    classComboBox.setTitle(checked.size() + " Selected Classes");
                }
            }
        });

        HBox classFilterBox = new HBox(10, filterLabel, classComboBox);
        classFilterBox.setAlignment(Pos.CENTER_LEFT);

        Button previewButton = new Button("Preview Changes");
        // Spinner value and class filter are read at click time, so the latest edits go into the
        // analysis.
        previewButton.setOnAction(e -> showPreviewView(maxRunsSpinner.getValue(), getSelectedClassIds()));

        Button cancelButton = new Button("Cancel");
        // Cancel closes through StageCloseManager.close, while the Escape shortcut below calls
        // stage.close directly.
        cancelButton.setOnAction(e -> StageCloseManager.close(stage));

        HBox buttonBox = new HBox(10, previewButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER);

        content.getChildren().addAll(title, description, new Separator(), maxRunsBox, classFilterBox,
                new Separator(), buttonBox);

        root.setCenter(content);

        // Add escape key shortcut
        ShortcutManager shortcuts = new ShortcutManager(scene);
        // The shortcut is bound to the shared scene, so Escape also works while the preview is
        // displayed.
        shortcuts.add(new ShortcutManager.Shortcut(
            new KeyCodeCombination(KeyCode.ESCAPE),
            "Close",
            stage::close
        ));
    }

    /**
     * Shows the preview view with all runs/penalties that will be deleted.
     * @param maxRunsPerDay The number of runs to keep per entry per day
     * @param classIds Set of class IDs to include (null for all classes)
     */
    private void showPreviewView(int maxRunsPerDay, Set<ID> classIds) {
        // A null classIds means all classes. An empty result means no entry exceeds the limit on
        // any day.
        List<TrimSummary> summaries = RunTrimmer.analyze(eventState, maxRunsPerDay, classIds);

        if (summaries.isEmpty()) {
            // Returning here leaves the configuration view in place, so the user can lower the
            // limit or change classes and preview again.
            showNoChangesDialog();
            return;
        }

        VBox content = new VBox(15);
        content.setAlignment(Pos.TOP_CENTER);
        content.setPadding(new Insets(20));

        Text title = new Text("Preview: Runs and Penalties to be Deleted");
        title.setFont(Font.font("Arial", FontWeight.BOLD, 14));

        Label infoLabel = new Label(String.format(
            "Maximum runs per day: %d\nReview the changes below and click Apply to confirm.",
            maxRunsPerDay
        ));
        infoLabel.setWrapText(true);

        content.getChildren().addAll(title, infoLabel);

        // Create a section for each date
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy");

        // Each summary is one date. Its label shows the full weekday and month names with the
        // totals of runs and penalties to delete.
        for (TrimSummary summary : summaries) {
            VBox dateBox = new VBox(5);

            Label dateLabel = new Label(String.format(
                "%s - %d runs, %d penalties to delete",
                summary.date.format(dateFormatter),
                summary.getTotalRunsToDelete(),
                summary.getTotalPenaltiesToDelete()
            ));
            dateLabel.setFont(Font.font("Arial", FontWeight.BOLD, 12));

            // Create table for this date
            TableView<TrimSummaryForEntry> table = new TableView<>();

            TableColumn<TrimSummaryForEntry, String> entryCol = new TableColumn<>("Entry");
            entryCol.setCellValueFactory(cellData -> {
                // The value is computed from the row on each read and never fires change events.
                // That is enough because the preview content does not change while shown.
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return cellData.getValue().entry.toReadable(eventState);
                    }
                };
            });
            entryCol.setMinWidth(250);

            TableColumn<TrimSummaryForEntry, String> classCol = new TableColumn<>("Class");
            classCol.setCellValueFactory(cellData -> {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        // Looks the class up by the entry's class ID. An ID that matches no class
                        // shows as an empty cell instead of failing.
                        UICompClass compClass = eventState.getCompClass(cellData.getValue().entry.getCompClassId());
                        return compClass != null ? compClass.getName() : "";
                    }
                };
            });
            classCol.setMinWidth(100);

            TableColumn<TrimSummaryForEntry, String> runsCol = new TableColumn<>("Runs to Delete");
            runsCol.setCellValueFactory(cellData -> {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return Integer.toString(cellData.getValue().runsToDelete.size());
                    }
                };
            });
            runsCol.setMinWidth(100);

            TableColumn<TrimSummaryForEntry, String> penaltiesCol = new TableColumn<>("Penalties to Delete");
            penaltiesCol.setCellValueFactory(cellData -> {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return Integer.toString(cellData.getValue().penaltiesToDelete.size());
                    }
                };
            });
            penaltiesCol.setMinWidth(130);

            table.getColumns().addAll(entryCol, classCol, runsCol, penaltiesCol);
            // FXCollections.observableList wraps the summary's own list rather than copying it, so
            // the rows are exactly the entries analyze produced.
            table.setItems(FXCollections.<TrimSummaryForEntry>observableList(summary.entrySummaries));
            // Each table is capped at 200 pixels, so many dates stack up and scroll in the outer
            // ScrollPane instead of one table filling the window.
            table.setMaxHeight(200);

            dateBox.getChildren().addAll(dateLabel, table);
            content.getChildren().add(dateBox);
        }

        Button applyButton = new Button("Apply Changes");
        applyButton.setOnAction(e -> {
            // The previewed summaries are applied, not a fresh analysis, so exactly what the user
            // reviewed gets deleted.
            RunTrimmer.applyTrim(eventState, summaries);
            StageCloseManager.close(stage);
        });

        Button backButton = new Button("Back");
        // Back rebuilds the configuration from scratch: the spinner returns to 6 and the class
        // filter is cleared.
        backButton.setOnAction(e -> showConfigurationView());

        HBox buttonBox = new HBox(10, applyButton, backButton);
        buttonBox.setAlignment(Pos.CENTER);

        content.getChildren().add(buttonBox);

        ScrollPane scrollPane = new ScrollPane(content);
        // fitToWidth makes the content follow the viewport width, so only vertical scrolling is
        // needed for long previews.
        scrollPane.setFitToWidth(true);
        root.setCenter(scrollPane);
    }

    /**
     * Shows a dialog when no changes are needed.
     */
    private void showNoChangesDialog() {
        // Shown over the configuration view, which remains open after the alert.
        AlertHelper.showInfo(
            "No Changes",
            "No runs to trim",
            "All entries already have the specified number of runs or fewer per day.\n" +
            "No changes are needed."
        );
    }

    /**
     * Gets the set of selected class IDs.
     * @return A set of selected class IDs, or null if all classes are selected (no filtering)
     */
    private Set<ID> getSelectedClassIds() {
        // Returns null rather than an empty set. analyze treats null as no filter, whereas an
        // empty set could mean no classes.
        if (selectedClasses.isEmpty()) {
            // No specific selection means apply to all classes
            return null;
        }

        Set<ID> classIds = new HashSet<>();
        for (UICompClass compClass : selectedClasses) {
            // IDs go into a HashSet, so a class checked more than once is counted once.
            classIds.add(compClass.getId());
        }

        return classIds;
    }
}
