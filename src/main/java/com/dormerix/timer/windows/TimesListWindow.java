package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public class TimesListWindow {
    private final EventState eventState;
    private final TimesTable timesTable;
    
    private final Stage stage;

    public TimesListWindow(TimingManager timingManager, EventState eventState) {
        this(timingManager, eventState, null);
    }

    public TimesListWindow(TimingManager timingManager, EventState eventState,
            WindowState.WindowInfo windowInfo) {
        this.eventState = eventState;

        // Create the stage
        stage = StageProvider.createStage();

        // Bottom box for extra settings
        HBox bottomCheckboxesBox = new HBox(10);

        // Root pane that holds the table.
        BorderPane rootPane = new BorderPane();
        // The scene is created before the table because TimesTable takes it as a constructor
        // argument.
        Scene scene = new Scene(rootPane, 860, 480);
        
        // Create the table, which is also responsible for updating
        this.timesTable = new TimesTable(timingManager, scene, eventState);

        // Root stage panel. Table in the center and box on bottom.
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        rootPane.setCenter(timesTable);
        rootPane.setBottom(bottomCheckboxesBox);

        // Setup the stage
        stage.setTitle("Sideways Data - Times List" + " - " + eventState.event.toString());
        stage.setScene(scene);

        // Show the stage and center it
        stage.show();
        // Centering runs after show() has sized the stage; it is skipped when saved geometry
        // is applied below, so a restored window keeps its position.
        if (windowInfo == null) {
            Platform.runLater(() -> stage.centerOnScreen());
        }

        if (windowInfo != null) {
            stage.setX(windowInfo.x);
            stage.setY(windowInfo.y);
            stage.setWidth(windowInfo.width);
            stage.setHeight(windowInfo.height);
            // Maximized and full-screen are set after position and size so that those flags win
            // when they are true.
            stage.setMaximized(windowInfo.maximized);
            stage.setFullScreen(windowInfo.fullScreen);
        } else {
            // Default to maximized if no saved state
            stage.setMaximized(true);
        }

        // Track window for state persistence
        WindowStateManager.getInstance().trackWindow(stage, WindowState.WindowType.TIMES_LIST);

        // Timers need to be stopped and turned off when window closed.
        StageCloseManager.addCloseListener(stage, (s) -> {
            timingManager.removeTable(timesTable);
            timesTable.stopLiveTimer();
            WindowStateManager.getInstance().untrackWindow(stage);
        });

        // Create a listener for application events.
        Callback<AppEvent> listener = (AppEvent ae) -> {
            // Always re-render, whatever the type of update.
            renderTable();
            
            switch (ae.type) {
                case AddRunResult:
                case DeleteRunResult:
                case EditRunResult:
                    if (timesTable.enableAutoScroll) {
                        // Scroll to the changed run shortly after the update, on the FX thread.
                        Timer timer = new Timer(true);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Platform.runLater(() -> {
                                    // The 100 ms delay gives the table time to apply the re-render
                                    // before scrolling to the changed run.
                                    timingManager.scrollTo(ae.uiRunResult);
                                });
                            }
                        }, 100);
                    }
                    break;                
            }
                
        };

        // Initial render, then subscribe to updates
        renderTable();
        GlobalState.getInstance().eventBus.subscribe(listener);
        StageCloseManager.addCloseListener(stage, s -> GlobalState.getInstance().eventBus.unsubscribe(listener));

        // Scroll to the bottom shortly after the window opens.
        if (timesTable.enableAutoScroll) {
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        timesTable.scrollBottom();
                    });
                }
            }, 300);
        }
    }

    private void renderTable() {
        timesTable.update(eventState);
    }

    public Stage getStage() {
        return stage;
    }
}
