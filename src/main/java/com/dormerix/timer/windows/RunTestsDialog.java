/*
 * Builds a dialog for choosing which tests to run against an event and hands the settings to a
 * TestRunner. Three checkboxes pick the tests and enable their spinners; the last two spinners
 * follow the Manual Start/Stops checkbox. runTests checks that a test is chosen, disables Run and
 * Close, and starts a runner whose completion callback enables them again. Cleanup reuses that
 * runner when one exists. The constructor only builds the stage, so callers must call show() to
 * display it.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.state.EventState;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class RunTestsDialog {

    private final Stage stage;
    private final MainWindow mainWindow;
    private final EventState eventState;

    private final CheckBox addEntriesCheckBox;
    private final CheckBox queueTimesCheckBox;
    private final CheckBox manualStartStopCheckBox;

    private final Spinner<Integer> numEntriesSpinner;
    private final Spinner<Integer> numTimesSpinner;
    private final Spinner<Integer> numStartStopsSpinner;
    private final Spinner<Integer> carsOnCourseSpinner;
    private final Spinner<Integer> ignoreFrequencySpinner;

    private final Label progressLabel;
    private final Button runButton;
    private final Button cleanupButton;
    private final Button closeButton;

    /**
     * Set by each run and cleared after cleanup finishes, so cleanup targets the runner that last
     * ran tests when there is one.
     */
    private TestRunner currentTestRunner;

    public RunTestsDialog(MainWindow mainWindow, EventState eventState) {
        this.mainWindow = mainWindow;
        this.eventState = eventState;

        stage = new Stage();
        VBox root = new VBox(15);
        root.setPadding(new Insets(20));
        root.setAlignment(Pos.TOP_LEFT);

        // Title
        Label titleLabel = new Label("Run Tests");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        // Create test options
        GridPane testOptionsGrid = new GridPane();
        testOptionsGrid.setHgap(10);
        testOptionsGrid.setVgap(10);

        // Add Entries option
        addEntriesCheckBox = new CheckBox("Add Entries");
        // Each spinner accepts 1 up to Integer.MAX_VALUE; the third argument is the starting
        // value, for example 2 entries here.
        numEntriesSpinner = new Spinner<>(1, Integer.MAX_VALUE, 2);
        numEntriesSpinner.setEditable(true);
        numEntriesSpinner.setPrefWidth(100);
        testOptionsGrid.add(addEntriesCheckBox, 0, 0);
        testOptionsGrid.add(new Label("Number of entries:"), 1, 0);
        testOptionsGrid.add(numEntriesSpinner, 2, 0);

        // Queue Times option
        queueTimesCheckBox = new CheckBox("Queue Times");
        numTimesSpinner = new Spinner<>(1, Integer.MAX_VALUE, 10);
        numTimesSpinner.setEditable(true);
        numTimesSpinner.setPrefWidth(100);
        testOptionsGrid.add(queueTimesCheckBox, 0, 1);
        testOptionsGrid.add(new Label("Number of times to queue:"), 1, 1);
        testOptionsGrid.add(numTimesSpinner, 2, 1);

        // Manual Start/Stops option
        manualStartStopCheckBox = new CheckBox("Manual Start/Stops");
        numStartStopsSpinner = new Spinner<>(1, Integer.MAX_VALUE, 20);
        numStartStopsSpinner.setEditable(true);
        numStartStopsSpinner.setPrefWidth(100);
        testOptionsGrid.add(manualStartStopCheckBox, 0, 2);
        testOptionsGrid.add(new Label("Number of start/stops:"), 1, 2);
        testOptionsGrid.add(numStartStopsSpinner, 2, 2);

        // Cars on course option (applies to Manual Start/Stops)
        carsOnCourseSpinner = new Spinner<>(1, Integer.MAX_VALUE, 2);
        carsOnCourseSpinner.setEditable(true);
        carsOnCourseSpinner.setPrefWidth(100);
        testOptionsGrid.add(new Label("Cars on course at a time:"), 1, 3);
        testOptionsGrid.add(carsOnCourseSpinner, 2, 3);

        // Ignore-start-every-N option (applies to Manual Start/Stops)
        ignoreFrequencySpinner = new Spinner<>(1, Integer.MAX_VALUE, 5);
        ignoreFrequencySpinner.setEditable(true);
        ignoreFrequencySpinner.setPrefWidth(100);
        testOptionsGrid.add(new Label("Ignore start every N starts:"), 1, 4);
        testOptionsGrid.add(ignoreFrequencySpinner, 2, 4);

        // Enable/disable spinners based on checkboxes
        numEntriesSpinner.setDisable(!addEntriesCheckBox.isSelected());
        numTimesSpinner.setDisable(!queueTimesCheckBox.isSelected());
        numStartStopsSpinner.setDisable(!manualStartStopCheckBox.isSelected());
        carsOnCourseSpinner.setDisable(!manualStartStopCheckBox.isSelected());
        ignoreFrequencySpinner.setDisable(!manualStartStopCheckBox.isSelected());

        addEntriesCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            numEntriesSpinner.setDisable(!newVal);
        });
        queueTimesCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            numTimesSpinner.setDisable(!newVal);
        });
        manualStartStopCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            numStartStopsSpinner.setDisable(!newVal);
            carsOnCourseSpinner.setDisable(!newVal);
            ignoreFrequencySpinner.setDisable(!newVal);
        });
        
        // Progress label
        progressLabel = new Label("");
        progressLabel.setStyle("-fx-text-fill: blue; -fx-font-weight: bold;");
        
        // Buttons
        runButton = new Button("Run Tests");
        cleanupButton = new Button("Cleanup Test Data");
        closeButton = new Button("Close");
        
        runButton.setOnAction(e -> runTests());
        cleanupButton.setOnAction(e -> {
            // Disabled while cleanup runs so it cannot be started twice; it is enabled again only
            // in the completion callback.
            cleanupButton.setDisable(true);
            // Falls back to a fresh runner with no completion callback when no run has happened
            // since the last cleanup.
            TestRunner runner = currentTestRunner != null ? currentTestRunner : new TestRunner(mainWindow, eventState, progressLabel, null);
            // Wrapped in runLater so the label and button updates happen on the JavaFX application
            // thread, whichever thread signals completion. Clearing currentTestRunner makes the
            // next cleanup build a new runner.
            runner.cleanupTestDataPublic(() -> javafx.application.Platform.runLater(() -> {
                progressLabel.setText("✓ Test data cleaned up!");
                cleanupButton.setDisable(false);
                currentTestRunner = null;
            }));
        });
        closeButton.setOnAction(e -> stage.close());
        
        HBox buttonBox = new HBox(10, runButton, cleanupButton, closeButton);
        buttonBox.setAlignment(Pos.CENTER);
        
        root.getChildren().addAll(
            titleLabel,
            testOptionsGrid,
            progressLabel,
            buttonBox
        );

        Scene scene = new Scene(root, 600, 400);
        stage.setScene(scene);
        stage.setTitle("Run Tests");
    }

    public void show() {
        stage.show();
        javafx.application.Platform.runLater(stage::centerOnScreen);
    }

    private void runTests() {
        // Validate that at least one test option is selected
        boolean hasSelection = addEntriesCheckBox.isSelected() ||
                              queueTimesCheckBox.isSelected() ||
                              manualStartStopCheckBox.isSelected();

        if (!hasSelection) {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                Alert.AlertType.WARNING);
            alert.setTitle("No Tests Selected");
            alert.setHeaderText("Please select at least one test to run");
            // showAndWait blocks until the warning is dismissed, and the method then returns
            // without starting anything.
            alert.showAndWait();
            return;
        }

        // Disable run and close buttons
        runButton.setDisable(true);
        closeButton.setDisable(true);
        
        // Get settings
        boolean addEntries = addEntriesCheckBox.isSelected();
        boolean queueTimes = queueTimesCheckBox.isSelected();
        boolean manualStartStop = manualStartStopCheckBox.isSelected();

        // Values are read from every spinner, including disabled ones, which still hold their
        // defaults or last values; the runner receives them together with the three flags.
        int numEntries = numEntriesSpinner.getValue();

        int numTimes = numTimesSpinner.getValue();

        int numStartStops = numStartStopsSpinner.getValue();

        int carsOnCourse = carsOnCourseSpinner.getValue();
        int ignoreFrequency = ignoreFrequencySpinner.getValue();
        
        // Create and run test runner
        TestRunner testRunner = new TestRunner(mainWindow, eventState, progressLabel, () -> {
            javafx.application.Platform.runLater(() -> {
                runButton.setDisable(false);
                closeButton.setDisable(false);
            });
        });
        // Stored before starting so that a cleanup issued during or after the run uses this
        // runner.
        currentTestRunner = testRunner;
        
        testRunner.runTests(addEntries, queueTimes, manualStartStop, numEntries, numTimes, numStartStops, carsOnCourse, ignoreFrequency);
    }
}
