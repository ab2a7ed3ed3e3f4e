/*
 * Shows the event results as a filter bar above the results tables, and keeps the tables' live
 * time cells ticking. One TimingTableConfig is set up once for day scoring, places and place
 * changes, with no sorts at the start. Each call to update throws away the current children and
 * rebuilds the filter and tables from the given EventState. A 200 ms timeline calls tickLiveCells
 * on whichever tables were built last, until stopLiveTimer is called.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.ResultsDisplayBuilder;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

public class ResultsTable extends BaseTable {
    private final MainWindow mainWindow;
    /**
     * The same instance goes to every ResultsFilter and to each ResultsDisplayBuilder.build call,
     * so the tables are always built with whatever state the config holds at rebuild time.
     */
    final TimingTableConfig timingTableConfig = new TimingTableConfig();
    private ResultsDisplayBuilder.ResultsTables resultsTables = null;
    private final Timeline liveTimeTimer;

    public ResultsTable(MainWindow mainWindow) {
        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));

        this.mainWindow = mainWindow;

        this.timingTableConfig.shouldScoreByDay = true;
        this.timingTableConfig.showPlace = true;
        this.timingTableConfig.showPlaceDiff = true;
        this.timingTableConfig.ignoreNoTime = true;
        this.timingTableConfig.fastestTimeBackgroundColor = "#211C84";
        this.timingTableConfig.fastestTimeTextColor = "#fff";
        this.timingTableConfig.fastestTimeInGroupBackgroundColor = "#211C84";
        this.timingTableConfig.fastestTimeInGroupTextColor = "#fff";
        // Starts with an empty sort list; the capacity of 0 only sizes the backing array.
        timingTableConfig.sorts = new ArrayList<>(0);

        // An empty placeholder, so the view, the live timer and getTableViews have tables to work
        // with before the first update.
        resultsTables = ResultsDisplayBuilder.createEmpty();
        getChildren().add(resultsTables.ui);

        // Live time timer - periodically refreshes the live cells of the results tables
        liveTimeTimer = new Timeline(new KeyFrame(Duration.millis(200), e -> refreshLiveTimes()));
        // INDEFINITE keeps the timeline firing until stopLiveTimer; KeyFrame handlers run on the
        // JavaFX application thread, so ticking may touch the cells directly.
        liveTimeTimer.setCycleCount(Timeline.INDEFINITE);
        liveTimeTimer.play();
    }

    private void refreshLiveTimes() {
        if (resultsTables != null) {
            // Only the most recently built tables are ticked, because update swaps this field.
            resultsTables.tickLiveCells();
        }
    }

    public void stopLiveTimer() {
        // Until this is called the timeline keeps firing every 200 ms while it plays.
        liveTimeTimer.stop();
    }

    public void update(EventState eventState) {
        // Clearing first means repeated updates replace the filter and tables rather than stacking
        // them.
        getChildren().clear();
        ResultsFilter resultsFilter = new ResultsFilter(timingTableConfig, eventState,
                () -> {
                    // The callback rebuilds from the eventState captured here, which is the state
                    // from the last update call.
                    update(eventState);
                });
        resultsFilter.setPadding(new Insets(5));
        // Assigning here also changes what refreshLiveTimes ticks and what getTableViews returns.
        resultsTables = ResultsDisplayBuilder.build(mainWindow, eventState, timingTableConfig);
        getChildren().addAll(resultsFilter, resultsTables.ui);
        setVgrow(resultsTables.ui, Priority.ALWAYS);
    }

    public List<TableView<Row>> getTableViews() {
        // Before any update this returns the placeholder's list.
        return resultsTables.tableViews;
    }

    @Override
    public void setShortcutsEnabled(boolean enabled) {

    }

    @Override
    public HBox getToolbar() {
        return null;
    }
}
