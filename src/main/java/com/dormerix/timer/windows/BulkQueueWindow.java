/*
 * Builds a JavaFX window where the user lists entries, each with its own count, sets a repeat
 * count for the whole list, and turns that into queued run results. Rows live in patternItems,
 * which backs the table. The add dialog, the row spinners and the remove actions each change that
 * list or its counts, then call updateTotalLabel so the shown total stays in step. queueAll reads
 * the same list and the repeat spinner, asks for confirmation, creates one pending run result per
 * queued car through AppEvent, and closes the window.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.ShortcutManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Bulk queue tool - allows users to build a pattern of cars to queue,
 * specify how many times each car should be queued, and repeat the entire
 * pattern a specified number of times.
 *
 * Example: If you need to race 1 Car, 2 Car, then 3 Car twice:
 * - Car 1: Queue 1x
 * - Car 2: Queue 1x
 * - Car 3: Queue 2x
 * - Pattern Repeats: 2
 * Result: Car 1, Car 2, Car 3, Car 3, Car 1, Car 2, Car 3, Car 3
 */
public class BulkQueueWindow {

  /**
   * Shared event data: it supplies entry names, class lookup, existing run results and the event
   * id, and is passed on when new results are created.
   */
  private final EventState eventState;
  private final Stage stage;
  private final BorderPane root;
  private final Scene scene;

  // Pattern table
  private final ObservableList<QueuePatternItem> patternItems = FXCollections.observableArrayList();
  /**
   * Backed by patternItems once buildUI runs; row order here is the order cars are queued within
   * each repeat.
   */
  private final TableView<QueuePatternItem> tableView = new TableView<>();

  // Controls
  private final Spinner<Integer> repeatCountSpinner = new Spinner<>(1, 100, 1);
  /**
   * Shows the grand total; only updateTotalLabel rewrites its text.
   */
  private final Label totalLabel = new Label();

  /**
   * Builds the whole scene at once on an 800 by 600 stage from StageProvider, with the event's
   * toString in the title; the stage is not shown until showWindow.
   */
  public BulkQueueWindow(EventState eventState) {
    this.eventState = eventState;
    this.stage = StageProvider.createStage();
    this.root = new BorderPane();
    this.scene = new Scene(root, 800, 600);

    stage.setTitle("Bulk Queue - " + eventState.event.toString());
    stage.setScene(scene);

    buildUI();
  }

  /**
   * Centring is deferred with Platform.runLater so it runs on a later turn of the FX thread, after
   * show() has returned.
   */
  public void showWindow() {
    stage.show();
    Platform.runLater(stage::centerOnScreen);
  }

  private void buildUI() {
    VBox content = new VBox(15);
    content.setAlignment(Pos.TOP_CENTER);
    content.setPadding(new Insets(20));

    // Title and instructions
    Text title = new Text("Bulk Queue Tool");
    title.setFont(Font.font("Arial", FontWeight.BOLD, 16));

    Label instructions = new Label(
      "Add cars to the queue pattern below. Each car can be queued multiple times.\n" +
      "The entire pattern can be repeated multiple times."
    );
    instructions.setWrapText(true);
    instructions.setMaxWidth(750);

    // Add item button
    Button addItemButton = new Button("Add Car");
    addItemButton.setOnAction(e -> addCarToPattern());

    // Table setup
    tableView.setItems(patternItems);
    tableView.setPlaceholder(new Label("No cars in pattern. Click 'Add Car' to begin."));
    tableView.setPrefHeight(300);

    // Columns
    TableColumn<QueuePatternItem, String> entryColumn = new TableColumn<>("Entry");
    // The anonymous observable computes the readable entry text each time the table reads the
    // cell; nothing fires change events from it.
    entryColumn.setCellValueFactory(data -> new ObservableValueBase<String>() {
      @Override
      public String getValue() {
        return data.getValue().entry.toReadable(eventState);
      }
    });
    entryColumn.setMinWidth(250);

    TableColumn<QueuePatternItem, String> classColumn = new TableColumn<>("Class");
    classColumn.setCellValueFactory(data -> new ObservableValueBase<String>() {
      @Override
      public String getValue() {
        // A class chosen in the add dialog wins; otherwise the class is looked up from the entry's
        // own class id, and a missing class shows as an empty cell.
        UICompClass compClass = data.getValue().selectedClass != null
          ? data.getValue().selectedClass
          : eventState.getCompClass(data.getValue().entry.getCompClassId());
        return compClass != null ? compClass.getName() : "";
      }
    });
    classColumn.setMinWidth(100);

    TableColumn<QueuePatternItem, Integer> countColumn = new TableColumn<>("Times to Queue");
    countColumn.setCellValueFactory(data -> new ObservableValueBase<Integer>() {
      @Override
      public Integer getValue() {
        return data.getValue().timesToQueue;
      }
    });
    // Each cell owns one spinner, bounded 1 to 100 like the add prompt, that writes the row's
    // timesToQueue in place, so totals and queueAll see the edited count without re-adding the
    // row.
    countColumn.setCellFactory(col -> new TableCell<>() {
      private final Spinner<Integer> spinner = new Spinner<>(1, 100, 1);

      {
        spinner.setEditable(true);
        spinner.setPrefWidth(80);
        spinner.valueProperty().addListener((obs, oldVal, newVal) -> {
          // The row is looked up by the cell's index at the moment of the change, because the same
          // cell object can display different rows over time.
          QueuePatternItem item = getTableView().getItems().get(getIndex());
          if (item != null) {
            item.timesToQueue = newVal;
            updateTotalLabel();
          }
        });
      }

      @Override
      protected void updateItem(Integer value, boolean empty) {
        super.updateItem(value, empty);
        if (empty || value == null) {
          setGraphic(null);
        } else {
          // Loads the row's stored count into the reused spinner before showing it, so a recycled
          // cell does not keep another row's value.
          spinner.getValueFactory().setValue(value);
          setGraphic(spinner);
        }
      }
    });
    countColumn.setMinWidth(120);

    TableColumn<QueuePatternItem, Void> actionsColumn = new TableColumn<>("Actions");
    // Each non-empty row shows a Remove button that removes the row at its cell's index and
    // refreshes the total.
    actionsColumn.setCellFactory(col -> new TableCell<>() {
      private final Button deleteBtn = new Button("Remove");

      {
        deleteBtn.setOnAction(e -> {
          QueuePatternItem item = getTableView().getItems().get(getIndex());
          if (item != null) {
            patternItems.remove(item);
            updateTotalLabel();
          }
        });
      }

      @Override
      protected void updateItem(Void item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
          setGraphic(null);
        } else {
          setGraphic(deleteBtn);
        }
      }
    });
    actionsColumn.setMinWidth(100);

    tableView.getColumns().addAll(entryColumn, classColumn, countColumn, actionsColumn);

    // Repeat count controls
    Label repeatLabel = new Label("Pattern Repeat Count:");
    // The repeat spinner is bounded 1 to 100 and starts at 1; every change recomputes the total so
    // the label matches what the later confirmation will show.
    repeatCountSpinner.setEditable(true);
    repeatCountSpinner.setPrefWidth(80);
    repeatCountSpinner.valueProperty().addListener((obs, oldVal, newVal) -> updateTotalLabel());

    HBox repeatBox = new HBox(10, repeatLabel, repeatCountSpinner);
    repeatBox.setAlignment(Pos.CENTER_LEFT);

    // Total label
    updateTotalLabel();

    // Buttons
    Button queueButton = new Button("Queue All");
    queueButton.setOnAction(e -> queueAll());

    Button clearButton = new Button("Clear Pattern");
    // Clearing empties the pattern but keeps the repeat count, so the total then reads 0.
    clearButton.setOnAction(e -> {
      patternItems.clear();
      updateTotalLabel();
    });

    Button cancelButton = new Button("Cancel");
    cancelButton.setOnAction(e -> StageCloseManager.close(stage));

    HBox buttonBox = new HBox(10, queueButton, clearButton, cancelButton);
    buttonBox.setAlignment(Pos.CENTER);

    content.getChildren().addAll(
      title,
      instructions,
      new Separator(),
      addItemButton,
      tableView,
      new Separator(),
      repeatBox,
      totalLabel,
      new Separator(),
      buttonBox
    );

    root.setCenter(content);

    // Setup keyboard shortcuts
    ShortcutManager shortcutManager = new ShortcutManager(scene);
    // Ctrl+A runs the same add flow as the button; Enter queues, Escape closes the stage directly,
    // and Delete removes the table's selected row.
    shortcutManager.add(new ShortcutManager.Shortcut(
      new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN),
      "Add Car",
      this::addCarToPattern
    ));

    shortcutManager.add(
      new ShortcutManager.Shortcut(
        new KeyCodeCombination(KeyCode.ENTER),
        "Queue All",
        this::queueAll
      ));

    shortcutManager.add(
      new ShortcutManager.Shortcut(
        new KeyCodeCombination(KeyCode.ESCAPE),
        "Close",
        stage::close
      ));

    shortcutManager.add(
      new ShortcutManager.Shortcut(
        new KeyCodeCombination(KeyCode.DELETE),
        "Remove Selected",
        this::removeSelected
      ));
  }

  private void addCarToPattern() {
    // Show entry prompt dialog
    new EntryPromptDialog(eventState, (selectedEntry, selectedClass) -> {
      // A null entry from the entry dialog means nothing was picked, so no count prompt is shown.
      if (selectedEntry == null) {
        return; // User cancelled
      }

      // Ask how many times to queue this car
      TextPromptDialog countPrompt = new TextPromptDialog(
        "Queue Count",
        "How many times to queue this car?",
        "1",
        stage
      );

      // The prompt is owned by this stage and defaults to 1; a dismissed prompt or blank text adds
      // nothing and shows no warning.
      Optional<String> countResult = countPrompt.showAndWait();
      if (countResult.isPresent() && !countResult.get().trim().isEmpty()) {
        try {
          int times = Integer.parseInt(countResult.get().trim());
          // Counts outside 1 to 100 are rejected with a warning, the same range the row spinner
          // allows; for example "0" or "150" adds no row.
          if (times < 1) {
            showAlert("Invalid Count", "Times to queue must be at least 1.");
            return;
          }
          if (times > 100) {
            showAlert("Invalid Count", "Times to queue cannot exceed 100.");
            return;
          }

          // Add to pattern
          QueuePatternItem item = new QueuePatternItem();
          // The class choice is stored as given, possibly null, and later drives both the Class
          // column and the class id set on created results.
          item.entry = selectedEntry;
          item.selectedClass = selectedClass;
          item.timesToQueue = times;

          patternItems.add(item);
          updateTotalLabel();

        } catch (NumberFormatException ex) {
          showAlert("Invalid Input", "Please enter a valid number.");
        }
      }
    });
  }

  /**
   * Used by the Delete shortcut; with no row selected it does nothing.
   */
  private void removeSelected() {
    QueuePatternItem selected = tableView.getSelectionModel().getSelectedItem();
    if (selected != null) {
      patternItems.remove(selected);
      updateTotalLabel();
    }
  }

  /**
   * The grand total is the sum of all row counts times the repeat count; rows of 1, 1 and 2 with 2
   * repeats give pattern 4 and total 8.
   */
  private void updateTotalLabel() {
    int patternTotal = patternItems.stream()
      .mapToInt(item -> item.timesToQueue)
      .sum();

    int repeatCount = repeatCountSpinner.getValue();
    int grandTotal = patternTotal * repeatCount;

    totalLabel.setText(String.format("Total cars to queue: %d (Pattern: %d \u00d7 Repeats: %d)",
      grandTotal, patternTotal, repeatCount));
    totalLabel.setFont(Font.font("Arial", FontWeight.BOLD, 12));
  }

  private void queueAll() {
    // An empty pattern stops here with a warning, before any confirmation appears.
    if (patternItems.isEmpty()) {
      showAlert("No Pattern", "Please add at least one car to the queue pattern.");
      return;
    }

    // Recomputes the same figures the label shows, so the confirmation text matches what will be
    // created.
    int patternTotal = patternItems.stream()
      .mapToInt(item -> item.timesToQueue)
      .sum();

    int repeatCount = repeatCountSpinner.getValue();
    int grandTotal = patternTotal * repeatCount;

    Alert confirmation = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, stage);
    confirmation.setTitle("Confirm Queue");
    confirmation.setHeaderText("Queue " + grandTotal + " cars?");
    confirmation.setContentText(
      String.format("This will queue %d cars (%d in pattern \u00d7 %d repeats).\n\nContinue?",
        grandTotal, patternTotal, repeatCount)
    );

    // Only an explicit OK continues; closing the dialog or choosing any other button queues
    // nothing.
    Optional<ButtonType> result = confirmation.showAndWait();
    if (result.isEmpty() || result.get() != ButtonType.OK) {
      return;
    }

    // Find starting queue order
    int queueOrder = 0;
    // New queue positions start after the highest existing queue order, skipping nulls and
    // starting from 0 when there are none; with a highest order of 5, three new cars get 6, 7 and
    // 8.
    for (UIRunResult rr : eventState.runResults) {
      Integer order = rr.getQueueOrder();
      if (order != null && order > queueOrder) {
        queueOrder = order;
      }
    }

    int totalQueued = 0;
    // The date and the server-formatted time are each taken once, so every run count lookup uses
    // the same day and every created result carries the same when string.
    var timestamp = LocalDate.now();
    var whenStr = Dates.formatForServer(LocalDateTime.now());

    // Queue the pattern for the specified number of repeats
    for (int repeat = 0; repeat < repeatCount; repeat++) {
      // The loop nesting gives the order in the class comment: each repeat walks all rows in table
      // order, and each row adds its cars back to back.
      for (QueuePatternItem item : patternItems) {
        UIEventEntry entry = item.entry;
        // The run count is fetched once per row per repeat, before that row's cars are created.
        int runCount = entry.getRunCount(eventState, timestamp);

        for (int i = 0; i < item.timesToQueue; i++) {
          queueOrder++;
          totalQueued++;

          // Construct the UIRunResult
          var compClass = item.selectedClass != null ? item.selectedClass : null;
          // Each result gets a new local ID and a schema holding only the event id, and is flagged
          // as pending commit.
          var runResult = new UIRunResult(
            entry.getId(),
            new CreateRunResultSchema().eventId(eventState.eventId),
            ID.createLocal()
          );
          runResult.isPendingCommit = true;

          // Set all the required fields
          runResult.setState("Q");
          // The class id is set only when a class was chosen in the dialog; otherwise the result
          // keeps whatever the constructor gave it.
          if (compClass != null) {
            runResult.setCompClassId(compClass.getId());
          }
          // Run numbers on the next line count up from the fetched runCount: with runCount 2 and
          // three cars in the row, they are 3, 4 and 5.
          runResult.setQueueOrder(queueOrder);
          // Run numbers follow on from the car's own count: runCount is read again for each item
          // and already includes the results this bulk queued for the car in earlier items.
          runResult.setRunNumber(runCount + i + 1);
          runResult.setWhen(whenStr);

          // Create the new result using the AppEvent
          AppEvent.newRunResult(eventState, runResult, "from bulk queue");
        }
      }
    }

    // totalQueued counts each created result, so it equals the grand total from the confirmation;
    // the window then closes through StageCloseManager.
    AlertHelper.showInfo(
      "Queue Complete",
      "Successfully queued " + totalQueued + " cars",
      "The cars have been added to the queue.",
      stage
    );

    StageCloseManager.close(stage);
  }

  /**
   * Warnings are owned by this stage.
   */
  private void showAlert(String title, String message) {
    AlertHelper.showWarning(title, message, stage);
  }

  /**
   * Represents an item in the queue pattern
   */
  private static class QueuePatternItem {
    /**
     * The picked entry; its id and run count feed every result created for this row.
     */
    UIEventEntry entry;
    UICompClass selectedClass;
    /**
     * Kept between 1 and 100 by the add prompt and the row spinner, which also changes it in
     * place.
     */
    int timesToQueue;
  }
}
