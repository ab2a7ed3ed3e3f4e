/*
 * Shows one run result in large red text on a black window: its time, class and competitor, plus
 * the best scored run of that day for the whole field (FTOD) and within the run's class (FTIC).
 * Events from the global event bus go to onAppEvent, which picks the run to show and keeps it in
 * lastShownRun; renderRun then rebuilds the day's timing tables and fills the labels. A render
 * that finds a run schedules adjustFontSizes, which also runs on width changes, so the text is
 * refitted after its content changes. A background timer and the mouse-move handler share
 * lastMouseMoveTime to show and hide the button bar, and the close listener unsubscribes from the
 * bus, stops tracking the window and cancels that timer.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;
import com.dormerix.timer.ui.FontSizeFinder;
import com.dormerix.timing_core.lib.Cell;
import com.dormerix.timing_core.lib.ColType;
import com.dormerix.timing_core.lib.DateUtils;
import com.dormerix.timing_core.lib.RunResultSummary;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class LastTimeWindow {
    private final Scene scene;
    private final EventState eventState;
    private final Label timeLabel;
    private final Label classLabel;
    private final Label competitorLabel;
    private final Label ftodValueLabel;
    private final Label ftodEntryLabel;
    private final Label fticValueLabel;
    private final Label fticEntryLabel;
    /**
     * Mirrors the stage's full-screen state. The button flips it, and the fullScreenProperty
     * listener copies the real state back, so the button text stays right when full screen is left
     * another way.
     */
    private boolean isFullScreen;
    private final HBox contextMenu;
    /**
     * Written by the mouse handler on the JavaFX thread and read by the timer task on the timer's
     * own thread.
     */
    private long lastMouseMoveTime;
    private final Button toggleFSButton;
    private final Stage stage;
    /**
     * The run now on screen. It persists across events, so events that are not about runs redraw
     * the same run with fresh standings instead of jumping to another run.
     */
    private UIRunResult lastShownRun;

    public LastTimeWindow(EventState eventState) {
        this(eventState, null);
    }

    /**
     * With a null windowInfo the window opens centered and maximized. Otherwise the saved
     * position, size, maximized flag and full-screen flag are applied.
     */
    public LastTimeWindow(EventState eventState, WindowState.WindowInfo windowInfo) {
        this.eventState = eventState;

        stage = StageProvider.createStage();

        contextMenu = new HBox(10);
        contextMenu.setPadding(new Insets(10));
        contextMenu.setAlignment(Pos.CENTER);

        var root = new VBox(10);
        var bp = new BorderPane();

        scene = new Scene(bp, 550, 300);

        // One reference is kept so that unsubscribe gets the same object that subscribe got.
        // Evaluating this::onAppEvent again may create a new object, and that object would not
        // match.
        final Callback<AppEvent> callback = this::onAppEvent;

        // Info Bar
        toggleFSButton = new Button("Full Screen");
        isFullScreen = false;

        Button closeButton = new Button("Close");
        contextMenu.getChildren().addAll(toggleFSButton, closeButton);

        // Mouse-handling logic

        this.lastMouseMoveTime = System.currentTimeMillis();

        // Daemon timer so it never keeps the JVM alive. It is cancelled when the window closes.
        Timer timer = new Timer(true);

        // The task runs every 5000 ms. It checks for movement within the last 5000 ms, so hiding
        // can lag. For example, if the mouse moves at t=1000, the tick at 5000 sees 4000 ms and
        // leaves the bar shown. The tick at 10000 sees 9000 ms and hides it.
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        long currentTime = System.currentTimeMillis();
                        if ((currentTime - lastMouseMoveTime) < 5000) {
                            // Show the dock if the mouse has moved in the last five seconds
                            if (!contextMenu.isVisible()) {
                                // The task runs on the timer thread, and JavaFX nodes may only be
                                // changed on the JavaFX application thread, so the change is
                                // posted there.
                                Platform.runLater(() -> contextMenu.setVisible(true));
                            }
                        } else {
                            // The mouse last moved more than five seconds ago. Hide the dock, if showing.
                            if (contextMenu.isVisible()) {
                                Platform.runLater(() -> contextMenu.setVisible(false));
                            }
                        }
                    }
                },
                // Firing delay
                0L,
                // Firing interval
                5000L);

        // Add a mouse movement listener to the scene
        scene.setOnMouseMoved(event -> {
            // Moving the mouse shows the bar at once, without waiting for the next timer tick, and
            // restarts the five-second window.
            lastMouseMoveTime = System.currentTimeMillis();
            // Make the dock visible when the mouse moves
            contextMenu.setVisible(true);
        });

        // Info Bar Events
        toggleFSButton.setOnAction(e -> {
            // The flag is flipped and the text updated first. setFullScreen then fires the
            // property listener, which re-reads the stage's actual state.
            isFullScreen = !isFullScreen;
            setFSButtonText();
            stage.setFullScreen(isFullScreen);
        });

        stage.fullScreenProperty().addListener(observable -> {
            // Resyncs the flag from the stage, so a full-screen exit that did not come through the
            // button still updates the button text.
            this.isFullScreen = stage.isFullScreen();
            setFSButtonText();
        });

        closeButton.setOnAction(e -> {
            // Unsubscribes first so no bus event renders into a window that is closing. The timer
            // is cancelled in the close listener, not here.
            GlobalState.getInstance().eventBus.unsubscribe(callback);
            WindowStateManager.getInstance().untrackWindow(stage);
            StageCloseManager.close(stage);
        });

        // Covers closes not made through the button. The event bus subscription is also removed on
        // this path.
        StageCloseManager.addCloseListener(stage, (s) -> {
            GlobalState.getInstance().eventBus.unsubscribe(callback);
            WindowStateManager.getInstance().untrackWindow(this.stage);
            // This is the only place the dock timer is stopped.
            timer.cancel();
        });

        timeLabel = new Label("");

        classLabel = new Label("");
        competitorLabel = new Label("");

        ftodValueLabel = new Label("");
        ftodEntryLabel = new Label("");

        fticValueLabel = new Label("");
        fticEntryLabel = new Label("");

        // Set empty values

        setEmptyValues();

        // Put togther

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // FTOD and FTIC each stack a value over the competitor who set it, and the two stacks sit
        // side by side 40 px apart under the main time.
        var ftodVBox = new VBox(2, ftodValueLabel, ftodEntryLabel);
        ftodVBox.setAlignment(Pos.CENTER);
        var fticVBox = new VBox(2, fticValueLabel, fticEntryLabel);
        fticVBox.setAlignment(Pos.CENTER);
        var fticHBox = new HBox(40, ftodVBox, fticVBox);
        fticHBox.setAlignment(Pos.CENTER);

        // Top-to-bottom order: class, competitor, time, then the FTOD/FTIC row.
        root.getChildren().addAll(classLabel, competitorLabel, timeLabel, fticHBox);
        root.setAlignment(Pos.CENTER);

        timeLabel.setStyle("-fx-text-fill: red;");
        classLabel.setStyle("-fx-text-fill: red;");
        competitorLabel.setStyle("-fx-text-fill: red;");

        ftodValueLabel.setStyle("-fx-text-fill: red;");
        ftodEntryLabel.setStyle("-fx-text-fill: red;");
        fticValueLabel.setStyle("-fx-text-fill: red;");
        fticEntryLabel.setStyle("-fx-text-fill: red;");

        bp.setStyle("-fx-background-color: #000;");

        bp.setTop(contextMenu);
        bp.setCenter(root);

        stage.setTitle("Acme Motorsport - Last Time Display - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();

        // Deferred so centering happens after show. It is skipped when saved geometry is applied
        // below, so a restored window keeps its position.
        if (windowInfo == null) {
            // Centering waits until after show so the stage has its real size. A restored window
            // skips it to keep its saved position.
            Platform.runLater(stage::centerOnScreen);
        }

        if (windowInfo != null) {
            // Load the last position
            stage.setX(windowInfo.x);
            stage.setY(windowInfo.y);
            stage.setWidth(windowInfo.width);
            stage.setHeight(windowInfo.height);
            stage.setMaximized(windowInfo.maximized);

            // The flag is set directly so it matches even if the stage does not report a change.
            // When the state does change, the property listener also updates the button text.
            isFullScreen = windowInfo.fullScreen;
            stage.setFullScreen(windowInfo.fullScreen);

        } else {
            stage.setMaximized(true);
        }

        // Registers the stage so its geometry can later be saved as a LAST_TIME window and passed
        // back as windowInfo.
        WindowStateManager.getInstance().trackWindow(stage, WindowState.WindowType.LAST_TIME);

        // Update all label font sizes whenever the scene size changes
        scene.widthProperty().addListener(observable -> adjustFontSizes());

        // Add subscription and trigger an event
        GlobalState.getInstance().eventBus.subscribe(callback);
        // A null event skips the event-specific branches, so this first render shows the latest
        // showable run already in the event state.
        onAppEvent(null);

        // Adjust the font after the app is shown.
        Platform.runLater(this::adjustFontSizes);
    }

    /**
     * Gives each label a share of the window and asks FontSizeFinder for a size at which its
     * current text fits. For a 1000×600 window, time and class get 700×300, competitor gets
     * 700×60, class gets 700×45, the FTOD/FTIC values get 350×72 each and their entry lines get
     * 350×36. A label must already hold its text before this runs.
     */
    private void adjustFontSizes() {
        // Uses the window's size, not the scene's, so the share includes any window decorations.
        var width = scene.getWindow().getWidth();
        var height = scene.getWindow().getHeight();

        var timeWidthAvailable = (int) (width * 0.7);
        var timeHeightAvailable = (int) (height * 0.5);

        var competitorHeightAvailable = (int) (timeHeightAvailable * 0.20);
        var classHeightAvailable = (int) (timeHeightAvailable * 0.15);

        var sideValueWidthAvailable = (int) (width * 0.35);
        var sideValueHeightAvailable = (int) (height * 0.12);

        var sideEntryHeightAvailable = (int) (height * 0.06);

        timeLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(timeLabel.getText(), timeWidthAvailable, timeHeightAvailable)));

        classLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(classLabel.getText(), timeWidthAvailable, classHeightAvailable)));

        competitorLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(competitorLabel.getText(), timeWidthAvailable, competitorHeightAvailable)));

        ftodValueLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(ftodValueLabel.getText(), sideValueWidthAvailable, sideValueHeightAvailable)));
        ftodEntryLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(ftodEntryLabel.getText(), sideValueWidthAvailable, sideEntryHeightAvailable)));

        fticValueLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(fticValueLabel.getText(), sideValueWidthAvailable, sideValueHeightAvailable)));
        fticEntryLabel.setFont(new Font(FontSizeFinder.findFontSizeThatCanFit(fticEntryLabel.getText(), sideValueWidthAvailable, sideEntryHeightAvailable)));
    }

    private void setFSButtonText() {
        if (isFullScreen) {
            toggleFSButton.setText("Exit Full Screen");
        } else {
            toggleFSButton.setText("Full Screen");
        }
    }

    /**
     * Placeholder state. It is shown when no run qualifies, and it is the reset point before every
     * render.
     */
    private void setEmptyValues() {
        timeLabel.setText("00:00:00");

        classLabel.setText("");
        competitorLabel.setText("--");

        ftodValueLabel.setText("");
        ftodEntryLabel.setText("");
        fticValueLabel.setText("");
        fticEntryLabel.setText("");
    }

    /**
     * Joins the trimmed names and "#" plus the number with a single space. For example, names "
     * Ann B " with number 7 give "Ann B #7", blank names with number 7 give "#7", and a null entry
     * gives an empty string.
     */
    private String buildCompetitorDisplay(UIEventEntry uiEventEntry) {
        if (uiEventEntry == null) {
            return "";
        }
        var names = uiEventEntry.getNames(eventState);
        var number = uiEventEntry.getVehicleNumberDisplay();
        var ret = new StringBuilder();
        if (names != null && !names.trim().isEmpty()) {
            ret.append(names.trim());
        }
        if (number != null) {
            if (ret.length() > 0) {
                ret.append(" ");
            }
            ret.append("#").append(number);
        }
        return ret.toString();
    }

    /**
     * Add and Edit events switch to their run when it is showable, even if it is older than the
     * one on screen. A Delete of the run on screen clears it. Any other event, or a null one,
     * keeps the current run. If nothing is held after that, the latest showable run is used. The
     * chosen run is then re-rendered.
     */
    private void onAppEvent(AppEvent ev) {
        if (ev != null && ev.uiRunResult != null) {
            if (ev.type == AppEvent.AppEventType.AddRunResult || ev.type == AppEvent.AppEventType.EditRunResult) {
                if (isShowable(ev.uiRunResult)) {
                    lastShownRun = ev.uiRunResult;
                }
            } else if (ev.type == AppEvent.AppEventType.DeleteRunResult) {
                // Runs are matched by ID, so deleting a run that is not on screen leaves the
                // display on its current run.
                if (lastShownRun != null && Objects.equals(ev.uiRunResult.getId(), lastShownRun.getId())) {
                    lastShownRun = null;
                }
            }
        }

        if (lastShownRun == null) {
            lastShownRun = findLatestRun();
        }

        renderRun(lastShownRun);
    }

    /**
     * A run is showable only if it is not auto-timed and has a non-zero timestamp, because the
     * display and the date filter depend on that timestamp.
     */
    private boolean isShowable(UIRunResult rr) {
        return rr != null
                && !rr.isAutoTiming() // Skip auto-timed runs
                && rr.getWhenMS() != 0; // Skip runs without a timestamp
    }

    /**
     * Takes the showable run with the largest getWhenMS. The strict < keeps the first one met on a
     * tie. For example, two runs both at 5000 ms leave the earlier one in the list.
     */
    private UIRunResult findLatestRun() {
        UIRunResult latestRun = null;
        for (var rr : this.eventState.runResults) {
            if (!isShowable(rr)) {
                continue;
            }
            if (latestRun == null || latestRun.getWhenMS() < rr.getWhenMS()) {
                latestRun = rr;
            }
        }
        return latestRun;
    }

    /**
     * Builds timing tables for the run's calendar day, then looks the run up by its timing ID to
     * get the display time. FTOD and FTIC are taken from the same tables, so standings only count
     * runs from that day.
     */
    private void renderRun(UIRunResult targetRun) {
        // Clears all labels first, so fields that are not set below, such as FTIC when the run has
        // no class, do not keep values from the previous run.
        setEmptyValues();

        if (targetRun == null) {
            // Nothing to show
            return;
        }

        var uiEventEntry = targetRun.getEntry(this.eventState);

        // The run's date drives the table filter. Runs from other days of the event do not affect
        // the shown standings.
        var parsedDate = DateUtils.parseISODateTimeString(targetRun.getWhen());

        var tConfig = new TimingTableConfig();

        // No sorting or per-day scoring is needed. Only the per-run summaries and cell values are
        // read, and the date filter already limits the data to one day.
        tConfig.sorts = new ArrayList<>(0);
        tConfig.shouldScoreByDay = false;
        tConfig.ignoreNoTime = false;
        tConfig.dateFilter = new TimingDateFilter();
        tConfig.dateFilter.filterYear = parsedDate.year;
        tConfig.dateFilter.filterMonth = parsedDate.month;
        tConfig.dateFilter.filterDay = parsedDate.day;

        // Fills table.runResultSummaries, which the lookups below key by timing ID. Without it,
        // every lookup would return null and nothing would be shown.
        tConfig.populateRunResultSummariesByID = true;

        var tableBuildData = TimingTableBuilder.buildData(this.eventState);

        var renderedTimingData = TimingTableBuilder.build(tConfig, tableBuildData);

        // Tables that do not contain the target run are skipped. If several tables contain it,
        // each one overwrites the labels, so the last such table wins.
        for (var table : renderedTimingData.tables) {
            var targetScorable = table.runResultSummaries.get(targetRun.getId().toTimingID());
            if (targetScorable == null) {
                continue;
            }
            timeLabel.setText(targetScorable.scorable_display);

            ID classID = null;

            if (uiEventEntry != null) {
                competitorLabel.setText(buildCompetitorDisplay(uiEventEntry));

                var compClass = uiEventEntry.getCompClass(this.eventState);
                classLabel.setText(compClass != null ? compClass.getName() : "");
                classID = compClass != null ? compClass.getId() : null;
            } else {
                competitorLabel.setText("");
                classLabel.setText("");
            }

            // Only columns whose heading type is RUN hold individual run cells. Their indexes are
            // reused for every row, which assumes each row lines up with the heading.
            List<Integer> runCellIndexes = new ArrayList<>(4);

            for (int i = 0; i < table.heading.cells.size(); i++) {
                if (table.heading.cells.get(i).colType == ColType.RUN) {
                    runCellIndexes.add(i);
                }
            }

            Cell ftodCell = null;
            UIEventEntry ftodEntry = null;
            RunResultSummary ftodSummary = null;
            Cell fticCell = null;
            UIEventEntry fticEntry = null;
            RunResultSummary fticSummary = null;

            for (var row : table.rows) {
                // Rows without an entry cannot be named or matched to a class, so they take no
                // part in FTOD or FTIC.
                if (row.entry == null) {
                    continue;
                }

                for (var ci : runCellIndexes) {
                    var cell = row.cells.get(ci);
                    if (cell.runResult == null) {
                        continue;
                    }

                    var summary = table.runResultSummaries.get(cell.runResult.id);

                    // A cell counts only if it has a summary, is scorable, is not DNF, has a
                    // positive duration, is not a distance run and has a positive sortable value.
                    // This keeps zero and missing values from winning the minimum.
                    var scored = summary != null
                            && cell.runResult.isScorable
                            && summary.penaltySummary != null
                            && !summary.penaltySummary.dnf
                            && cell.runResult.duration_ms != null
                            && cell.runResult.duration_ms > 0
                            && cell.runResult.distance == null // Skip distance runs
                            && cell.sortableValue != null
                            && cell.sortableValue > 0;

                    if (!scored) {
                        continue;
                    }

                    // Lowest sortableValue wins. The strict < keeps the first cell found on a tie,
                    // so a later row with an equal value does not replace it.
                    if (ftodCell == null || cell.sortableValue < ftodCell.sortableValue) {
                        ftodCell = cell;
                        ftodSummary = summary;
                        ftodEntry = this.eventState.getEntry(new ID(row.entry.id));
                    }
                    // Compares in timing-ID form because row entries carry timing-layer class IDs.
                    // A null classID means the shown run has no class, and FTIC stays empty.
                    if (classID != null && Objects.equals(row.entry.entry_class_id, classID.toTimingID())) {
                        if (fticCell == null || cell.sortableValue < fticCell.sortableValue) {
                            fticCell = cell;
                            fticSummary = summary;
                            fticEntry = this.eventState.getEntry(new ID(row.entry.id));
                        }
                    }
                }
            }

            // The label uses the summary's display text, while the winner was chosen by the cell's
            // numeric sortableValue.
            if (ftodSummary != null) {
                ftodValueLabel.setText("FTOD " + ftodSummary.scorable_display);
                ftodEntryLabel.setText(buildCompetitorDisplay(ftodEntry));
            }

            if (fticSummary != null) {
                fticValueLabel.setText("FTIC " + fticSummary.scorable_display);
                fticEntryLabel.setText(buildCompetitorDisplay(fticEntry));
            }
        }

        // Deferred so the new label texts are in place before the fonts are refitted to them.
        Platform.runLater(this::adjustFontSizes);
    }

    public Stage getStage() {
        return stage;
    }
}
