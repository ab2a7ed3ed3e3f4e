/*
 * Builds a JavaFX table of scorable runs, finished or still running, ordered oldest to newest,
 * with class standings for each finished run. update() reads every run result from the shared
 * EventState, keeps those that pass the current filter, and attaches standings to each finished
 * row by rebuilding per-class timing tables with TimingTableBuilder. Most cells ignore their bound
 * value and read the row's AnnouncerRowData directly. The Time column is the exception: its
 * per-row observable values are kept in a map that a 200 ms Timeline uses to redraw running
 * clocks. Split columns are rebuilt only when the largest split count across all runs changes, and
 * a registered callback is then told about it.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.objects.AnnouncerStandingsInfo;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timer.ui.FilterOption;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimeFormat;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Announcer-focused table view that emphasizes the most recent run,
 * shows cumulative totals for that run, and highlights class-wide standings.
 */
public class AnnouncerTable extends VBox {

    /**
     * The table reads rows from items, so update() only has to replace the list contents with
     * setAll for the view to follow.
     */
    private final TableView<AnnouncerRowData> tableView = new TableView<>();
    private final ObservableList<AnnouncerRowData> items = FXCollections.observableArrayList();
    private final EventState eventState;
    /**
     * Filter last passed to update(); the standings helpers read it later, so rows and standings
     * are built from the same filter.
     */
    private FilterOption currentFilter;
    /**
     * Entry ID of the selected row, or null; every row belonging to this entry gets the highlight
     * style, not just the selected row.
     */
    private ID selectedEntryId = null;
    private int fontSize = 12;
    
    // Track number of splits
    private int currentMaxSplitCount = 0;
    /**
     * Columns added by rebuildSplitColumns, kept so the next rebuild can remove exactly these and
     * leave the fixed columns in place.
     */
    private final List<TableColumn<AnnouncerRowData, String>> splitColumns = new ArrayList<>();
    
    // Callback for when columns change
    private Runnable onColumnsChanged;

    // Timer for updating live running times
    private final Timeline liveTimeTimer;
    /**
     * Keys are AnnouncerRowData instances, which do not override equals or hashCode, so lookup is
     * by identity; a later value factory call for the same row replaces the earlier value, and
     * only the newest one gets ticked.
     */
    private final Map<AnnouncerRowData, LiveTimeValue> liveTimeValues = new HashMap<>();

    /**
     * Represents all information needed to display a single run in the Announcer table.
     */
    public static class AnnouncerRowData {
        /**
         * runResult is read without a null check by the Run, split and live time code, so every
         * row must carry one. standings is null for a run that has no duration yet.
         */
        public final UIRunResult runResult;
        public final UIEventEntry entry;
        public final UICompClass compClass;
        public final AnnouncerStandingsInfo standings;

        public AnnouncerRowData(UIRunResult runResult,
                                UIEventEntry entry,
                                UICompClass compClass,
                                AnnouncerStandingsInfo standings) {
            this.runResult = runResult;
            this.entry = entry;
            this.compClass = compClass;
            this.standings = standings;
        }
    }

    /**
     * Adds the columns in their display order: Class, Entry, Vehicle, Run, Time, Diff, the two
     * place columns, then the total columns. Split columns are later inserted in front of Diff.
     * The live timer starts here and keeps running until stopLiveTimer() is called.
     */
    public AnnouncerTable(EventState eventState) {
        this.eventState = eventState;
        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));

        tableView.setItems(items);
        tableView.setEditable(false);
        // Fixed columns set min or max widths only, so this policy hands leftover width to the
        // last column and keeps the table from scrolling sideways.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        
        // Class column (from entry's class)
        TableColumn<AnnouncerRowData, String> classColumn = new TableColumn<>("Class");
        classColumn.setMaxWidth(80);
        // Like most cells here, this one ignores the bound item and reads the row object. Empty or
        // unattached rows must clear their text, because JavaFX reuses cells as rows scroll.
        classColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setTextFill(Color.BLACK);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    if (data.compClass != null) {
                        String cn = data.compClass.getNameShort();
                        setText(cn);
                    } else {
                        setText("");
                    }
                }
            }
        });
        // The value is a constant placeholder that never fires a change, so this cell only redraws
        // when its row is updated or tableView.refresh() runs.
        classColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(classColumn);

        TableColumn<AnnouncerRowData, String> entryColumn = new TableColumn<>("Entry");
        entryColumn.setMinWidth(200);
        entryColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setTextFill(Color.BLACK);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    if (data.entry != null) {
                        String entryComplex = data.entry.toReadable(eventState, false);
                        setText(entryComplex);
                    } else {
                        setText("");
                    }
                }
            }
        });
        entryColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(entryColumn);

        TableColumn<AnnouncerRowData, String> vehicleColumn = new TableColumn<>("Vehicle");
        vehicleColumn.setMinWidth(150);
        vehicleColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setTextFill(Color.BLACK);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    if (data.entry != null) {
                        String vehicle = data.entry.getDisplayVehicle(eventState);
                        setText(vehicle);
                    } else {
                        setText("");
                    }
                }
            }
        });
        vehicleColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(vehicleColumn);

        TableColumn<AnnouncerRowData, String> runColumn = new TableColumn<>("Run");
        runColumn.setMaxWidth(60);
        runColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setTextFill(Color.BLACK);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    // A run with no run number shows a blank cell rather than "null".
                    Integer runNumber = data.runResult.getRunNumber();
                    setText(runNumber != null ? String.valueOf(runNumber) : "");
                }
            }
        });
        runColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(runColumn);

        TableColumn<AnnouncerRowData, String> timeColumn = new TableColumn<>("Time");
        timeColumn.setMinWidth(100);
        // Unlike the other cells, this one displays the bound item, which comes from a
        // LiveTimeValue. Its change events are what redraw a running clock.
        timeColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setTextFill(Color.BLACK);
                if (empty) {
                    setText(null);
                } else {
                    setText(item);
                }
            }
        });
        // A LiveTimeValue is registered per row so refreshLiveTimes can find it. A null row value
        // still gets an observable, which returns "" when read.
        timeColumn.setCellValueFactory(features -> {
            AnnouncerRowData data = features.getValue();
            LiveTimeValue liveTimeValue = new LiveTimeValue(data);
            if (data != null) {
                liveTimeValues.put(data, liveTimeValue);
            }
            return liveTimeValue;
        });
        tableView.getColumns().add(timeColumn);

        TableColumn<AnnouncerRowData, String> diffColumn = new TableColumn<>("Diff");
        diffColumn.setMinWidth(80);
        diffColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    // Zero means no change, or no earlier finished run, and leaves the cell blank.
                    // For -350 ms the text has no prefix because the minus sign comes from the
                    // number, and it is green. For +350 ms the text gets a "+" and is red.
                    if (data.standings != null && data.standings.diffFromPrevTimeMs != 0) {
                        String prefix = data.standings.diffFromPrevTimeMs > 0 ? "+" : "";
                        setText(prefix + Durations.humanReadableFormat(data.standings.diffFromPrevTimeMs, Durations.Format.SingleNumber, eventState.event.getType().getRunTimeFormat()));
                        // Red if slower (positive), green if faster (negative)
                        setTextFill(data.standings.diffFromPrevTimeMs < 0 ? Color.GREEN : Color.RED);
                    } else {
                        setText("");
                        setTextFill(Color.BLACK);
                    }
                }
            }
        });
        diffColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(diffColumn);

        // Place at Finish column (placed before Total columns)
        TableColumn<AnnouncerRowData, String> placeFinishColumn = new TableColumn<>("Place at Finish");
        placeFinishColumn.setMinWidth(100);
        placeFinishColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    if (data.standings != null && data.standings.placeInClass != null) {
                        // The previous place is shown only when it exists and differs. For
                        // example, place 2 with previous place 4 gives "2 (from 4)" in green.
                        // Place 5 with previous place 3 gives "5 (from 3)" in red.
                        if (data.standings.previousPlaceInClass != null && !data.standings.placeInClass.equals(data.standings.previousPlaceInClass)) {
                            // Show as "current from previous"
                            setText(data.standings.placeInClass + " (from " + data.standings.previousPlaceInClass + ")");
                            // Green if improved (lower number), red if declined (higher number)
                            if (data.standings.placeInClass < data.standings.previousPlaceInClass) {
                                setTextFill(Color.GREEN);
                            } else {
                                setTextFill(Color.RED);
                            }
                        } else {
                            setText(String.valueOf(data.standings.placeInClass));
                            setTextFill(Color.BLACK);
                        }
                    } else {
                        setText("");
                        setTextFill(Color.BLACK);
                    }
                }
            }
        });
        placeFinishColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(placeFinishColumn);

        // Place For Run #N column (placed before Total columns)
        TableColumn<AnnouncerRowData, String> placeRunColumn = new TableColumn<>("Place For Run #");
        placeRunColumn.setMinWidth(100);
        placeRunColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    if (data.standings != null && data.standings.placeForRunNumber != null) {
                        // Same rule as the finish place, applied to the place computed over this
                        // run's run number and the one before it. For example, placeForRunNumber 1
                        // with previous 2 gives "1 (from 2)" in green.
                        if (data.standings.previousPlaceForRunNumber != null && !data.standings.placeForRunNumber.equals(data.standings.previousPlaceForRunNumber)) {
                            // Show as "current from previous"
                            setText(data.standings.placeForRunNumber + " (from " + data.standings.previousPlaceForRunNumber + ")");
                            // Green if improved (lower number), red if declined (higher number)
                            if (data.standings.placeForRunNumber < data.standings.previousPlaceForRunNumber) {
                                setTextFill(Color.GREEN);
                            } else {
                                setTextFill(Color.RED);
                            }
                        } else {
                            setText(String.valueOf(data.standings.placeForRunNumber));
                            setTextFill(Color.BLACK);
                        }
                    } else {
                        setText("");
                        setTextFill(Color.BLACK);
                    }
                }
            }
        });
        placeRunColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(placeRunColumn);

        // Only the header depends on the scoring type: "Total" when it equals "CM", "Fastest"
        // otherwise. The cell always shows totalScorableTimeMsForRunNumber.
        boolean includesCumulativeTime = "CM".equals(eventState.event.getType().getScoringType());
        TableColumn<AnnouncerRowData, String> totalColumn = new TableColumn<>(includesCumulativeTime ? "Total" : "Fastest");
        totalColumn.setMinWidth(80);
        totalColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setTextFill(Color.BLACK);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    // Zero or negative totals, and rows without standings such as running rows,
                    // show blank.
                    if (data.standings != null && data.standings.totalScorableTimeMsForRunNumber > 0) {
                        setText(Durations.humanReadableFormat(data.standings.totalScorableTimeMsForRunNumber, Durations.Format.SingleNumber, eventState.event.getType().getRunTimeFormat()));
                    } else {
                        setText("");
                    }
                }
            }
        });
        totalColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(totalColumn);

        TableColumn<AnnouncerRowData, String> totalDiffColumn = new TableColumn<>("Total Diff");
        totalDiffColumn.setMinWidth(80);
        totalDiffColumn.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setTextFill(Color.BLACK);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    AnnouncerRowData data = getTableRow().getItem();
                    // A positive gap, for example 1200 ms, shows as "+" plus the formatted time. A
                    // zero gap shows "-" only when the entry is in place 1 for this run number.
                    // Any other case is blank.
                    if (data.standings != null && data.standings.diffToNextMsForRunNumber > 0) {
                        // There is a car behind them, show diff as positive
                        String diffText = "+" + Durations.humanReadableFormat(data.standings.diffToNextMsForRunNumber, Durations.Format.SingleNumber, eventState.event.getType().getRunTimeFormat());
                        setText(diffText);
                    } else if (data.standings != null && data.standings.diffToNextMsForRunNumber == 0 && data.standings.placeForRunNumber != null && data.standings.placeForRunNumber == 1) {
                        // This is first place (no diff means no car behind)
                        setText("-");
                    } else {
                        setText("");
                    }
                }
            }
        });
        totalDiffColumn.setCellValueFactory(features -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                return "";
            }
        });
        tableView.getColumns().add(totalDiffColumn);

        // Row styling is reapplied on every row update, so a reused row loses the highlight as
        // soon as it shows another entry's run.
        tableView.setRowFactory(tv -> new TableRow<AnnouncerRowData>() {
            @Override
            protected void updateItem(AnnouncerRowData item, boolean empty) {
                super.updateItem(item, empty);
                updateRowStyle(this, item, empty);
            }
        });

        // refresh() forces every row to redraw, because a change of selection can add or remove
        // the highlight on rows other than the selected one.
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            if (newSelection != null) {
                selectedEntryId = newSelection.runResult.getEntryId();
            } else {
                selectedEntryId = null;
            }
            tableView.refresh();
        });

        getChildren().add(tableView);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // Fires every 200 ms for as long as the component lives. It only fires change events; it
        // never rebuilds rows.
        liveTimeTimer = new Timeline(new KeyFrame(Duration.millis(200), e -> refreshLiveTimes()));
        liveTimeTimer.setCycleCount(Timeline.INDEFINITE);
        liveTimeTimer.play();
    }

    /**
     * Ticks only rows that match the running-clock branch of LiveTimeValue.getValue. Finished rows
     * and rows showing "STARTED" are left alone, so they do not redraw every cycle.
     */
    private void refreshLiveTimes() {
        for (AnnouncerRowData data : items) {
            UIRunResult rr = data.runResult;
            if (rr != null && rr.getDurationMs() == null && Objects.equals(rr.getState(), "S") && rr.getLiveElapsedMS() >= 0) {
                LiveTimeValue liveTimeValue = liveTimeValues.get(data);
                if (liveTimeValue != null) liveTimeValue.tick();
            }
        }
    }

    /**
     * Stops the Timeline started in the constructor. Nothing in this class starts it again.
     */
    public void stopLiveTimer() {
        liveTimeTimer.stop();
    }

    /**
     * Rebuilds every row from eventState.runResults on each call; there is no incremental update.
     * Standings are computed per finished row, and each computation builds up to four timing
     * tables. The cost therefore grows with the number of rows times the size of the event.
     */
    public void update(FilterOption currentFilter) {
        this.currentFilter = currentFilter;
        // The cleared values are replaced as the Time column's value factory runs again for the
        // new rows.
        liveTimeValues.clear();

        List<AnnouncerRowData> rows = new ArrayList<>();

        for (UIRunResult result : eventState.runResults) {
            if (!result.isScorable()) {
                continue;
            }

            boolean hasDuration = result.getDurationMs() != null;
            // A run without a duration is shown only if it is auto-timed and its state is "S". All
            // other unfinished runs are dropped.
            boolean isCurrentlyRunning = !hasDuration && result.isAutoTiming() && Objects.equals(result.getState(), "S");
            if (!hasDuration && !isCurrentlyRunning) {
                continue;
            }

            // A null filter, or one that is for all, lets every run through. Otherwise the run
            // must match the filter.
            if (currentFilter != null && !currentFilter.isForAll() && !currentFilter.matches(result)) {
                continue;
            }

            UIEventEntry entry = result.getEntry(eventState);
            // The class recorded on the run wins. The entry's class is used only when the run has
            // none or the ID does not resolve.
            UICompClass uicc = null;
            ID classId = result.getCompClassId();
            if (classId != null) {
                uicc = eventState.getCompClass(classId);
            }
            if (uicc == null && entry != null) {
                uicc = entry.getCompClass(eventState);
            }
            // Running rows get no standings, so every standings-based column renders blank for
            // them.
            AnnouncerStandingsInfo standings = hasDuration ? calculateStandingsAtRun(result) : null;
            rows.add(new AnnouncerRowData(result, entry, uicc, standings));
        }

        // Ascending by getWhenMS, so the newest run is the last row. scrollToBottom depends on
        // this order.
        rows.sort(Comparator.comparingLong((AnnouncerRowData row) -> row.runResult.getWhenMS()));
        items.setAll(rows);
        
        // Check if we need to update split columns
        int newSplitCount = computeMaxSplitCount();
        // The count comes from all run results, not only the filtered rows, so it can stay the
        // same while the visible rows change. Columns and the callback are touched only when the
        // count actually changes.
        if (newSplitCount != currentMaxSplitCount) {
            currentMaxSplitCount = newSplitCount;
            rebuildSplitColumns(currentMaxSplitCount);
            // Notify parent that columns changed
            if (onColumnsChanged != null) {
                onColumnsChanged.run();
            }
        }
    }

    public void scrollToBottom() {
        if (items.isEmpty()) {
            return;
        }
        int lastIndex = items.size() - 1;
        // The scroll runs inside a runLater queued from another runLater. This puts it behind any
        // work already queued, and behind whatever that work queues.
        Platform.runLater(() -> Platform.runLater(() -> tableView.scrollTo(lastIndex)));
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        // This replaces the table's whole inline style, so any other inline style set on tableView
        // is lost.
        tableView.setStyle("-fx-font-size: " + fontSize + "px;");
    }
    
    /**
     * Returns the table's columns.
     */
    public ObservableList<TableColumn<AnnouncerRowData, ?>> getColumns() {
        // Returns the view's live column list, so changes made by a caller take effect directly.
        // Renaming the "Diff" column would move where split columns are inserted.
        return tableView.getColumns();
    }
    
    /**
     * Sets a callback to be invoked when columns are added/removed.
     */
    public void setOnColumnsChanged(Runnable callback) {
        // Called from update() only when the split column set changes. Passing null turns the
        // notification off.
        this.onColumnsChanged = callback;
    }
    
    /**
     * Compute the maximum number of splits across all run results
     */
    private int computeMaxSplitCount() {
        int maxSplits = 0;
        for (UIRunResult result : eventState.runResults) {
            // A run with no split list counts as zero splits. The result is 0 when there are no
            // runs.
            List<SplitTimeSchema> splits = result.realSplits();
            if (splits != null && splits.size() > maxSplits) {
                maxSplits = splits.size();
            }
        }
        return maxSplits;
    }
    
    /**
     * Rebuild split columns when the max count changes
     */
    private void rebuildSplitColumns(int numSplits) {
        // Remove existing split columns
        tableView.getColumns().removeAll(splitColumns);
        splitColumns.clear();
        
        // With zero splits the old columns are removed and nothing is added, so no "To Finish"
        // column exists either.
        if (numSplits <= 0) {
            return;
        }
        
        // Find "Diff" column index to insert split columns before it
        int insertIndex = tableView.getColumns().size(); // Default to end
        // Split columns go directly before the column whose header is exactly "Diff", which in the
        // constructor's order is just after Time. If no such header exists they are appended at
        // the end.
        for (int i = 0; i < tableView.getColumns().size(); i++) {
            TableColumn<?, ?> col = tableView.getColumns().get(i);
            if ("Diff".equals(col.getText())) {
                insertIndex = i;
                break;
            }
        }
        
        // Create S1, S2, ... columns followed by a "To Finish" column
        for (int i = 0; i <= numSplits; i++) {
            final int splitIndex = i;
            // Builds numSplits + 1 columns. For numSplits 2 the columns are S1, S2 and To Finish,
            // at insertIndex, insertIndex+1 and insertIndex+2.
            final String title = i < numSplits ? "S" + (i + 1) : "To Finish";
            
            TableColumn<AnnouncerRowData, String> column = new TableColumn<>(title);
            column.setEditable(false);
            // Placeholder value; the cell below computes its text from the row's splits and
            // duration.
            column.setCellValueFactory(features -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    // Return empty string - we'll calculate display in cell factory
                    return "";
                }
            });
            column.setCellFactory(col -> new TableCell<AnnouncerRowData, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setTextFill(Color.BLACK);
                    if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                        setText(null);
                    } else {
                        AnnouncerRowData data = getTableRow().getItem();
                        
                        // Rows without splits show nothing
                        List<SplitTimeSchema> splits = data.runResult.realSplits();
                        // Rows whose run has no splits are blank in every split column, including
                        // To Finish.
                        if (splits == null || splits.isEmpty()) {
                            setText("");
                        } else {
                            // This numSplits is the row's own split count and shadows the column
                            // count. A row with fewer splits than the column count shows its
                            // finish segment in the column whose index equals its own count, and
                            // blanks after that.
                            int numSplits = splits.size();
                            if (splitIndex < numSplits) {
                                // This split exists
                                int prev = 0;
                                if (splitIndex > 0) {
                                    prev = splits.get(splitIndex-1).getMs();
                                }
                                // Split times are cumulative from the start, so each column shows
                                // the difference from the previous split. For splits at 10000 and
                                // 25000 ms, S1 shows 10000 and S2 shows 15000.
                                int s_ms = splits.get(splitIndex).getMs() - prev;
                                String d = Durations.humanReadableFormat(s_ms, Durations.Format.SingleNumber, eventState.event.getType().getRunTimeFormat());
                                setText(d);
                            } else if (splitIndex == numSplits) {
                                // Time from the last split to the finish
                                Integer mainDuration = data.runResult.getDurationMs();
                                if (mainDuration == null) {
                                    setText("");
                                } else {
                                    // With the last split at 25000 and a duration of 40000, this
                                    // column shows 15000. A run with no duration yet leaves it
                                    // blank.
                                    int last = splits.get(numSplits - 1).getMs();
                                    int s_ms = mainDuration - last;
                                    String d = Durations.humanReadableFormat(s_ms, Durations.Format.SingleNumber, eventState.event.getType().getRunTimeFormat());
                                    setText(d);
                                }
                            } else {
                                // This split isn't tracked for this row
                                setText("");
                            }
                        }
                    }
                }
            });
            
            splitColumns.add(column);
            // Offsetting by i keeps the new columns in order, because each insertion shifts the
            // ones after it right.
            tableView.getColumns().add(insertIndex + i, column);
        }
    }

    /**
     * Highlights rows belonging to the selected entry.
     */
    private void updateRowStyle(TableRow<AnnouncerRowData> row, AnnouncerRowData item, boolean empty) {
        // Empty or reused cells must clear the style, or an earlier highlight stays on screen.
        if (item == null || empty) {
            row.setStyle("");
            return;
        }

        ID entryId = item.runResult.getEntryId();
        // Both IDs must be non-null and equal. Runs whose entry ID is null are never highlighted.
        if (selectedEntryId != null && entryId != null && selectedEntryId.equals(entryId)) {
            row.setStyle("-fx-background-color: #cce5ff;");
        } else {
            row.setStyle("");
        }
    }

    /**
     * Observable value behind a Time cell. It recomputes its text from the row each time it is
     * read, and tick() tells the cell to read it again.
     */
    private final class LiveTimeValue extends ObservableValueBase<String> {
        private final AnnouncerRowData data;

        private LiveTimeValue(AnnouncerRowData data) {
            this.data = data;
        }

        @Override
        public String getValue() {
            if (data == null) {
                return "";
            }
            UIRunResult rr = data.runResult;
            // A finished run always shows its recorded duration, however it was timed.
            if (rr.getDurationMs() != null) {
                return rr.humanReadableDuration(eventState, true, Durations.Format.SingleNumber);
            }
            if (rr.isAutoTiming() && Objects.equals(rr.getState(), "S")) {
                long startedAt = rr.getLiveElapsedMS();
                // getLiveElapsedMS is used directly as the elapsed time. The "~" marks the value
                // as a live estimate, and the int cast drops the high bits of any value beyond int
                // range.
                if (startedAt >= 0) {
                    long diff = startedAt;
                    return "~" + TimeFormat.format((int) diff, eventState.event.getType().getRunTimeFormat(), true);
                }
                // Auto-timed "S" runs with a negative elapsed value show this label, and
                // refreshLiveTimes never ticks them.
                return "STARTED";
            }
            // Unfinished runs that are not running this way still go through
            // humanReadableDuration, as finished ones do.
            return rr.humanReadableDuration(eventState, true, Durations.Format.SingleNumber);
        }

        private void tick() {
            // Fires even when the text has not changed; the cell then rereads getValue and shows
            // the current elapsed time.
            fireValueChangedEvent();
        }
    }

    /**
    Compute the standings for this run: the class place as of this run, the place as of the
    entry's previous finished run, and the places and totals for this run number and the one before.
    */
    private AnnouncerStandingsInfo calculateStandingsAtRun(UIRunResult currentRun) {
        // The run's own time is the cutoff, so the standings show the class as it stood right
        // after this run, not as it stands now.
        long cutoffMs = currentRun.getWhenMS();
        ID entryId = currentRun.getEntryId();
        // Without an entry ID the row cannot be found in any timing table, so the run gets no
        // standings at all.
        if (entryId == null) {
            return null;
        }
        
        // Get the class ID for this entry
        ID classId = currentRun.getCompClassId();
        // The same fallback as in update(): the entry's class is used when the run carries none. A
        // null classId is passed on unchanged.
        if (classId == null) {
            UIEventEntry entry = currentRun.getEntry(eventState);
            if (entry != null) {
                classId = entry.getCompClassId();
            }
        }

        // Find the previous finished run (before this run)
        UIRunResult previousFinishedRun = null;
        for (UIRunResult other : eventState.runResults) {
            if (!other.isScorable()) continue;
            if (other.getDurationMs() != null && 
                other.getEntryId() != null && 
                other.getEntryId().equals(entryId) &&
                other.getWhenMS() < cutoffMs) {
                // Keeps the latest scorable finished run of this entry strictly before the cutoff.
                // A run at the same millisecond as this one is not treated as the previous run.
                if (previousFinishedRun == null || other.getWhenMS() > previousFinishedRun.getWhenMS()) {
                    previousFinishedRun = other;
                }
            }
        }

        // Calculate place BEFORE this run (as of previous run completion)
        Integer placeAtFinish = null;
        int runDiffFromPrevMs = 0;
        if (previousFinishedRun != null) {
            // The earlier place comes from a full class table cut off at the previous run's time.
            // This costs one more table build per row.
            placeAtFinish = findPlaceAtCutoff(previousFinishedRun.getWhenMS(), classId, entryId);

            // Compute difference vs previous finish duration
            Integer currentDur = currentRun.getDurationMs();
            Integer prevDur = previousFinishedRun.getDurationMs();
            if (currentDur != null && prevDur != null) {
                // Duration of this run minus the previous one, for example 45200 - 46000 = -800 ms
                // when this run is quicker.
                runDiffFromPrevMs = currentDur - prevDur;
            }
        }

        // Class table including every run up to and including the cutoff. The place and diff cells
        // are read from this entry's row below.
        TimingTable timingTable = buildTimingTableAtCutoff(cutoffMs, classId);
        
        // Count this entry's finished scorable runs up to and including this run
        int runsCompletedThisClass = 0;
        // Uses <= so the current run is counted. An entry whose first finished run this is gets 1.
        for (UIRunResult other : eventState.runResults) {
            if (!other.isScorable()) continue;
            if (other.getDurationMs() != null && 
                other.getEntryId() != null && 
                other.getEntryId().equals(entryId) &&
                other.getWhenMS() <= cutoffMs) {
                runsCompletedThisClass++;
            }
        }
        
        // Find place with score run count
        Integer placeForRunNumber = null;
        int totalScorableTimeMsForRunNumber = 0;
        Integer previousPlaceForRunNumber = null;
        int diffToNextMsForRunNumber = 0;
        
        // A null run number makes the helper return null, which leaves the three run-number values
        // null or 0.
        RunGroupResult currentResult = findPlaceWithScoreRunCount(cutoffMs, classId, entryId, currentRun.getRunNumber());
        if (currentResult != null) {
            placeForRunNumber = currentResult.place;
            totalScorableTimeMsForRunNumber = currentResult.totalScorableTimeMs;
            diffToNextMsForRunNumber = currentResult.diffToNextMs;
        }
        
        // Find previous place for current run number - 1
        Integer currentRunNumber = currentRun.getRunNumber();
        
        // Run 1 has no earlier run number, so its previous place stays null and the place column
        // shows no "from".
        if (currentRunNumber != null && currentRunNumber > 1) {
            RunGroupResult previousResult = findPlaceWithScoreRunCount(cutoffMs, classId, entryId, currentRunNumber - 1);
            if (previousResult != null) {
                previousPlaceForRunNumber = previousResult.place;
            }
        }

        // Use the sortable value directly from the table
        for (Table table : timingTable.tables) {
            for (Row row : table.rows) {
                // The first row with this entry's ID in any sub-table supplies the place and the
                // diff shown in the Diff column.
                if (row.entry != null && row.entry.id != null && entryId.equals(row.entry.id)) {
                    Integer placeInClass = null;
                    // Use the sortable value directly - it's already an Integer
                    if (row.placeClassCell != null) {
                        placeInClass = row.placeClassCell.sortableValue;
                    }
                    
                    int diffFromPrevTimeMs = 0;
                    if (row.diffCell != null && row.diffCell.sortableValue != null) {
                        // Diff sortable value is already an Integer (milliseconds)
                        diffFromPrevTimeMs = row.diffCell.sortableValue;
                    }
                    
                    // Argument order matters for the unseen constructor: current place, place
                    // after the previous run, total, table diff, run-to-run diff, run count, then
                    // the three run-number values.
                    return new AnnouncerStandingsInfo(placeInClass, placeAtFinish, row.total_scorable_time, diffFromPrevTimeMs, runDiffFromPrevMs,
                                                      runsCompletedThisClass, placeForRunNumber, previousPlaceForRunNumber,
                                                      totalScorableTimeMsForRunNumber, diffToNextMsForRunNumber);
                }
            }
        }
        // Reached when the entry is not in the cutoff table. Only the run count is kept; every
        // place is null and every time is 0.
        return new AnnouncerStandingsInfo(null, null, 0, 0, 0, runsCompletedThisClass, null, null, 0, 0);
    }

    /**
     * Helper class to hold results from findPlaceWithScoreRunCount
     */
    private static class RunGroupResult {
        /**
         * Null when the entry's row has no place cell.
         */
        final Integer place;
        final int totalScorableTimeMs;
        final int diffToNextMs;
        
        RunGroupResult(Integer place, int totalScorableTimeMs, int diffToNextMs) {
            this.place = place;
            this.totalScorableTimeMs = totalScorableTimeMs;
            this.diffToNextMs = diffToNextMs;
        }
    }

    /**
     * Build a timing table with a cutoff time and class filter.
     */
    private TimingTable buildTimingTableAtCutoff(long cutoffMs, ID classId) {
        // Place and place-diff are turned on because the callers read the placeClassCell and
        // diffCell of the entry's row.
        TimingData data = buildTimingDataWithCutoffAndClass(cutoffMs, classId);
        TimingTableConfig config = new TimingTableConfig();
        config.showPlace = true;
        config.showPlaceDiff = true;
        config.ignoreNoTime = true;
        // Don't do day scoring for per-class tables used in place calculations
        config.shouldScoreByDay = false;
        
        // Apply filter to config
        if (currentFilter != null && !currentFilter.isForAll()) {
            // A date filter takes precedence; a segment filter is applied only when no date filter
            // is set.
            if (currentFilter.getDateFilter() != null) {
                config.dateFilter = currentFilter.getDateFilter();
            } else if (currentFilter.getSegmentFilter() != null) {
                config.segmentFilter = currentFilter.getSegmentFilter();
            }
        }
        
        return TimingTableBuilder.build(config, data);
    }

    /**
     * Find the place for an entry at a given cutoff time using the timing table.
     * Returns null if entry not found.
     */
    private Integer findPlaceAtCutoff(long cutoffMs, ID classId, ID entryId) {
        // Builds a full table just to read one row. The first row with a matching ID decides the
        // result, even if that row has no place cell.
        TimingTable table = buildTimingTableAtCutoff(cutoffMs, classId);
        
        // Search all tables for the entry
        for (Table tbl : table.tables) {
            for (Row row : tbl.rows) {
                if (row.entry != null && row.entry.id != null && entryId.equals(row.entry.id)) {
                    if (row.placeClassCell != null) {
                        return row.placeClassCell.sortableValue;
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Find the place for an entry using a specific scoreRunCount (cumulative up to that run number).
     * Returns a RunGroupResult with place, total time, and diff to next.
     * 
     * @param cutoffMs The cutoff time in milliseconds
     * @param classId The class ID to filter by
     * @param entryId The entry ID to find
     * @param scoreRunCount The number of runs to include
     * @return RunGroupResult with place, totalScorableTimeMs, and diffToNextMs, or null if entry not found
     */
    private RunGroupResult findPlaceWithScoreRunCount(long cutoffMs, ID classId, ID entryId, Integer scoreRunCount) {
        // Run numbers can be null, and such runs have no run-number standings.
        if (scoreRunCount == null) {
            return null;
        }
        
        // Build timing data for the class
        ResultsFilter filter = ResultsFilter.createFilterOnly();
        // The class filter is set first, so the current filter is layered on top of it.
        filter.setSingleClassIdFilter(classId);
        
        if (currentFilter != null) {
            filter.setFilter(currentFilter);
        }
        
        TimingData data = TimingTableBuilder.buildData(eventState, filter);
        
        TimingTableConfig config = new TimingTableConfig();
        config.showPlace = true;
        config.showPlaceDiff = true;
        config.ignoreNoTime = true;
        // Don't do day scoring for per-class tables
        config.shouldScoreByDay = false;
        // Both counts are set to the run number, so the table scores each entry on at most that
        // many runs. Run 3, for example, ranks the class on three runs.
        config.scoreRunCount = scoreRunCount;
        config.limitRunCount = scoreRunCount;
        
        // Apply filter to config for date/segment filtering
        if (currentFilter != null && !currentFilter.isForAll()) {
            if (currentFilter.getDateFilter() != null) {
                config.dateFilter = currentFilter.getDateFilter();
            } else if (currentFilter.getSegmentFilter() != null) {
                config.segmentFilter = currentFilter.getSegmentFilter();
            }
        }
        
        // diffToNextMs is read from the same diffCell that the Diff column uses elsewhere; Total
        // Diff treats a positive value as the gap to the next car.
        TimingTable table = TimingTableBuilder.build(config, data);
        
        // Search all tables for the entry
        for (Table tbl : table.tables) {
            for (Row row : tbl.rows) {
                // Only the first matching row is used. The result is null if the entry does not
                // appear in any sub-table.
                if (row.entry != null && row.entry.id != null && entryId.equals(row.entry.id)) {
                    Integer place = null;
                    // Use the sortable value directly from the table
                    if (row.placeClassCell != null) {
                        place = row.placeClassCell.sortableValue;
                    }
                    int diffToNextMs = 0;
                    if (row.diffCell != null && row.diffCell.sortableValue != null) {
                        // Diff sortable value is already an Integer (milliseconds)
                        diffToNextMs = row.diffCell.sortableValue;
                    }
                    return new RunGroupResult(place, row.total_scorable_time, diffToNextMs);
                }
            }
        }
        
        return null;
    }

    /**
     * Build timing data with a cutoff time and class filter.
     */
    private TimingData buildTimingDataWithCutoffAndClass(long cutoffMs, ID classId) {
        // Starts from a filter-only ResultsFilter, then adds the cutoff and the class.
        ResultsFilter filter = ResultsFilter.createFilterOnly();
        // Limit to runs up to the current run's time
        filter.setCutoffTimeMs(cutoffMs);
        // Restricts the data to one class, so places in the resulting table are places within that
        // class.
        filter.setSingleClassIdFilter(classId);
        
        // Apply the same filter as the main table
        if (currentFilter != null) {
            // Applied after the cutoff and class settings, so the timing data follows the same
            // selection as the visible rows.
            filter.setFilter(currentFilter);
        }
        
        return TimingTableBuilder.buildData(eventState, filter);
    }
}
