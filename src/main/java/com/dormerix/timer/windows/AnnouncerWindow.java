/*
 * Shows a live announcer table for one event in its own window, filtered by either a single event
 * day or a segment. The constructor builds the filter list, picks a default filter, wires the font
 * size, column visibility and full-screen controls, then subscribes to the global event bus so
 * that run, penalty and entry changes refresh the table. Window geometry is restored from a saved
 * WindowInfo or defaults to centered and maximized, and the stage is registered with
 * WindowStateManager. Both the Close button and the StageCloseManager close listener unsubscribe,
 * stop the table's live timer and untrack the window.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.mainwindow_components.AnnouncerTable;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;
import com.dormerix.timer.ui.DayFilterOption;
import com.dormerix.timer.ui.FilterOption;
import com.dormerix.timer.ui.SegmentFilterOption;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class AnnouncerWindow {
    private final EventState eventState;
    private final AnnouncerTable announcerTable;
    private final Stage stage;
    private final HBox contextMenu;
    /**
     * Mirrors the stage's full-screen state; the toggle changes it, and the fullScreenProperty
     * listener resyncs it.
     */
    private boolean isFullScreen;
    private final Button toggleFSButton;
    private final ComboBox<FilterOption> segmentFilterComboBox;
    /**
     * The filter passed to every table update; it stays null when there are no filter options.
     */
    private FilterOption selectedFilter;

    public AnnouncerWindow(EventState eventState) {
        this(eventState, null);
    }

    public AnnouncerWindow(EventState eventState, WindowState.WindowInfo wi) {
        this.eventState = eventState;
        stage = StageProvider.createStage();

        contextMenu = new HBox(10);
        contextMenu.setPadding(new Insets(10));
        contextMenu.setAlignment(Pos.CENTER);

        BorderPane root = new BorderPane();
        Scene scene = new Scene(root, 1000, 500);

        announcerTable = new AnnouncerTable(eventState);

        this.toggleFSButton = new Button("Full Screen");
        this.isFullScreen = false;

        Button closeButton = new Button("Close");

        // Create segment filter combo box with synthetic day entries
        this.segmentFilterComboBox = new ComboBox<>();
        ObservableList<FilterOption> segmentItems = FXCollections.observableArrayList();

        // Generate synthetic day entries for each day of the event
        OffsetDateTime eventStart = eventState.event.getStartDateTime();
        OffsetDateTime eventEnd = eventState.event.getEndDateTime();
        // Day options are built only when both start and end exist. Days step from the start day
        // up to the end day. For example, a start at 09:00 on day 1 and an end at 08:00 on day 3
        // yields days 1, 2 and 3. Days already covered by a full-day segment get no day option.
        if (eventStart != null && eventEnd != null) {
            // Dates covered by a full-day segment get no day option, which leaves the segment
            // entry added below as their only filter.
            Set<LocalDate> datesWithSegments = SegmentFilterOption.getFullDaySegmentDates(eventState.segments);

            OffsetDateTime currentDay = eventStart;
            while (!currentDay.toLocalDate().isAfter(eventEnd.toLocalDate())) {
                LocalDate currentDate = currentDay.toLocalDate();
                if (!datesWithSegments.contains(currentDate)) {
                    // Add day entry for dates without a full-day segment
                    segmentItems.add(new DayFilterOption(currentDay));
                }
                // plusDays keeps the start's time of day, but the loop test compares calendar
                // dates only, so the end day is always included.
                currentDay = currentDay.plusDays(1);
            }
        }

        // Add segment entries
        segmentItems.addAll(SegmentFilterOption.fromSegments(eventState.segments));
        segmentFilterComboBox.setItems(segmentItems);

        // Default selection: Today, or last item
        LocalDate today = LocalDate.now();
        FilterOption defaultSelection = null;
        for (FilterOption option : segmentItems) {
            // Matches the option's display text against today's ISO yyyy-MM-dd string, so only an
            // option displayed in exactly that form is picked.
            if (option.getDisplay().equals(today.toString())) {
                defaultSelection = option;
                break;
            }
        }
        if (defaultSelection == null && !segmentItems.isEmpty()) {
            defaultSelection = segmentItems.get(segmentItems.size() - 1);
        }

        if (defaultSelection != null) {
            segmentFilterComboBox.getSelectionModel().select(defaultSelection);
            // Kept in a field because the event-bus callback and the initial update read it
            // instead of the combo box.
            selectedFilter = defaultSelection;
        }

        segmentFilterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Ignores a cleared selection and reselection of the same option; the table refresh is
            // queued with runLater.
            if (newValue != null && newValue != oldValue) {
                selectedFilter = newValue;
                Platform.runLater(() -> announcerTable.update(selectedFilter));
            }
        });

        ComboBox<Integer> fontSizeSelector = new ComboBox<>();
        fontSizeSelector.getItems().addAll(12, 14, 16, 18, 20, 24, 28, 32, 36, 40, 48);
        // Set before the listener is added, so the starting size of 12 is not sent to the table.
        fontSizeSelector.setValue(12);
        fontSizeSelector.getSelectionModel().selectedItemProperty().addListener((observableValue, integer, newValue) -> {
            if (newValue != null) {
                announcerTable.setFontSize(newValue);
            }
        });

        MenuButton columnsButton = new MenuButton("Columns");
        rebuildColumnsMenu(columnsButton);
        // The menu is rebuilt whenever the table reports a column change, so it follows the
        // current columns and their visibility.
        announcerTable.setOnColumnsChanged(() -> rebuildColumnsMenu(columnsButton));

        contextMenu.getChildren().addAll(new Label("Segment:"), segmentFilterComboBox, new Label("Font Size:"), fontSizeSelector, columnsButton, toggleFSButton, closeButton);

        this.toggleFSButton.setOnAction(e -> {
            isFullScreen = !isFullScreen;
            setFSButtonText();
            stage.setFullScreen(isFullScreen);
        });
        stage.fullScreenProperty().addListener(observable -> {
            // Resyncs the flag and the button label when full screen changes without the button,
            // for example on the restore below or when the platform's exit key leaves full screen.
            isFullScreen = stage.isFullScreen();
            setFSButtonText();
        });

        Callback<AppEvent> cbAppEvent = e -> {
            switch (e.type) {
                // Only these run result, penalty and entry changes trigger a refresh; any other
                // event type is ignored.
                case AddRunResult, DeleteRunResult, EditRunResult,
                     AddPenalty, EditPenalty, DeletePenalty,
                     AddEntry, EditEntry, DeleteEntry:
                    Platform.runLater(() -> {
                        // Runs inside runLater, so the table is updated and scrolled only on the
                        // FX application thread.
                        announcerTable.update(selectedFilter);
                        announcerTable.scrollToBottom();
                    });
                    break;
            }
        };

        closeButton.setOnAction(e -> {
            GlobalState.getInstance().eventBus.unsubscribe(cbAppEvent);
            announcerTable.stopLiveTimer();
            WindowStateManager.getInstance().untrackWindow(stage);
            StageCloseManager.close(stage);
        });
        // Runs the same cleanup for any close through StageCloseManager, including the one issued
        // by the Close button.
        StageCloseManager.addCloseListener(stage, s -> {
            GlobalState.getInstance().eventBus.unsubscribe(cbAppEvent);
            announcerTable.stopLiveTimer();
            WindowStateManager.getInstance().untrackWindow(stage);
        });

        root.setTop(contextMenu);
        root.setCenter(announcerTable);

        stage.setTitle("Sideways Data - Announcer - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        if (wi == null) {
            // A new window is centered, while a restored one keeps its saved position.
            Platform.runLater(stage::centerOnScreen);
        }

        // Restore window state or default to maximized
        if (wi != null) {
            stage.setX(wi.x);
            stage.setY(wi.y);
            stage.setWidth(wi.width);
            stage.setHeight(wi.height);
            stage.setMaximized(wi.maximized);
            this.isFullScreen = wi.fullScreen;
            stage.setFullScreen(wi.fullScreen);
        } else {
            stage.setMaximized(true);
        }

        // Track window for state persistence
        WindowStateManager.getInstance().trackWindow(stage, WindowState.WindowType.ANNOUNCER);

        GlobalState.getInstance().eventBus.subscribe(cbAppEvent);

        announcerTable.update(selectedFilter);

        // A one-shot daemon timer scrolls to the bottom 300 ms after opening, queued onto the FX
        // thread; because it is a daemon, it does not keep the JVM running.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(announcerTable::scrollToBottom);
            }
        }, 300);
    }

    private void rebuildColumnsMenu(MenuButton btn) {
        btn.getItems().clear();
        for (TableColumn<?, ?> col : announcerTable.getColumns()) {
            CheckMenuItem item = new CheckMenuItem(col.getText());
            item.setSelected(col.isVisible());
            // Only the menu drives the column; visibility changed elsewhere shows in the menu
            // after the next rebuild.
            item.selectedProperty().addListener((obs, wasVisible, isVisible) -> col.setVisible(isVisible));
            btn.getItems().add(item);
        }
    }

    private void setFSButtonText() {
        if (isFullScreen) {
            toggleFSButton.setText("Exit Full Screen");
        } else {
            toggleFSButton.setText("Full Screen");
        }
    }

    public Stage getStage() {
        return stage;
    }
}
