/*
 * Shows every raw timing record of one event in a table, seeded first from the local log and then
 * fed by a live listener on the event state. Both sources go through addRow, which drops any seq
 * it has already seen. Rows accumulate in allRows, and the table displays a FilteredList over them
 * whose predicate updatePredicate rebuilds from the five filter controls. Status text and row
 * colour are recomputed from the event's current run results whenever a cell or row is redrawn.
 * The orphan badge counts over all rows, and the live listener is removed when the stage closes.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Exporter;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.RawTimeEventRecord;
import com.dormerix.timer.auto_timing.TimingEvent;
import com.dormerix.timer.fs.RawTimeEventLogReader;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Non-modal view of every local {@link RawTimeEventRecord} for one event: the
 * raw reading, what happened to it, the car and driver it was matched to, and
 * -- from the current run-result state -- the status of the run it produced.
 *
 * <p>Live updates arrive via
 * {@link EventState#addRawTimeEventListener(Consumer)}; the predicate-backed
 * {@link FilteredList} keeps the backing row list independent of the
 * visible filter. Loading the existing log seeds the same table, deduplicated
 * by {@code seq}, so a record is never shown twice.
 */
public class RawTimeEventsWindow {

  private final EventState eventState;
  private final Stage stage;

  /**
   * Only addRow appends here, in arrival order. This list is never filtered, so the orphan badge
   * counts every row regardless of the filter controls.
   */
  private final ObservableList<RawTimeEventRecord> allRows = FXCollections.observableArrayList();
  /**
   * Starts with an accept-all predicate so rows are visible even before updatePredicate installs
   * the real one.
   */
  private final FilteredList<RawTimeEventRecord> filtered = new FilteredList<>(allRows, r -> true);
  private final TableView<RawTimeEventRecord> table = new TableView<>();

  private final Label orphanBadge = new Label();
  private final TextField carField = new TextField();
  private final TextField driverField = new TextField();
  private final TextField searchField = new TextField();
  private final CheckBox orphansOnlyCheck = new CheckBox("Orphans only");
  private final CheckBox finishesOnlyCheck = new CheckBox("Finishes only");
  private final CheckBox followCheck = new CheckBox("Follow new events");

  /**
   * Kept in a field so the exact object passed to addRawTimeEventListener is the one passed to
   * removeRawTimeEventListener on close. A second this::onLiveRecord expression need not yield the
   * same object.
   */
  private final Consumer<RawTimeEventRecord> liveListener = this::onLiveRecord;

  /** Every {@code seq} already in the table -- the dedupe guard between the load and the live feed. */
  private final Set<Integer> seenSeqs = new HashSet<>();

  public RawTimeEventsWindow(EventState eventState) {
    this.eventState = eventState;
    stage = StageProvider.createStage();

    BorderPane root = new BorderPane();
    Scene scene = new Scene(root, 1100, 650);

    buildColumns();
    table.setItems(filtered);
    // The style is recomputed on every updateItem, so a row's colour reflects the run status at
    // the moment the row is redrawn.
    table.setRowFactory(tv -> new TableRow<RawTimeEventRecord>() {
      @Override
      protected void updateItem(RawTimeEventRecord item, boolean empty) {
        super.updateItem(item, empty);
        setStyle(rowStyle(item, empty));
      }
    });
    root.setCenter(table);
    root.setTop(buildTopBar());

    // Every text or checkbox change rebuilds the whole predicate from the current values of all
    // five controls.
    carField.textProperty().addListener((obs, o, n) -> updatePredicate());
    driverField.textProperty().addListener((obs, o, n) -> updatePredicate());
    searchField.textProperty().addListener((obs, o, n) -> updatePredicate());
    orphansOnlyCheck.selectedProperty().addListener((obs, o, n) -> updatePredicate());
    finishesOnlyCheck.selectedProperty().addListener((obs, o, n) -> updatePredicate());

    // Subscribed before the initial load; the seenSeqs guard dedupes any overlap between
    // the load and the feed.
    eventState.addRawTimeEventListener(liveListener);
    // Unsubscribes the live feed when the stage closes, so a closed window no longer receives
    // records.
    StageCloseManager.addCloseListener(stage, s -> eventState.removeRawTimeEventListener(liveListener));

    // Seed the table from the local log, then scroll to the newest row.
    RawTimeEventLogReader.forEvent(eventState).processEvents(this::addRow);
    // With the fields empty and both boxes unchecked, this predicate accepts every row.
    updatePredicate();
    updateOrphanBadge();

    stage.setTitle("Sideways Data - Timing Log - " + eventState.event.toString());
    stage.setScene(scene);
    stage.show();
    // These run after show, in order. The first scrollToEnd therefore happens before
    // attachScrollPause adds its listener, so the initial scroll cannot clear follow. The vertical
    // scroll bar lookup also needs the shown, skinned table.
    Platform.runLater(stage::centerOnScreen);
    Platform.runLater(this::scrollToEnd);
    Platform.runLater(this::attachScrollPause);
  }

  private HBox buildTopBar() {
    carField.setPromptText("Car #");
    carField.setPrefWidth(90);
    driverField.setPromptText("Driver");
    driverField.setPrefWidth(160);
    searchField.setPromptText("Search");
    searchField.setPrefWidth(180);
    // Follow starts on, so new live records scroll into view until the user scrolls up.
    followCheck.setSelected(true);

    Button jumpToLive = new Button("Jump to live");
    // Follow is re-enabled before scrolling. The scroll lands at the bottom, so the pause listener
    // sees the maximum value and leaves follow on.
    jumpToLive.setOnAction(e -> {
      followCheck.setSelected(true);
      scrollToEnd();
    });

    Button exportBtn = new Button("Export CSV");
    // Exports the table, with the file name built from the event's toString.
    exportBtn.setOnAction(e -> Exporter.doExport(stage, "Save Raw Timing Events",
        String.format("raw-time-events-%s.csv", eventState.event), eventState, List.of(table)));

    Region spacer = new Region();
    // The spacer takes all spare width, pushing the follow box and the two buttons to the right
    // edge.
    HBox.setHgrow(spacer, Priority.ALWAYS);

    HBox bar = new HBox(10, orphanBadge, new Region(), new Label("Car:"), carField,
        new Label("Driver:"), driverField, new Label("Find:"), searchField,
        orphansOnlyCheck, finishesOnlyCheck, spacer, followCheck, jumpToLive, exportBtn);
    bar.setAlignment(Pos.CENTER_LEFT);
    bar.setPadding(new Insets(10));
    return bar;
  }

  private void buildColumns() {
    // Each column renders a record through a function, and null fields show as an empty string.
    addColumn("#", 55, r -> String.valueOf(r.seq));
    addColumn("Time", 150, r -> timeDisplay(r.when));
    addColumn("Type", 70, r -> typeLabel(r.type));
    addColumn("Raw value", 95, r -> secondsOrBlank(r.rawMs));
    addColumn("Result time", 100, r -> secondsOrBlank(r.appliedValueMs));
    addColumn("What happened", 180, r -> r.disposition != null ? r.disposition.getLabel() : "");
    addColumn("Car #", 70, this::carText);
    addColumn("Driver", 170, r -> r.driverName != null ? r.driverName : "");
    addColumn("Class", 120, r -> r.className != null ? r.className : "");
    addColumn("Status", 110, this::statusFor);
  }

  private void addColumn(String title, double minWidth, Function<RawTimeEventRecord, String> value) {
    TableColumn<RawTimeEventRecord, String> col = new TableColumn<>(title);
    col.setMinWidth(minWidth);
    // The cell value recomputes from the record on each getValue but never fires change events. A
    // column such as Status therefore changes only when the table redraws the cell.
    col.setCellValueFactory(cd -> new ObservableValueBase<String>() {
      @Override
      public String getValue() {
        RawTimeEventRecord r = cd.getValue();
        return r == null ? "" : value.apply(r);
      }
    });
    table.getColumns().add(col);
  }

  /** Live-feed entry point. */
  private void onLiveRecord(RawTimeEventRecord record) {
    // A duplicate seq leaves the badge and the scroll position untouched.
    if (!addRow(record)) return;
    updateOrphanBadge();
    // scrollToEnd targets the last visible row, so a new record hidden by the filter does not
    // itself come into view.
    if (followCheck.isSelected()) scrollToEnd();
  }

  /** Adds a row unless its {@code seq} is already present; returns whether it was new. */
  private boolean addRow(RawTimeEventRecord record) {
    // Set.add returns false for a seq already present. For example, if seq 7 arrives from the log
    // and then from the feed, the second copy is dropped.
    if (!seenSeqs.add(record.seq)) return false;
    allRows.add(record);
    return true;
  }

  private void updatePredicate() {
    // Values are trimmed and lowercased, and null becomes empty, so an empty result means that
    // filter is off.
    String car = safeLower(carField.getText());
    String driver = safeLower(driverField.getText());
    String search = safeLower(searchField.getText());
    boolean orphansOnly = orphansOnlyCheck.isSelected();
    boolean finishesOnly = finishesOnlyCheck.isSelected();
    // The lambda captures snapshots of the control values, which is why each control change must
    // install a new predicate. All active criteria must hold.
    filtered.setPredicate(r -> {
      if (orphansOnly && !(r.disposition != null && r.disposition.isOrphan())) return false;
      if (finishesOnly && r.type != TimingEvent.TimingEventType.FINISH) return false;
      // Car matching is a substring test: "1" matches both "12" and "21".
      if (!car.isEmpty() && !carText(r).toLowerCase().contains(car)) return false;
      // Once driver text is entered, rows without a driver name are excluded.
      if (!driver.isEmpty() && (r.driverName == null || !r.driverName.toLowerCase().contains(driver))) return false;
      // Find searches rowText, which includes the status computed at filter time. It does not
      // search the time or numeric columns.
      if (!search.isEmpty() && !rowText(r).toLowerCase().contains(search)) return false;
      return true;
    });
  }

  private void updateOrphanBadge() {
    int orphans = 0;
    // For example, 3 orphaned records produce "⚠ 3 events with no car", and exactly one produces
    // "event".
    for (RawTimeEventRecord r : allRows) {
      if (r.disposition != null && r.disposition.isOrphan()) orphans++;
    }
    if (orphans == 0) {
      orphanBadge.setText("No orphaned events");
      orphanBadge.setStyle("-fx-text-fill: #155724; -fx-font-weight: bold;");
    } else {
      orphanBadge.setText("\u26A0 " + orphans + (orphans == 1 ? " event" : " events") + " with no car");
      orphanBadge.setStyle("-fx-text-fill: #8a6d3b; -fx-font-weight: bold;");
    }
  }

  private void scrollToEnd() {
    // Uses the filtered size because the table's items are the filtered list, so index last - 1 is
    // the final visible row.
    int last = filtered.size();
    if (last > 0) table.scrollTo(last - 1);
  }

  /** Turning follow off when the user scrolls up so new events can't yank the view. */
  private void attachScrollPause() {
    // If the lookup finds no vertical ScrollBar, the pattern fails and no pause listener is
    // attached.
    if (table.lookup(".scroll-bar:vertical") instanceof ScrollBar vbar) {
      vbar.valueProperty().addListener((obs, o, n) -> {
        // The 0.001 margin treats a position at the maximum as the bottom. Any position above it
        // turns follow off.
        if (n.doubleValue() < vbar.getMax() - 0.001) followCheck.setSelected(false);
      });
    }
  }

  /**
   * Current-state status for a row, always derived from the live run result
   * (never a frozen copy), by resolving the target id against the current
   * event state.
   */
  private String statusFor(RawTimeEventRecord r) {
    // A record that was never applied to a run shows a blank status.
    if (r.appliedToRunResultId == null) return "";
    UIRunResult rr = findRun(r.appliedToRunResultId);
    // An id that no longer appears among the current run results is reported as removed.
    if (rr == null) return "Deleted later";
    if (rr.isTossed()) return "Tossed";
    return rr.getStateLabel();
  }

  private UIRunResult findRun(Long runResultId) {
    for (UIRunResult rr : eventState.runResults) {
      ID id = rr.getId();
      // Skips runs without an id. Objects.equals compares the boxed ids by value and handles null.
      if (id != null && Objects.equals(id.id, runResultId)) return rr;
    }
    return null;
  }

  private String carText(RawTimeEventRecord r) {
    // The display string wins when non-empty, then the numeric vehicle number, and otherwise an
    // empty string.
    if (r.vehicleNumberDisplay != null && !r.vehicleNumberDisplay.isEmpty()) return r.vehicleNumberDisplay;
    return r.vehicleNumber != null ? String.valueOf(r.vehicleNumber) : "";
  }

  /** Concatenation of a row's text columns, lowercased by the caller, for the Find filter. */
  private String rowText(RawTimeEventRecord r) {
    // Fields are joined with spaces, so a search term can match across adjacent fields.
    return String.join(" ",
        String.valueOf(r.seq),
        typeLabel(r.type),
        r.disposition != null ? r.disposition.getLabel() : "",
        carText(r),
        r.driverName != null ? r.driverName : "",
        r.className != null ? r.className : "",
        statusFor(r));
  }

  private String rowStyle(RawTimeEventRecord r, boolean empty) {
    if (empty || r == null) return "";
    String status = statusFor(r);
    // A removed or tossed run's red overrides any disposition colour.
    if (status.equals("Deleted later") || status.equals("Tossed")) return "-fx-background-color: #f8d7da;";
    if (r.disposition == null) return "";
    // Colours come from the disposition's bucket. Any other bucket gets no background.
    return switch (r.disposition.getBucket()) {
      case APPLIED -> "-fx-background-color: #d4edda;";
      case ORPHAN -> "-fx-background-color: #ffe8c2;";
      case DEBOUNCED -> "-fx-background-color: #e9ecef;";
      default -> "";
    };
  }

  private static String safeLower(String s) {
    return s == null ? "" : s.trim().toLowerCase();
  }

  /** The {@code when} wire string re-rendered in local format, or it verbatim. */
  private static String timeDisplay(String when) {
    if (when == null || when.isEmpty()) return "";
    try {
      // A string that fails to convert is shown exactly as stored.
      return Dates.serverToLocalFormat(when);
    } catch (Exception e) {
      return when;
    }
  }

  private static String secondsOrBlank(Integer ms) {
    // For example, 12345 becomes "12.345". The default format locale decides the decimal
    // separator.
    return ms == null ? "" : String.format("%.3f", ms / 1000.0);
  }

  private static String typeLabel(TimingEvent.TimingEventType type) {
    if (type == null) return "";
    return switch (type) {
      case START -> "Start";
      case FINISH -> "Finish";
      case SPLIT -> "Split";
      // Types without a listed label fall back to toString.
      default -> type.toString();
    };
  }
}
