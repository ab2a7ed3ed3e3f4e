/*
 * Builds the editable JavaFX table of run results for one event, together with its filter, stat
 * bar and a bottom toolbar of timing buttons and keyboard shortcuts. Each column's cell value
 * factory reads the shared EventState whenever it is asked. Each edit commit changes the
 * UIRunResult, records it through AppEvent, re-renders the row and registers an undoable action
 * that puts back the values captured before the edit. A 200 ms Timeline fires value-changed events
 * for started cars so the Raw Time column shows a ticking elapsed time. The TimingManager gets
 * this table at the end of construction, and refresh re-syncs filtering, entry choices, class
 * options and split columns with the state while keeping the user's sort order.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.auto_timing.TimingStats;
import com.dormerix.timer.mainwindow_components.cells.IntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.UIEventEntryStringConverter;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.RunResultsPenaltiesColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.ParsedDistance;
import com.dormerix.timer.ui.ParsedTime;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.ui.TimesFilter;
import com.dormerix.timer.windows.AddTimeWindow;
import com.dormerix.timer.windows.AutoTimingConfigWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.HistoryWindow;
import com.dormerix.timer.windows.PenaltyWindowManager;
import com.dormerix.timing_core.lib.TimeFormat;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.converter.DefaultStringConverter;

/**
 * The inherited layout calls (alignment, padding, children, vertical grow) stack the filter and
 * stat row above the table. BaseTable is also the source of the setShortcutsEnabled and getToolbar
 * methods overridden below.
 */
public class TimesTable extends BaseTable {
    /**
     * Its item list is the items field set in the constructor. Both the view and that list are
     * handed to TimesFilter.
     */
    public final TableView<UIRunResult> tableView;
    /**
     * Backing list of displayed rows. A listener on it updates the queued-car count and the time
     * count on every change, so adding or removing rows here keeps the stat bar in step.
     */
    private final ObservableList<UIRunResult> items;
    private final TimesFilter timesFilter;
    private final StatBar<StatBarItem> statBar;
    /**
     * Keys for the stat bar slots. Each update method below overwrites exactly one slot, looked up
     * by its key.
     */
    private enum StatBarItem {
        COUNT,
        LIVE_TIMING_STATUS,
        LIVE_TIMING_CAR_COUNT,
        CARS_STARTED
    }
    /**
     * Not final because update swaps in a new state. Inside the constructor the name refers to the
     * constructor parameter, so lambdas created there keep the state they were built with, while
     * methods and LiveRawTimeValue read this field.
     */
    private EventState eventState;
    private final VBox bottomToolbar;
    /**
     * Shared choices for every Entry combo cell. populateEntries refills it in place with a
     * leading null, so the open combo cells see the new options without being rebuilt.
     */
    private final ObservableList<UIEventEntry> entriesList = FXCollections.observableArrayList();
    private final ShortcutManager shortcutManager;
    private final Label bottomMessageLabel;
    /**
     * 12-hour clock with an AM/PM marker, used to stamp bottom messages; for example a message set
     * at 15:07:09 is prefixed with 03:07:09 PM.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a");
    private final TimingManager timingManager;
    /**
     * One manager shared by the Penalties column and the P shortcut, so both open penalty windows
     * through the same object.
     */
    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();
    /**
     * These timing buttons are created once in the constructor. renderTimingButtons only adds
     * these same instances to timingButtons, or removes them, according to the current timing
     * config.
     */
    private final ImageTextButton undoLastStartButton;
    private final ImageTextButton undoLastFinishButton;
    private final ImageTextButton clearAllStartsButton;
    private final ImageTextButton triggerStartButton;
    private final ImageTextButton triggerFinishButton;
    private final ImageTextButton triggerSplit1Button;
    private final ImageTextButton triggerSplit2Button;
    private final HBox timingButtons;
    /**
     * Exposed through getQueueButton together with the trigger and undo buttons below.
     */
    private ImageTextButton queueButton;
    /**
     * When true, adding a time or queueing a car scrolls the table to the new row.
     */
    public boolean enableAutoScroll = true;
    private CompClassOptionsProvider compClassOptionsProvider;
    /**
     * Largest split count seen in the state at the last rebuild. refresh compares it with a fresh
     * count and rebuilds the split columns only when the two differ.
     */
    private int currentMaxSplitCount;
    /**
     * Exactly the split columns currently in the table, kept so that rebuildSplitColumns can
     * remove them by identity before inserting the new set.
     */
    private final List<TableColumn<UIRunResult, String>> splitColumns = new ArrayList<>();

    // Tick timer drives the live ~time display for running cars and feeds the JavaFX
    // table's cell binding via ObservableValueBase.
    private final Timeline liveTimeTimer;

    // One ObservableValue per UIRunResult so we can fire value-changed events when the
    // tick timer wakes up. Entries are removed when a result is deleted.
    private final Map<UIRunResult, LiveRawTimeValue> liveRawTimeValues = new HashMap<>();

    /**
     * ObservableValue<String> for the Raw Time column. Holds the underlying UIRunResult
     * so getValue() can re-evaluate it on every fire — that's how the live ~time updates
     * without us touching the cell directly.
     */
    private final class LiveRawTimeValue extends ObservableValueBase<String> {
        private final UIRunResult result;

        private LiveRawTimeValue(UIRunResult result) {
            this.result = result;
        }

        @Override
        public String getValue() {
            if (result == null) return null;
            final Integer durationMs = result.getDurationMs();
            // A stored duration, or any manually timed row, renders through the normal formatter.
            // Only an auto-timed row with no duration falls through to the live states. Example:
            // such a row in state Q shows PENDING FROM TIMER; in state S with 65,432 ms elapsed it
            // shows ~ followed by that time in the event's run time format; in state S with a
            // negative elapsed value it shows STARTED.
            if (durationMs != null || !result.isAutoTiming()) {
                return result.humanReadableDuration(eventState, false, Durations.Format.SingleNumber);
            }
            final String state = result.getState();
            if (!Objects.equals(state, "S")) {
                return "PENDING FROM TIMER";
            }
            final long liveMs = result.getLiveElapsedMS();
            if (liveMs >= 0) {
                return "~" + TimeFormat.format((int) liveMs, eventState.event.getType().getRunTimeFormat(), true);
            }
            return "STARTED";
        }

        /** Tick timer calls this to invalidate the observable, prompting a re-read. */
        private void tick() {
            fireValueChangedEvent();
        }
    }

    /**
     * Columns are added in display order: Entry, Class, Vehicle, run number, Raw Time, the
     * optional Distance, split columns, Penalties, Note, When, Queued, Actions. The first split
     * columns are built before Penalties exists, so their insertion point falls back to the end of
     * the column list, which still puts them just ahead of Penalties. After the columns come the
     * row styles, layout, toolbar buttons and shortcuts, and finally registration with the timing
     * manager.
     */
    public TimesTable(TimingManager timingManager, Scene scene, EventState eventState) {
        this.timingManager = timingManager;
        this.eventState = eventState;
        this.items = FXCollections.observableArrayList();
        this.tableView = new TableView<>();
        this.statBar = new StatBar<>();
        // The filter receives the state, the view, the backing list and this table. refresh later
        // calls its filterItems before re-sorting.
        timesFilter = new TimesFilter(eventState, tableView, items, this);

        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));

        this.tableView.setItems(items);
        this.tableView.setEditable(true);
        this.tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        bottomMessageLabel = new Label();
        // Messages are shown in red, and setMessage also puts the full text in a tooltip.
        bottomMessageLabel.setStyle("-fx-text-fill: red");

        // Every timing config published on the global bus rebuilds the set of timing buttons in
        // the toolbar. The constructor also renders once directly from the manager's current
        // config.
        GlobalState.getInstance().timingConfigEventBus.subscribe(this::renderTimingButtons);

        // Sets the queued-car slot once before any rows are added. From here on the items listener
        // below keeps it current.
        updateCarCountOnCourse();
        items.addListener((ListChangeListener<UIRunResult>) change -> {
            updateCarCountOnCourse();
            updateTimeCount();
        });

        // Tick every 200ms to refresh the live ~time on running cars. Each LiveRawTimeValue
        // fires a value-changed event and JavaFX re-reads the bound cell value.
        liveTimeTimer = new Timeline(new KeyFrame(
                Duration.millis(200), event -> refreshLiveTimes()));
        // Repeats until stopLiveTimer is called; nothing else in this class stops it.
        liveTimeTimer.setCycleCount(Animation.INDEFINITE);
        liveTimeTimer.play();

        populateEntries(eventState);

        TableColumn<UIRunResult, UIEventEntry> entryColumn = new TableColumn<>("Entry");
        populateEntries(eventState);
        // The converter turns entries into the displayed text. The options are the shared
        // entriesList, so refilling that list updates every combo cell.
        entryColumn.setCellFactory(ComboBoxTableCell.forTableColumn(
                new UIEventEntryStringConverter(eventState),
                entriesList
        ));

        // The returned observable never fires on its own; it looks up the entry each time it is
        // read. Cells pick up a changed assignment only when the row is re-rendered, which is why
        // every edit below ends with reRenderResult.
        entryColumn.setCellValueFactory(cellData -> new ObservableValueBase<UIEventEntry>() {
            @Override
            public UIEventEntry getValue() {
                final UIRunResult runResult = cellData.getValue();
                if (runResult == null) return null;
                final UIEventEntry entry = runResult.getEntry(eventState);
                if (entry == null) return null;
                return entry;
            }
        });

        // Reassigns the run to another entry. It resolves the chosen entry's ID from the state,
        // snapshots the run numbers of every run on the old and new entries, renumbers both
        // groups, moves this run's penalties to the new entry, and pushes an undo that restores
        // the snapshot.
        entryColumn.setOnEditCommit(event -> {
            final UIRunResult runResult = event.getRowValue();
            final UIEventEntry newEntry = event.getNewValue();
            final ID oldEntryId = runResult.getEntryId();
            ID newEntryId = null;
            // The chosen entry is matched by ID against the state's entries. A choice that is not
            // present there, like the null option, leaves newEntryId null, which unassigns the
            // run.
            if (newEntry != null) {
                for (final UIEventEntry entry : eventState.entries) {
                    if (entry.getId().equals(newEntry.getId())) {
                        newEntryId = entry.getId();
                        break;
                    }
                }
            }
            // Choosing the entry the run already has, including null for an unassigned run,
            // records nothing and adds no undo step.
            if (Objects.equals(newEntryId, oldEntryId)) {
                return;
            }
            final List<ID> movedPenaltyIds = new ArrayList<>(0);
            // Taken before setEntryId, so the snapshot still includes this run under its old
            // entry. Undo can then restore every number that either renumbering touched.
            final Map<ID, Integer> runNumbersBefore = new HashMap<>();
            for (final UIRunResult candidate : eventState.runResults) {
                if (Objects.equals(candidate.getEntryId(), oldEntryId) ||
                        Objects.equals(candidate.getEntryId(), newEntryId)) {
                    runNumbersBefore.put(candidate.getId(), candidate.getRunNumber());
                }
            }

            // Changed before the groups are collected. The moved run therefore lands in the new
            // entry's group and is renumbered with it.
            runResult.setEntryId(newEntryId);
            if (oldEntryId != null) {
                final List<UIRunResult> affectedRuns = new ArrayList<>();
                for (final UIRunResult candidate : eventState.runResults) {
                    if (Objects.equals(candidate.getEntryId(), oldEntryId) &&
                            !Objects.equals(candidate.getId(), runResult.getId())) {
                        affectedRuns.add(candidate);
                    }
                }
                UIRunResult.recalculateRunNumbers(affectedRuns);
                for (final UIRunResult affectedRun : affectedRuns) {
                    AppEvent.editRunResult(eventState, affectedRun, "recalculated run number after entry change");
                    reRenderResult(affectedRun);
                }
            }
            if (newEntryId != null) {
                final List<UIRunResult> affectedRuns = new ArrayList<>();
                for (final UIRunResult candidate : eventState.runResults) {
                    if (Objects.equals(candidate.getEntryId(), newEntryId)) {
                        affectedRuns.add(candidate);
                    }
                }
                UIRunResult.recalculateRunNumbers(affectedRuns);
                for (final UIRunResult affectedRun : affectedRuns) {
                    AppEvent.editRunResult(eventState, affectedRun, "recalculated run number after entry change");
                    reRenderResult(affectedRun);
                }
            }
            // Penalties are linked to the run by its ID and follow it to the new entry. Their IDs
            // are kept so the undo can find them again with findMatchById.
            for (final UIPenalty penalty : eventState.penalties) {
                if (Objects.equals(penalty.getRunResultId(), runResult.getId())) {
                    penalty.setEntryId(newEntryId);
                    AppEvent.editPenalty(eventState, penalty, "updated penalty entry");
                    movedPenaltyIds.add(penalty.getId());
                }
            }
            AppEvent.editRunResult(eventState, runResult, "changed entry assignment");
            reRenderResult(runResult);

            eventState.addUndoableTimingAction(() -> {
                // Read before the entry is restored, so the message names the time as it was shown
                // under its new assignment.
                final String displayName = runResult.toReadable(eventState);
                runResult.setEntryId(oldEntryId);
                // Restores each snapshotted number by matching the ID. A run deleted since the
                // edit matches no candidate and is skipped.
                for (final Map.Entry<ID, Integer> entry : runNumbersBefore.entrySet()) {
                    for (final UIRunResult candidate : eventState.runResults) {
                        if (candidate.getId().equals(entry.getKey())) {
                            candidate.setRunNumber(entry.getValue());
                            AppEvent.editRunResult(eventState, candidate, "undo run number change");
                            reRenderResult(candidate);
                            break;
                        }
                    }
                }
                for (final ID penaltyId : movedPenaltyIds) {
                    final UIPenalty penalty = UIPenalty.findMatchById(eventState.penalties, penaltyId);
                    if (penalty != null) {
                        penalty.setEntryId(oldEntryId);
                        AppEvent.editPenalty(eventState, penalty, "undo updated penalty entry");
                    }
                }
                AppEvent.editRunResult(eventState, runResult, "undo entry assignment change");
                reRenderResult(runResult);

                // The message depends on whether the old entry still exists in the state; a null
                // old ID also takes the unassigned branch.
                final UIEventEntry e = eventState.getEntry(oldEntryId);
                if (e != null) {
                    setMessage("Moved time " + displayName + " back to " + e.toReadable(eventState));
                } else {
                    setMessage("Restored time " + displayName + " to unassigned");
                }
            });
        });
        // Unassigned rows sort first, then by vehicle number, then by names ignoring case, with
        // null names last. Example: #5 sorts before #12, and two #7 entries are ordered by their
        // names.
        entryColumn.setComparator(Comparator.nullsFirst(Comparator
                .comparingInt(UIEventEntry::getVehicleNumber)
                .thenComparing(entry -> entry.getNames(eventState), Comparator.nullsLast(String::compareToIgnoreCase))));
        this.tableView.getColumns().add(entryColumn);

        TableColumn<UIRunResult, String> compClassColumn = new TableColumn<>("Class");
        compClassColumn.setMaxWidth(60);
        // Kept in a field so refresh can reload the class options after the state changes.
        compClassOptionsProvider = new CompClassOptionsProvider(eventState);
        compClassColumn.setCellFactory(ComboBoxTableCell.forTableColumn(
                new DefaultStringConverter(),
                compClassOptionsProvider.compClassesList
        ));

        // Shows the run's own class when its ID resolves in the state. Otherwise it shows the
        // entry's class, and N/A when neither resolves or the row is empty.
        compClassColumn.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                final UIRunResult runResult = cellData.getValue();
                if (runResult == null) return "N/A";
                final ID compClassId = runResult.getCompClassId();
                if (compClassId != null) {
                    final UICompClass cc = eventState.getCompClass(compClassId);
                    if (cc != null) return cc.getNameShort();
                }
                final UIEventEntry entry = runResult.getEntry(eventState);
                if (entry != null) {
                    final UICompClass entryCompClass = entry.getCompClass(eventState);
                    if (entryCompClass != null) {
                        return entryCompClass.getNameShort();
                    }
                }
                return "N/A";
            }
        });

        compClassColumn.setOnEditCommit(event -> {
            final UIRunResult runResult = event.getRowValue();
            // Text that maps to no class ID leaves the run unchanged and adds no undo step.
            final ID compClassId = compClassOptionsProvider.getIdFromText(event.getNewValue());
            if (compClassId != null) {
                // May be null when the class was only inherited from the entry; the undo puts that
                // null back, so the column falls back to the entry's class again.
                final ID oldId = runResult.getCompClassId();
                runResult.setCompClassId(compClassId);
                AppEvent.editRunResult(eventState, runResult, "changed class");
                reRenderResult(runResult);
                eventState.addUndoableTimingAction(() -> {
                    runResult.setCompClassId(oldId);
                    AppEvent.editRunResult(eventState, runResult, "undo changed class");
                    reRenderResult(runResult);
                    setMessage("Reverted class change for " + runResult.toReadable(eventState));
                });
            }
        });

        this.tableView.getColumns().add(compClassColumn);

        // Vehicle column (just to the right of Class) — read-only, shows the
        // display vehicle of the row's entry.
        TableColumn<UIRunResult, String> vehicleColumn = new TableColumn<>("Vehicle");
        vehicleColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        // Uses a text field cell factory, but the column is marked not editable, so it only
        // displays the vehicle.
        vehicleColumn.setEditable(false);
        vehicleColumn.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                final UIRunResult runResult = cellData.getValue();
                if (runResult == null) return "N/A";
                final UIEventEntry entry = runResult.getEntry(eventState);
                if (entry != null) {
                    return entry.getDisplayVehicle(eventState);
                }
                return "N/A";
            }
        });
        tableView.getColumns().add(vehicleColumn);

        // The header is the event type's run result format with the [number] placeholder removed;
        // for example a format of Run [number] gives the header Run followed by a space.
        TableColumn<UIRunResult, Integer> numberColumn = new TableColumn<>(eventState.event.getType().getRunResultFormat().replace("[number]", ""));
        numberColumn.setMaxWidth(60);
        // The cell factory calls back with the row's run and the committed number. The old number
        // is captured first so the undo can put it back and name it in the message.
        numberColumn.setCellFactory(param -> new IntegerFieldCellFactory<>((runResult, newNumber) -> {
            final Integer oldNumber = runResult.getRunNumber();
            runResult.setRunNumber(newNumber);
            AppEvent.editRunResult(eventState, runResult, "updated run number");
            reRenderResult(runResult);
            eventState.addUndoableTimingAction(() -> {
                final String name = runResult.toReadable(eventState);
                runResult.setRunNumber(oldNumber);
                AppEvent.editRunResult(eventState, runResult, "from undo");
                reRenderResult(runResult);
                setMessage("Changed run number for " + name + " back to " + oldNumber);
            });
        }));

        numberColumn.setCellValueFactory(cellData -> new ObservableValueBase<Integer>() {
            @Override
            public Integer getValue() {
                final UIRunResult runResult = cellData.getValue();
                if (runResult == null) return null;
                return runResult.getRunNumber();
            }
        });
        this.tableView.getColumns().add(numberColumn);

        TableColumn<UIRunResult, String> durationColumn = new TableColumn<>("Raw Time");
        // Commits typed text as a time. Placeholder texts are ignored, and text that is not a time
        // only re-renders the row. DNF adds a dnf penalty once and leaves the duration alone; any
        // other valid time sets the duration. The row is then turned into a finished manual time.
        // The run's outlier check is passed as the cell's second argument.
        durationColumn.setCellFactory(param -> new TextCellFactory<>((runResult, newValue) -> {
            // This is the text LiveRawTimeValue shows for a queued auto-timed row. Committing it
            // unchanged must not be parsed as a time.
            if (Objects.equals(newValue, "PENDING FROM TIMER")) {
                return;
            }
            // Live STARTED cars show placeholder text driven by the tick timer; don't
            // commit it as a manually entered value.
            if (Objects.equals(newValue, "STARTED")) {
                return;
            }
            // All five values are captured before any change, so the undo can return a queued or
            // started row to exactly its former live state.
            final Integer oldDuration = runResult.getDurationMs();
            final String oldState = runResult.getState();
            final boolean oldIsPending = runResult.isPendingCommit;
            final Integer oldQueuePosition = runResult.getQueueOrder();
            final String oldWhen = runResult.getWhen();
            // A cleared cell commits null, which counts as the empty text.
            final ParsedTime parsedTime = new ParsedTime(newValue == null ? "" : newValue);
            parsedTime.parse();
            // Text that is not a time changes nothing; the cell shows the stored time again.
            if (!parsedTime.isValid()) {
                reRenderResult(runResult);
                return;
            }
            // The dnf check runs against the run's current penalties. A second DNF entry therefore
            // adds nothing, and the PenaltyManager is seeded with the same penalty list.
            if (parsedTime.isDNF()) {
                boolean dnfAlreadySet = false;
                final List<UIPenalty> penalties = runResult.getPenalties(eventState);
                for (final UIPenalty penalty : penalties) {
                    if ("dnf".equals(penalty.getType())) {
                        dnfAlreadySet = true;
                        break;
                    }
                }
                if (!dnfAlreadySet) {
                    final PenaltyManager penaltyManager = new PenaltyManager(eventState, false, runResult.getEntryId(), runResult, penalties);
                    penaltyManager.addDNF("Manual DNF entry");
                    penaltyManager.apply();
                }
            } else {
                runResult.setDuration(parsedTime.getTimeMS());
            }
            // Clearing the state, pending flag and queue order takes the row out of live timing.
            // The queued counts are recalculated below so the remaining queue is renumbered around
            // it.
            runResult.setState(null);
            runResult.isPendingCommit = false;
            runResult.setQueueOrder(null);
            // A timestamp is stamped only when none is set, so a run that already has one keeps
            // its When value and its place in the When sort.
            if (runResult.getWhen() == null) {
                runResult.setWhen(Dates.formatForServer(LocalDateTime.now()));
            }
            UIRunResult.shiftPendingReRunOnNewRun(eventState, runResult);
            AppEvent.editRunResult(eventState, runResult, "updated raw time");
            reRenderResult(runResult);
            updateCarCountOnCourse();
            recalculateQueuedCounts();
            eventState.addUndoableTimingAction(() -> {
                runResult.setDuration(oldDuration);
                runResult.setState(oldState);
                runResult.setQueueOrder(oldQueuePosition);
                runResult.setWhen(oldWhen);
                runResult.isPendingCommit = oldIsPending;
                AppEvent.editRunResult(eventState, runResult, "undo");
                reRenderResult(runResult);
                updateCarCountOnCourse();
                setMessage("Reverted setting manual time for " + runResult.toReadable(eventState));
                recalculateQueuedCounts();
                reRenderEntryDayRuns(runResult);
            });
            // Other runs of the same entry on the same day are re-rendered because their outlier
            // highlighting depends on this run's duration.
            reRenderEntryDayRuns(runResult);
        }, this::isRawTimeOutlier));

        // A new LiveRawTimeValue is made each time a cell asks for a value, and it replaces the
        // map entry for that result. The tick therefore fires the most recently handed-out
        // observable. Entries leave the map only when the run is deleted through
        // confirmAndDeleteRunResult.
        durationColumn.setCellValueFactory(param -> {
            final UIRunResult result = param.getValue();
            final LiveRawTimeValue liveValue = new LiveRawTimeValue(result);
            if (result != null) {
                liveRawTimeValues.put(result, liveValue);
            }
            return liveValue;
        });

        // Sorts by parsing the displayed strings back into milliseconds. A null string, or one
        // that yields no millisecond value, counts as 0 and sorts before every positive time.
        durationColumn.setComparator((timeA, timeB) -> {
            final Integer msA = timeA != null ? new ParsedTime(timeA).parse().getTimeMS() : null;
            final Integer msB = timeB != null ? new ParsedTime(timeB).parse().getTimeMS() : null;
            return Integer.compare(
                msA != null ? msA : 0,
                msB != null ? msB : 0
            );
        });
        this.tableView.getColumns().add(durationColumn);

        // The column exists only when the event type explicitly enables distance scoring, and a
        // null setting counts as off. This is decided once at construction; refresh does not add
        // or remove the column.
        if (eventState.event.getType().getEnableDistanceScoring() != null && eventState.event.getType().getEnableDistanceScoring()) {
            TableColumn<UIRunResult, String> distanceColumn = new TableColumn<>("Distance");
            distanceColumn.setCellFactory(param -> new TextCellFactory<>((runResult, newDistance) -> {
                final BigDecimal oldDistance = runResult.getDistance();
                final String oldUnit = runResult.getDistanceUnit();
                final ParsedDistance parsed = new ParsedDistance(newDistance);
                parsed.parse();
                // Unlike Raw Time, text that does not parse clears both the distance and the unit
                // instead of being ignored. A valid value is stored through a double conversion of
                // the primary distance.
                if (parsed.isValid()) {
                    runResult.setDistance(BigDecimal.valueOf(parsed.getPrimaryDistance().doubleValue()));
                    runResult.setDistanceUnit(parsed.getPrimaryUnit());
                } else {
                    runResult.setDistance(null);
                    runResult.setDistanceUnit(null);
                }
                AppEvent.editRunResult(eventState, runResult, "updated distance");
                reRenderResult(runResult);
                eventState.addUndoableTimingAction(() -> {
                    runResult.setDistance(oldDistance);
                    runResult.setDistanceUnit(oldUnit);
                    AppEvent.editRunResult(eventState, runResult, "undo distance update");
                    reRenderResult(runResult);
                    setMessage("Reverted distance for " + runResult.toReadable(eventState));
                });
            }));
            distanceColumn.setCellValueFactory(param -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    final UIRunResult runResult = param.getValue();
                    final StringBuilder distanceString = new StringBuilder();
                    if (runResult == null) {
                        return "";
                    }
                    final BigDecimal distance = runResult.getDistance();
                    final String unit = runResult.getDistanceUnit();
                    // Both parts must be set; for example a distance of 12.5 with unit ft shows as
                    // 12.50 ft, and a missing unit shows nothing.
                    if (distance != null && unit != null) {
                        distanceString.append(String.format("%.2f %s", distance.doubleValue(), unit));
                    }
                    return distanceString.toString();
                }
            });
            this.tableView.getColumns().add(distanceColumn);
        }

        // Builds the initial split columns from the state. Because Penalties is not in the list
        // yet, they are appended here and Penalties follows them.
        currentMaxSplitCount = computeMaxSplitCount();
        rebuildSplitColumns(currentMaxSplitCount);

        // The column gets this table's message and re-render callbacks, so penalty edits made
        // there update the bottom message and the row.
        RunResultsPenaltiesColumn penaltiesColumn = new RunResultsPenaltiesColumn(
            eventState,
            penaltyWindowManager,
            this::setMessage,
            this::reRenderResult
        );

        this.tableView.getColumns().add(penaltiesColumn);

        TableColumn<UIRunResult, String> notesColumn = new TableColumn<>("Note");
        notesColumn.setCellFactory(param -> new TextCellFactory<>((runResult, newNote) -> {
            final String oldNote = runResult.getNote();
            runResult.setNote(newNote);
            reRenderResult(runResult);
            AppEvent.editRunResult(eventState, runResult, "set note");
            eventState.addUndoableTimingAction(() -> {
                runResult.setNote(oldNote);
                AppEvent.editRunResult(eventState, runResult, "undo set note");
                reRenderResult(runResult);
                setMessage("Reverted note for " + runResult.toReadable(eventState));
            });
        }));
        notesColumn.setCellValueFactory(param -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                final String value = param.getValue().getNote();
                // A run without a note shows an empty cell instead of null.
                if (value == null) return "";
                return value;
            }
        });
        this.tableView.getColumns().add(notesColumn);

        // Binds the When string of each run. Date edits follow the same pattern as the other
        // columns: set, re-render, record the edit, push an undo that restores the old string.
        DateColumn<UIRunResult> dateColumn = new DateColumn<UIRunResult>("When") {
            @Override
            public String getModelValue(UIRunResult modelValue) {
                if (modelValue == null) return null;
                return modelValue.getWhen();
            }

            @Override
            public void setModelValue(UIRunResult modelValue, String newValue) {
                final String oldValue = modelValue.getWhen();
                modelValue.setWhen(newValue);
                reRenderResult(modelValue);
                AppEvent.editRunResult(eventState, modelValue, "changed date");
                eventState.addUndoableTimingAction(() -> {
                    modelValue.setWhen(oldValue);
                    AppEvent.editRunResult(eventState, modelValue, "undo change datetime");
                    reRenderResult(modelValue);
                    setMessage("Reverted datetime for " + modelValue.toReadable(eventState));
                });
            }
        };
        this.tableView.getColumns().add(dateColumn);
        // The default sort is by When, ascending. refresh keeps whatever sort order the user has
        // chosen since then.
        this.tableView.getSortOrder().add(dateColumn);
        dateColumn.setSortType(TableColumn.SortType.ASCENDING);

        TableColumn<UIRunResult, Integer> queuePositionColumn = new TableColumn<>("Queued");
        queuePositionColumn.setMaxWidth(60);
        queuePositionColumn.setCellValueFactory(param -> new ObservableValueBase<Integer>() {
            @Override
            public Integer getValue() {
                // Runs without a queue order show an empty cell.
                return param.getValue().getQueueOrder();
            }
        });
        this.tableView.getColumns().add(queuePositionColumn);

        TableColumn<UIRunResult, Void> actionsColumn = new TableColumn<>("Actions");
        // One menu per cell. Cells are reused for different rows, so each action looks up its run
        // from getIndex or getTableRow when it is clicked, not when the cell is created.
        actionsColumn.setCellFactory(param -> new TableCell<>() {

            private final MenuButton optionsMenu = new MenuButton("Options");
            // The placeholder title is replaced in updateItem with Toss Out or Restore. Clicking
            // toggles the state between T and null and records the edit, with no undo step.
            private final MenuItem tossOutBtn = createMenuItem("-", event -> {
                final UIRunResult runResult = tableView.getItems().get(getIndex());
                if (runResult.isTossed()) {
                    runResult.setState(null);
                    AppEvent.editRunResult(eventState, runResult, "Restored");
                } else {
                    runResult.setState("T");
                    AppEvent.editRunResult(eventState, runResult, "Tossed");
                }
                refresh();
            }, true);
            // The re-run is credited to the previous finished run before this run is marked
            // tossed.
            private final MenuItem tossOutNeedsReRunBtn = createMenuItem("Toss Out + Needs Re-Run", getActionHandler(runResult -> {
                applyNeedsReRunToPrevious(runResult);
                runResult.setState("T");
                AppEvent.editRunResult(eventState, runResult, "Tossed (needs re-run)");
                refresh();
            }), true);
            private final MenuItem setReRunCountBtn = createMenuItem("Set Re-Run Count", getActionHandler(runResult -> {
                showSetReRunCountDialog(runResult);
            }), true);
            // Swaps queue order with the auto-timed run whose order is the closest lower value.
            // Example: orders 2, 5 and 7 with this row at 7 give positive differences 5 and 2; the
            // smallest is 2, so this row takes 5 and the other run takes 7. The change is saved
            // directly and the timing manager is refreshed, with no AppEvent record or undo step.
            private final MenuItem moveUpBtn = createMenuItem("Move Up in Queue", event -> {
                final UIRunResult item = getTableRow().getItem();
                if (item == null || item.getQueueOrder() == null) return;
                UIRunResult itemToSwapWith = null;
                int lowestDiff = Integer.MAX_VALUE;
                for (UIRunResult r : eventState.runResults) {
                    if (!r.isAutoTiming() || r.getQueueOrder() == null) continue;
                    // The row has a queue order here. The menu is shown for auto-timed rows,
                    // and one with a null order has already returned above.
                    final int diff = item.getQueueOrder() - r.getQueueOrder();
                    if (diff > 0 && diff < lowestDiff) {
                        itemToSwapWith = r;
                        lowestDiff = diff;
                    }
                }
                if (itemToSwapWith != null) {
                    final Integer oldQueuePosition = item.getQueueOrder();
                    item.setQueueOrder(itemToSwapWith.getQueueOrder());
                    itemToSwapWith.setQueueOrder(oldQueuePosition);
                    eventState.save();
                    timingManager.refresh();
                }
            }, false);
            // Mirror of Move Up. It swaps with the auto-timed run whose queue order is the closest
            // higher value; with orders 2, 5 and 7 and this row at 2, it swaps with 5.
            private final MenuItem moveDownBtn = createMenuItem("Move Down in Queue", event -> {
                final UIRunResult item = getTableRow().getItem();
                if (item == null || item.getQueueOrder() == null) return;
                UIRunResult itemToSwapWith = null;
                int lowestDiff = Integer.MAX_VALUE;
                for (UIRunResult r : eventState.runResults) {
                    if (!r.isAutoTiming() || r.getQueueOrder() == null) continue;
                    final int diff = r.getQueueOrder() - item.getQueueOrder();
                    if (diff > 0 && diff < lowestDiff) {
                        itemToSwapWith = r;
                        lowestDiff = diff;
                    }
                }
                if (itemToSwapWith != null) {
                    final Integer oldQueuePosition = item.getQueueOrder();
                    item.setQueueOrder(itemToSwapWith.getQueueOrder());
                    itemToSwapWith.setQueueOrder(oldQueuePosition);
                    eventState.save();
                    timingManager.refresh();
                }
            }, false);

            // Builds one menu item. The visible flag lets the queue items start hidden until
            // updateItem decides whether the row is auto-timed.
            private MenuItem createMenuItem(String title, EventHandler<ActionEvent> handler, boolean visible) {
                MenuItem item = new MenuItem(title);
                item.setOnAction(handler);
                item.setVisible(visible);
                return item;
            }

            // Runs the action on this row's result, skipping empty rows.
            private EventHandler<ActionEvent> getActionHandler(Consumer<UIRunResult> action) {
                return event -> {
                    final UIRunResult runResult = tableView.getItems().get(getIndex());
                    if (runResult != null) {
                        action.accept(runResult);
                    }
                };
            }

            // Assigned in the instance initializer, which runs after the field initializers above,
            // so all the menu items already exist when they are added to the menu.
            final HBox actionPane;
            {
                // Delete handles an empty slot by removing that index from the list. Delete +
                // Needs Re-Run goes through getActionHandler and skips empty slots instead.
                optionsMenu.getItems().addAll(
                    tossOutBtn,
                    tossOutNeedsReRunBtn,
                    createMenuItem("Delete", event -> {
                        final int index = getIndex();
                        final UIRunResult runResult = tableView.getItems().get(index);
                        if (runResult != null) {
                            confirmAndDeleteRunResult(runResult, false);
                        } else {
                            tableView.getItems().remove(index);
                        }
                    }, true),
                    createMenuItem("Delete + Needs Re-Run", getActionHandler(runResult -> {
                        confirmAndDeleteRunResult(runResult, false, true);
                    }), true),
                    setReRunCountBtn,
                    createMenuItem("View History", getActionHandler(runResult -> {
                        new HistoryWindow(eventState, "History for " + runResult.toReadable(eventState)).showForRunResult(runResult);
                    }), true),
                    moveUpBtn,
                    moveDownBtn
                );
                optionsMenu.getStyleClass().add("split-button");
                actionPane = new HBox(5, optionsMenu);
                actionPane.setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Cells that are not bound to a row report index -1 and are skipped.
                if (!empty && getIndex() > -1) {
                    final UIRunResult result = tableView.getItems().get(getIndex());
                    if (result != null) {
                        if (result.isTossed()) {
                            tossOutBtn.setText("Restore");
                        } else {
                            tossOutBtn.setText("Toss Out");
                        }
                        // Queue moves only apply to auto-timed runs.
                        boolean hasQueueOrder = result.isAutoTiming();
                        moveUpBtn.setVisible(hasQueueOrder);
                        moveDownBtn.setVisible(hasQueueOrder);
                    }
                }

                // Empty cells drop the menu graphic, so reused cells never show actions for a
                // missing row.
                setGraphic(empty ? null : actionPane);
            }
        });
        this.tableView.getColumns().add(actionsColumn);

        // Rows are reused, so every branch sets a style, which clears the previous row's look. A
        // pending-commit row gets the tomato border even if it is tossed, because that check comes
        // first.
        tableView.setRowFactory(row -> new TableRow<>() {
            @Override
            protected void updateItem(UIRunResult item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    if (item.isPendingCommit) {
                        setStyle("-fx-border-color: tomato;");
                    } else if (item.isTossed()) {
                        setStyle("-fx-border-color: purple; -fx-background-color: #e6ccff;");
                    } else {
                        setStyle("");
                    }
                } else {
                    setStyle("");
                }
            }
        });

        // The filter sits left in the top row, and the stat bar grows to fill the rest of the
        // width.
        final HBox topRow = new HBox(timesFilter, statBar);
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setPadding(new Insets(0, 0, 5, 0));
        statBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(statBar, Priority.ALWAYS);
        this.getChildren().addAll(topRow, tableView);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // The combination names also serve as the hint text on the matching buttons.
        final KeyCombination T_COMBO = new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN);
        final KeyCombination Q_COMBO = new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN);
        final KeyCombination S_COMBO = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
        final KeyCombination F_COMBO = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

        final ImageTextButton addTimeButton = new ImageTextButton(ImageAssets.get("add"), "Add Time", T_COMBO.getName(), false);
        queueButton = new ImageTextButton(ImageAssets.get("add"), "Queue Next Car", Q_COMBO.getName(), false);
        triggerStartButton = new ImageTextButton(ImageAssets.get("add"), "Trigger Start", S_COMBO.getName(), false);
        triggerFinishButton = new ImageTextButton(ImageAssets.get("add"), "Trigger Finish", F_COMBO.getName(), false);
        // The split triggers and the two ignore buttons have no shortcut.
        triggerSplit1Button = new ImageTextButton(ImageAssets.get("add"), "Trigger Split 1", false);
        triggerSplit2Button = new ImageTextButton(ImageAssets.get("add"), "Trigger Split 2", false);
        undoLastStartButton = new ImageTextButton(ImageAssets.get("undo"), "Ignore Start", false);
        undoLastFinishButton = new ImageTextButton(ImageAssets.get("undo"), "Ignore Finish", false);
        // The sub text is replaced by setTimingStats once stats arrive.
        clearAllStartsButton = new ImageTextButton(ImageAssets.get("broom"), "Clear All Starts", "0 started", false);

        // Set button actions
        addTimeButton.setOnAction((event) -> addTime());
        queueButton.setOnAction((event) -> queueCar());
        triggerStartButton.setOnAction((event) -> timingManager.requestManualStart());
        triggerFinishButton.setOnAction((event) -> timingManager.requestManualFinish());
        triggerSplit1Button.setOnAction((event) -> timingManager.requestManualSplit(1));
        triggerSplit2Button.setOnAction((event) -> timingManager.requestManualSplit(2));
        undoLastStartButton.setOnAction((event) -> timingManager.requestIgnorePrevStart());
        undoLastFinishButton.setOnAction((event) -> timingManager.requestIgnorePrevFinish());
        clearAllStartsButton.setOnAction((event) -> {
            if (AlertHelper.confirm("Confirm Reset", "Reset All Starts", "Will reset all starts in progress. Continue?")) {
                timingManager.requestClearAllStarts();
            }
        });

        // The shortcuts are bound to the scene. setShortcutsEnabled turns them all on or off
        // through this manager.
        shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(T_COMBO, "Add Time", this::addTime));
        shortcutManager.add(new ShortcutManager.Shortcut(Q_COMBO, "Queue Car", this::queueCar));
        shortcutManager.add(new ShortcutManager.Shortcut(S_COMBO, "Trigger Start", timingManager::requestManualStart, false));
        shortcutManager.add(new ShortcutManager.Shortcut(F_COMBO, "Trigger Finish", timingManager::requestManualFinish, false));
        // P and D take no modifier and act on the selected row; with nothing selected they do
        // nothing.
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.P), "Penalties", () -> {
            final UIRunResult selectedItem = tableView.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                // The row is re-rendered only when the penalty window reports non-null changes.
                penaltyWindowManager.open(eventState, selectedItem, changes -> {
                    if (changes != null) {
                        reRenderResult(selectedItem);
                    }
                });
            }
        }));
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.D), "Delete", () -> {
            final UIRunResult selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                confirmAndDeleteRunResult(selected, false);
            }
        }));
        // Ctrl+Z runs the most recent undoable timing action kept by the event state. A false
        // result means there was nothing to undo.
        shortcutManager.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN), "Undo", () -> {
            if (!eventState.undoLastTimingAction()) {
                setMessage("Nothing to undo.");
            }
        }));

        // Created before renderTimingButtons is called just below, which fills it from the
        // manager's current config.
        timingButtons = new HBox(10);
        final HBox statusLeftSide = new HBox(10, addTimeButton, queueButton, timingButtons);
        renderTimingButtons(timingManager.getTimingConfig());
        final HBox statusRightSide = new HBox(10, shortcutManager.createStatusBar(), bottomMessageLabel);
        this.bottomToolbar = new VBox(10, statusLeftSide, statusRightSide);
        statusRightSide.setAlignment(Pos.CENTER);

        // Called last, after all fields, columns and buttons exist, so the manager receives a
        // fully built table.
        timingManager.addTable(this);
    }

    /**
     * Thin delegate so call sites in this file don't have to repeat the manager +
     * re-render-callback wiring. The real logic lives in {@link TimingManager}.
     */
    private void recalculateQueuedCounts() {
        timingManager.recalculateQueuedCounts(this::reRenderResult);
    }

    /**
     * Clears the box and adds buttons by capability. Example: a config with start and finish
     * events and splits but no manual start and stop shows Ignore Start, Ignore Finish, Clear All
     * Starts, Trigger Split 1 and Trigger Split 2. A finish-only config shows only Ignore Finish,
     * and a null config shows no timing buttons.
     */
    private void renderTimingButtons(AutoTimingConfig config) {
        timingButtons.getChildren().clear();

        if (config == null) {
            return;
        }
        if (config.supportsStartFinishEvents()) {
            timingButtons.getChildren().addAll(undoLastStartButton, undoLastFinishButton, clearAllStartsButton);
            if (config.supportsManualStartStop()) {
                timingButtons.getChildren().addAll(triggerStartButton, triggerFinishButton);
            }
            if (config.supportsSplits()) {
                timingButtons.getChildren().addAll(triggerSplit1Button, triggerSplit2Button);
            }
        } else {
            timingButtons.getChildren().add(undoLastFinishButton);
        }
    }

    /**
     * Updates both the Clear All Starts sub text and the Cars Started slot of the stat bar from
     * the same count.
     */
    public void setTimingStats(TimingStats stats) {
        if (clearAllStartsButton != null) {
            clearAllStartsButton.setSubText(String.format("%s Cars Started", stats.carsStarted()));
        }
        updateCarsStarted(stats.carsStarted());
    }

    /**
     * A non-empty message is prefixed with the current clock time, for example 03:07:09 PM:
     * Nothing to undo. A null or empty message clears the label and its tooltip.
     */
    public void setMessage(String message) {
        if (message != null && !message.isEmpty()) {
            bottomMessageLabel.setText(String.format("%s: %s", LocalDateTime.now().format(timeFormatter), message));
            bottomMessageLabel.setTooltip(new Tooltip(message));
        } else {
            bottomMessageLabel.setText("");
            bottomMessageLabel.setTooltip(null);
        }
    }

    /**
     * Prompts for an entry, then opens AddTimeWindow. A returned run is added to the displayed
     * rows. Its undo deletes it with fromUndo set, so undoing the addition does not push another
     * undo step.
     */
    private void addTime() {
        new EntryPromptDialog(eventState, (entry, compClass) -> {
            if (entry == null) return;
            new AddTimeWindow(eventState, entry, compClass, runResult -> {
                if (runResult != null) {
                    items.add(runResult);
                    if (enableAutoScroll) {
                        // The two nested runLater calls delay the scroll by two rounds of the FX
                        // event queue, after the new row has been added to the view.
                        Platform.runLater(() -> Platform.runLater(() -> tableView.scrollTo(runResult)));
                    }
                    eventState.addUndoableTimingAction(() -> {
                        confirmAndDeleteRunResult(runResult, true);
                        setMessage("Deleted time " + runResult.toReadable(eventState));
                    });
                }
            });
        });
    }

    public void scrollToAndSelect(UIRunResult runResult) {
        // Unlike scrollTo below, this always scrolls and also selects the row.
        tableView.scrollTo(runResult);
        tableView.getSelectionModel().select(runResult);
    }

    /**
     * Scrolls the table to the given row, but only if the row isn't already
     * fully visible.
     */
    public void scrollTo(UIRunResult runResult) {
        // A row that is not displayed, for example because it is filtered out, is never scrolled
        // to.
        if (tableView.getItems().indexOf(runResult) < 0) return;
        Platform.runLater(() -> Platform.runLater(() -> {
            // The index is looked up again inside the deferred code because the list may have
            // changed in the meantime.
            final int targetIndex = tableView.getItems().indexOf(runResult);
            if (targetIndex < 0) return;
            // The flow is found through the table's skin. Until it exists the lookup is null and
            // the plain scroll is used.
            final VirtualFlow<?> flow = (VirtualFlow<?>) tableView.lookup("VirtualFlow");
            if (flow == null) {
                tableView.scrollTo(runResult);
                return;
            }
            final IndexedCell<?> firstVisible = flow.getFirstVisibleCell();
            final IndexedCell<?> lastVisible = flow.getLastVisibleCell();
            if (firstVisible == null || lastVisible == null) {
                tableView.scrollTo(runResult);
                return;
            }
            // A target at the first or last visible index counts as out of view only when that
            // cell is clipped. Example: with rows 10 to 25 visible and row 10 half hidden, target
            // 10 scrolls while target 12 does not.
            final boolean aboveView = targetIndex < firstVisible.getIndex()
                    || (targetIndex == firstVisible.getIndex() && !isCellFullyVisible(firstVisible, flow));
            final boolean belowView = targetIndex > lastVisible.getIndex()
                    || (targetIndex == lastVisible.getIndex() && !isCellFullyVisible(lastVisible, flow));
            if (aboveView || belowView) {
                tableView.scrollTo(runResult);
            }
        }));
    }

    /**
     * Whether the cell lies within the flow's vertical bounds, allowing a
     * tolerance of 0.5 px at each edge.
     */
    private static boolean isCellFullyVisible(IndexedCell<?> cell, VirtualFlow<?> flow) {
        // Both rectangles are compared in scene coordinates. Example: a cell top at 99.6 against a
        // flow top at 100 is within the 0.5 tolerance and counts as visible.
        final Bounds cellBounds = cell.localToScene(cell.getBoundsInLocal());
        final Bounds flowBounds = flow.localToScene(flow.getBoundsInLocal());
        // Missing bounds count as visible, so the caller does not scroll.
        if (cellBounds == null || flowBounds == null) return true;
        return cellBounds.getMinY() >= flowBounds.getMinY() - 0.5
                && cellBounds.getMaxY() <= flowBounds.getMaxY() + 0.5;
    }

    public void scrollBottom() {
        // The last index is taken now. An empty table returns before anything is scheduled.
        final int endIndex = tableView.getItems().size() - 1;
        if (endIndex < 0) return;
        // Deferred twice before scrolling.
        Platform.runLater(() -> Platform.runLater(() -> tableView.scrollTo(endIndex)));
    }

    /**
     * Queues the next car for auto timing. It needs a timing config, warns once about an entry
     * that is already waiting, and then builds a pending run with state Q, the next queue
     * position, the entry's next run number and the current time.
     */
    private void queueCar() {
        if (GlobalState.getInstance().autoTimingConfig == null) {
            if (AlertHelper.confirm("Timing Not Setup", "Timing device not setup. Setup now?")) {
                new AutoTimingConfigWindow().show();
            }
            return;
        }
        new EntryPromptDialog(eventState, (entry, compClass) -> {
            if (entry == null) return;
            // A run counts as waiting when it is auto-timed and has no duration yet. The first
            // match asks once; confirming breaks the loop and queues anyway.
            for (final UIRunResult runResult : eventState.runResults) {
                if (runResult.isAutoTiming() && runResult.getDurationMs() == null &&
                    Objects.equals(runResult.getEntryId(), entry.getId())) {
                    if (!AlertHelper.confirm("Car Already Queued", String.format("Entry %s already queued. This is probably a mistake.\n\nAre you sure you want to queue this car up twice?", entry.toReadable(eventState)))) {
                        return;
                    }
                    break;
                }
            }

            // A new run with a locally created ID, tied to the chosen entry and this event.
            UIRunResult result = new UIRunResult(
                    entry.getId(),
                    new CreateRunResultSchema().eventId(eventState.eventId),
                    ID.createLocal()
            );
            // The pending flag and state Q make the row show the tomato border and the PENDING
            // FROM TIMER text.
            result.isPendingCommit = true;
            result.setState("Q");
            if (compClass != null) {
                result.setCompClassId(compClass.getId());
            }
            // The new position is one past the highest queue order of any run in the state.
            // Example: orders 3 and 7 give 8; with no orders at all it gets 1.
            int lastPosition = 0;
            for (final UIRunResult runResult : eventState.runResults) {
                final Integer queuePosition = runResult.getQueueOrder();
                if (queuePosition == null) continue;
                if (queuePosition > lastPosition) {
                    lastPosition = queuePosition;
                }
            }
            // One more than the entry's run count for today; an entry with two runs today gets run
            // number 3.
            result.setRunNumber(entry.getRunCount(eventState, LocalDate.now()) + 1);
            result.setQueueOrder(lastPosition + 1);
            result.setWhen(Dates.formatForServer(LocalDateTime.now()));

            AppEvent.newRunResult(eventState, result, "from queued");

            // Updated before the row is added; the items listener then updates the count again
            // along with the time count.
            updateCarCountOnCourse();
            items.add(result);

            if (enableAutoScroll) {
                // A daemon java.util.Timer waits 100 ms off the FX thread, then hands the scroll
                // back to the FX thread through runLater. The scroll goes through the timing
                // manager rather than this table. Queueing registers no undo step.
                final Timer timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(timingManager::scrollToBottom);
                    }
                }, 100L);
            }
        });
    }

    public void update(EventState eventState) {
        // Later calls from methods read this field, and refresh then repopulates entries and
        // recomputes split columns from the new state.
        this.eventState = eventState;
        refresh();
    }

    /**
     * Tick-timer callback: invalidate every running car's LiveRawTimeValue so JavaFX
     * re-reads the value and updates the bound cell.
     */
    private void refreshLiveTimes() {
        // Only displayed rows are ticked, so filtered-out rows are not re-read. Rows not in state
        // S, or with a negative elapsed value, are skipped because their text does not change
        // between ticks.
        for (final UIRunResult runResult : tableView.getItems()) {
            if (runResult == null) continue;
            if (!Objects.equals(runResult.getState(), "S")) continue;
            if (runResult.getLiveElapsedMS() < 0) continue;
            final LiveRawTimeValue liveValue = liveRawTimeValues.get(runResult);
            if (liveValue != null) {
                liveValue.tick();
            }
        }
    }

    /** Stop the tick timer. */
    public void stopLiveTimer() {
        // After this the Raw Time column no longer advances for running cars until a new table is
        // built.
        liveTimeTimer.stop();
    }

    public void refresh() {
        timesFilter.filterItems();
        // The sort order is copied before the entry and column work and restored and re-applied at
        // the end, so the view stays sorted the way the user had it.
        final ObservableList<TableColumn<UIRunResult, ?>> currentSortColumns = FXCollections.observableArrayList(tableView.getSortOrder());
        populateEntries(eventState);
        if (compClassOptionsProvider != null) {
            compClassOptionsProvider.refresh();
        }
        final int newMaxSplitCount = computeMaxSplitCount();
        // Split columns are rebuilt only when the maximum split count has changed since the last
        // build.
        if (newMaxSplitCount != currentMaxSplitCount) {
            currentMaxSplitCount = newMaxSplitCount;
            rebuildSplitColumns(currentMaxSplitCount);
        }
        tableView.getSortOrder().setAll(currentSortColumns);
        tableView.sort();
    }

    private void populateEntries(EventState eventState) {
        // setAll replaces the list in place, keeping the same list object that the combo cells are
        // bound to.
        entriesList.setAll(eventState.getEntriesSortedByNumber());
        // A null entry lets someone unassign an entry from this run result.
        entriesList.addFirst(null);
    }

    /**
     * Moves owed re-runs onto the previous finished run. Example: previous owes 1 and this run
     * owes 2, so the previous run ends up owing 4 (1 + 2 + 1 for this run) and this run owes 0.
     * With no previous finished run nothing changes and this run keeps its count.
     */
    private void applyNeedsReRunToPrevious(UIRunResult runResult) {
        final UIRunResult prev = UIRunResult.getPreviousFinishedRun(eventState, runResult);
        if (prev == null) return;
        prev.setPendingReRuns(prev.getPendingReRuns() + runResult.getPendingReRuns() + 1);
        runResult.setPendingReRuns(0);
        AppEvent.editRunResult(eventState, prev, "Needs re-run");
    }

    /**
     * Opens a modal dialog seeded with the current count. Only OK with a whole number of 0 or more
     * is applied; anything else shows an error or does nothing.
     */
    private void showSetReRunCountDialog(UIRunResult runResult) {
        final int current = runResult.getPendingReRuns();
        final Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Set Re-Run Count");
        dialog.setHeaderText("Re-runs owed after " + runResult.toReadable(eventState));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The dialog is owned by this table's window only when the table is attached to one.
        if (getScene() != null && getScene().getWindow() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        final TextField countField = new TextField(String.valueOf(current));
        countField.setPrefColumnCount(4);
        final VBox content = new VBox(8,
                new javafx.scene.control.Label("Re-run count (current: " + current + "):"),
                countField);
        content.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(content);
        // Focus is requested later so it lands after the dialog has been shown.
        Platform.runLater(countField::requestFocus);
        dialog.showAndWait().ifPresent(button -> {
            if (button != ButtonType.OK) return;
            final Integer newCount = parseNonNegativeInt(countField.getText());
            if (newCount == null) {
                AlertHelper.showError("Invalid Count", "Please enter a whole number 0 or greater.");
                return;
            }
            // An unchanged count records nothing. A changed one is recorded and the table
            // refreshed, with no undo step.
            if (newCount != current) {
                runResult.setPendingReRuns(newCount);
                AppEvent.editRunResult(eventState, runResult, "Set re-run count");
                refresh();
            }
        });
    }

    /**
     * Example: the text 3 with surrounding spaces gives 3, while -1, abc or a number too large for
     * an int all give null.
     */
    private static Integer parseNonNegativeInt(String text) {
        if (text == null) return null;
        try {
            final int v = Integer.parseInt(text.trim());
            return v >= 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The usual delete, without crediting a re-run.
     */
    private void confirmAndDeleteRunResult(UIRunResult runResult, boolean fromUndo) {
        confirmAndDeleteRunResult(runResult, fromUndo, false);
    }

    /**
     * After confirmation the run is removed from the state, the displayed rows and the live-time
     * map, then the deletion is recorded and the counts updated. fromUndo marks the recorded event
     * and suppresses pushing a new undo step.
     */
    private void confirmAndDeleteRunResult(UIRunResult runResult, boolean fromUndo, boolean pendingReRun) {
        if (AlertHelper.confirm(
                pendingReRun ? "Confirm Delete + Needs Re-Run" : "Confirm Delete",
                "Delete Time: " + runResult.toReadable(eventState) + "?",
                String.format("Are you sure you want to delete \"%s\"?", runResult.toReadable(eventState)))) {
            if (pendingReRun) {
                // Applied while the run is still in the state and before its own owed count is
                // cleared by deletion.
                applyNeedsReRunToPrevious(runResult);
            }
            eventState.runResults.remove(runResult);
            tableView.getItems().remove(runResult);
            liveRawTimeValues.remove(runResult);
            AppEvent.deleteRunResult(eventState, runResult, fromUndo ? "from undo" : null);
            updateCarCountOnCourse();
            recalculateQueuedCounts();
            updateTimeCount();
            if (!fromUndo) {
                // The restore records the run as new again and puts it back in the displayed rows.
                // It does not add a new LiveRawTimeValue; the Raw Time cell creates one the next
                // time it is read.
                eventState.addUndoableTimingAction(() -> {
                    AppEvent.newRunResult(eventState, runResult, "from undo");
                    updateCarCountOnCourse();
                    updateTimeCount();
                    items.add(runResult);
                    setMessage("Restored time " + runResult.toReadable(eventState));
                    recalculateQueuedCounts();
                });
            }
        }
    }

    @Override
    public void setShortcutsEnabled(boolean enabled) {
        shortcutManager.setEnabled(enabled);
    }

    @Override
    public Pane getToolbar() {
        return bottomToolbar;
    }

    public void setAutoTimingStatus(boolean connected) {
        final String color = connected ? "blue" : "red";
        // Blue when the hardware is connected, red when it is not.
        statBar.set(StatBarItem.LIVE_TIMING_STATUS, String.format("Timing Hardware: %s", connected ? "Connected" : "Disconnected"), color);
    }

    public void updateCarCountOnCourse() {
        // Counted over the whole state, not just the displayed rows. The slot turns red when any
        // car is waiting and dark grey at zero.
        final int count = getCarCountOnCourse();
        final String color = count > 0 ? "red" : "#333333";
        statBar.set(StatBarItem.LIVE_TIMING_CAR_COUNT, String.format("Cars Queued: %d", count), color);
    }

    public void updateCarsStarted(int count) {
        final String color = count > 0 ? "red" : "#333333";
        statBar.set(StatBarItem.CARS_STARTED, String.format("Cars Started: %d", count), color);
    }

    private void updateTimeCount() {
        // Counts the backing items list, so the number follows what is currently loaded into the
        // table.
        statBar.set(StatBarItem.COUNT, String.format("Times: %s", items.size()));
    }

    private int getCarCountOnCourse() {
        int runningCarCounter = 0;
        // Every auto-timed run without a duration counts, whether it is still queued or already
        // started.
        for (UIRunResult runResult : this.eventState.runResults) {
            if (runResult.isAutoTiming() && runResult.getDurationMs() == null) {
                runningCarCounter++;
            }
        }
        return runningCarCounter;
    }

    public ImageTextButton getQueueButton() {
        return queueButton;
    }

    public ImageTextButton getTriggerStartButton() {
        return triggerStartButton;
    }

    public ImageTextButton getTriggerFinishButton() {
        return triggerFinishButton;
    }

    public ImageTextButton getUndoLastStartButton() {
        return undoLastStartButton;
    }

    public void reRenderResult(UIRunResult runResult) {
        // Hack to refresh the values in the table rows.
        final ObservableList<UIRunResult> items = tableView.getItems();
        // indexOf returns -1 when the row is not currently in the table (for example when it is
        // filtered out), and then there is no row to re-render.
        final int rowIndex = items.indexOf(runResult);
        if (rowIndex < 0) return;
        // Setting the same object at its index fires a replace change, and that makes the view
        // re-read every cell of the row.
        items.set(rowIndex, runResult);
    }

    private void reRenderEntryDayRuns(UIRunResult runResult) {
        if (runResult == null) {
            return;
        }
        final String day = runDay(runResult);
        // Iterates over a copy because reRenderResult replaces elements in the live list during
        // the loop.
        for (UIRunResult candidate : new ArrayList<>(tableView.getItems())) {
            if (candidate == null || candidate == runResult) {
                continue;
            }
            // A run with no When string has a null day, so it matches only other runs that also
            // have no usable day.
            if (Objects.equals(candidate.getEntryId(), runResult.getEntryId()) && Objects.equals(runDay(candidate), day)) {
                reRenderResult(candidate);
            }
        }
    }

    private String runDay(UIRunResult runResult) {
        final String when = runResult.getWhen();
        // The day is the first ten characters of the When string. Null or shorter strings give
        // null, which the outlier check treats as no day.
        if (when == null || when.length() < 10) {
            return null;
        }
        return when.substring(0, 10);
    }

    /**
     * Flags a time that is far from the entry's other valid times on the same day, but only when
     * those other times agree with each other. Example: others of 60000, 61000 and 62000 ms give a
     * median of 61000 and a spread of 2000 / 61000, about 0.03, which is within 0.15. A time of
     * 80000 then deviates by 19000 / 61000, about 0.31, which is above 0.30, so it is an outlier.
     */
    private boolean isRawTimeOutlier(UIRunResult runResult) {
        if (runResult == null) {
            return false;
        }
        final Integer durationMs = runResult.getDurationMs();
        if (durationMs == null || runResult.isTossed() || runResult.isDNF(eventState)) {
            return false;
        }
        final String day = runDay(runResult);
        if (day == null) {
            return false;
        }

        final List<Integer> sameEntryAndDayDurations = new ArrayList<>();
        for (UIRunResult candidate : eventState.runResults) {
            // The run being checked is excluded, so the median comes only from its siblings.
            // Tossed, DNF and unfinished runs are excluded as well.
            if (candidate == runResult || !Objects.equals(candidate.getEntryId(), runResult.getEntryId())) {
                continue;
            }
            final Integer candidateDuration = candidate.getDurationMs();
            if (candidateDuration == null || candidate.isTossed() || candidate.isDNF(eventState)) {
                continue;
            }
            if (!Objects.equals(runDay(candidate), day)) {
                continue;
            }
            sameEntryAndDayDurations.add(candidateDuration);
        }

        // With fewer than two other valid times there is too little to compare against.
        if (sameEntryAndDayDurations.size() < 2) {
            return false;
        }

        Collections.sort(sameEntryAndDayDurations);
        final int min = sameEntryAndDayDurations.get(0);
        final int max = sameEntryAndDayDurations.get(sameEntryAndDayDurations.size() - 1);
        final int count = sameEntryAndDayDurations.size();
        final double median;
        if (count % 2 == 1) {
            median = sameEntryAndDayDurations.get(count / 2);
        } else {
            // With an even count the two middle values are averaged; for example 60000 and 62000
            // give 61000.0.
            median = (sameEntryAndDayDurations.get((count / 2) - 1) + sameEntryAndDayDurations.get(count / 2)) / 2.0d;
        }
        if (median <= 0.0d) {
            return false;
        }

        final double relativeSpread = (max - min) / median;
        // When the siblings spread more than 15 percent of their median, they are too scattered to
        // judge, and nothing is flagged.
        if (relativeSpread > 0.15d) {
            return false;
        }

        final double relativeDeviation = Math.abs(durationMs - median) / median;
        return relativeDeviation > 0.30d;
    }

    /**
     * Walks every run result once and returns the maximum split count observed.
     */
    private int computeMaxSplitCount() {
        // Starts at zero, so a state where no run has splits produces no split columns at all.
        // Runs whose split list is null are skipped.
        int max = 0;
        for (UIRunResult runResult : eventState.runResults) {
            final List<SplitTimeSchema> splits = runResult.realSplits();
            if (splits == null) {
                continue;
            }
            if (splits.size() > max) {
                max = splits.size();
            }
        }
        return max;
    }

    /**
     * Replaces the existing split columns with ones sized for {@code maxSplitCount}:
     *   - {@code S1..S_max} show the delta from the previous split's ms.
     *   - One extra {@code "To Finish"} column shows the time from the last
     *     split to the finish.
     */
    private void rebuildSplitColumns(int maxSplitCount) {
        // Remove previously inserted split columns so we don't keep stale ones around.
        tableView.getColumns().removeAll(splitColumns);
        // After removal the list is emptied, so it holds only the columns inserted by this call.
        splitColumns.clear();
        // A count of zero leaves no split columns, not even To Finish.
        if (maxSplitCount <= 0) {
            return;
        }
        // Find the index where the Penalties column lives so we insert the
        // split columns directly before it and keep the action columns at
        // the right edge.
        int insertAt = tableView.getColumns().size();
        // Penalties is found by its header text. If it is absent, as during construction, the
        // columns go at the end.
        for (int i = 0; i < tableView.getColumns().size(); i++) {
            if ("Penalties".equals(tableView.getColumns().get(i).getText())) {
                insertAt = i;
                break;
            }
        }
        // The loop runs one more time than the split count; for example a maximum of 2 gives S1,
        // S2 and To Finish.
        for (int s = 0; s <= maxSplitCount; s++) {
            final int splitIndex = s;
            // Last column at index == maxSplitCount stays as "To Finish" so
            // humans can tell the last split delta from "delta to finish".
            final String header = (s < maxSplitCount) ? "S" + (s + 1) : "To Finish";
            TableColumn<UIRunResult, String> col = new TableColumn<>(header);
            col.setEditable(false);
            col.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    final UIRunResult runResult = cellData.getValue();
                    if (runResult == null) return "";
                    final List<SplitTimeSchema> splits = runResult.realSplits();
                    if (splits == null || splits.isEmpty()) return "";
                    final int count = splits.size();
                    // Worked example: splits at 20000 and 45000 ms with a duration of 70000 show
                    // S1 20000, S2 25000 and To Finish 25000. A row with only one split in a
                    // two-split table shows its finish delta under S2, because that column's index
                    // equals the row's count, and leaves To Finish empty.
                    if (splitIndex < count) {
                        // Intermediate split: delta from the previous split.
                        final int prevMs = splitIndex > 0 ? splits.get(splitIndex - 1).getMs() : 0;
                        return Durations.humanReadableFormat(
                                splits.get(splitIndex).getMs() - prevMs,
                                Durations.Format.SingleNumber,
                                eventState.event.getType().getRunTimeFormat());
                    } else if (splitIndex == count) {
                        // "To Finish" column: delta from the last split to the finish.
                        final Integer durationMs = runResult.getDurationMs();
                        // A run without a duration has no finish to measure to, so this cell stays
                        // empty.
                        if (durationMs == null) return "";
                        final int lastSplitMs = splits.get(count - 1).getMs();
                        return Durations.humanReadableFormat(
                                durationMs - lastSplitMs,
                                Durations.Format.SingleNumber,
                                eventState.event.getType().getRunTimeFormat());
                    }
                    // splitIndex > count: this row has fewer splits than the column
                    // width. Render empty so the table reads naturally.
                    return "";
                }
            });
            splitColumns.add(col);
            // Adding s to the insertion point keeps the new columns in S1, S2, To Finish order
            // ahead of Penalties.
            tableView.getColumns().add(insertAt + s, col);
        }
    }
}
