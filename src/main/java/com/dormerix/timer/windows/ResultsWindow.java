/*
 * Opens a results window for one event, optionally narrowed to a given set of run ids, and
 * restores saved geometry or else maximises. The tables are rebuilt from scratch by
 * ResultsDisplayBuilder on every event-bus event and whenever ResultsFilter calls back, while a
 * 200 ms Timeline refreshes live cells between rebuilds. A daemon java.util.Timer hides the filter
 * bar once the mouse has been still for 5 seconds, and any mouse move shows it again. The close
 * button and the stage's close listener both unsubscribe from the bus, untrack the window and stop
 * both timers.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ResultsDisplayBuilder;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ResultsWindow {
  private final MainWindow mainWindow;
  private final EventState eventState;
  private final Scene scene;

  private final BorderPane root;
  private final Stage stage;

  /**
   * Shared with ResultsFilter, which is handed this object and calls renderTable when the filter
   * changes.
   */
  final TimingTableConfig timingTableConfig = new TimingTableConfig();
  private ResultsFilter resultsFilter;
  /**
   * Replaced on every render. refreshLiveTimes ticks whichever tables are current.
   */
  private ResultsDisplayBuilder.ResultsTables resultsTables;

  // Optional narrowing set: when non-null this window shows ONLY these run_results
  // (a selection view). Null -> the normal all-results view.
  private final Set<ID> allowedRunResultIds;

  private final Timeline liveTimeTimer;

  /**
   * Milliseconds since the epoch of the last mouse move, compared against the 5000 ms hide
   * threshold.
   */
  private long lastMouseMoveTime;

  private boolean isFullScreen;
  private final Button toggleFSButton;

  public ResultsWindow(MainWindow mainWindow, EventState eventState) {
    this(mainWindow, eventState, null, null);
  }

  public ResultsWindow(MainWindow mainWindow, EventState eventState, WindowState.WindowInfo windowInfo) {
    this(mainWindow, eventState, windowInfo, null);
  }

  /** Selection variant: shows only the given run_results. */
  public ResultsWindow(MainWindow mainWindow, EventState eventState, java.util.Set<ID> allowedRunResultIds) {
    this(mainWindow, eventState, null, allowedRunResultIds);
  }

  public ResultsWindow(MainWindow mainWindow, EventState eventState,
                       WindowState.WindowInfo windowInfo,
                       java.util.Set<ID> allowedRunResultIds) {
    this.mainWindow = mainWindow;
    this.eventState = eventState;
    this.allowedRunResultIds = allowedRunResultIds;

    stage = StageProvider.createStage();

    HBox panel = new HBox(10);

    root = new BorderPane();
    scene = new Scene(root, 860, 480);

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    root.setBottom(panel);

    // For example, three ids give the title suffix " - Selection (3 runs)".
    String selLabel = allowedRunResultIds != null
        ? " - Selection (" + allowedRunResultIds.size() + " runs)" : "";
    stage.setTitle("Sideways Data - Results - " + eventState.event.toString() + selLabel);
    stage.setScene(scene);
    stage.show();

    if (windowInfo == null) {
      Platform.runLater(stage::centerOnScreen);
    }

    // isFullScreen is set from the saved info so the first toggle flips the restored state.
    if (windowInfo != null) {
      stage.setX(windowInfo.x);
      stage.setY(windowInfo.y);
      stage.setWidth(windowInfo.width);
      stage.setHeight(windowInfo.height);
      stage.setMaximized(windowInfo.maximized);
      isFullScreen = windowInfo.fullScreen;
      stage.setFullScreen(windowInfo.fullScreen);
    } else {
      stage.setMaximized(true);
    }

    WindowStateManager.getInstance().trackWindow(stage, WindowState.WindowType.RESULTS);

    toggleFSButton = new Button("Full Screen");

    Button closeButton = new Button("Close");

    // The config is filled in before ResultsFilter is built, so the filter starts from these
    // settings.
    timingTableConfig.sorts = new ArrayList<>(0);
    timingTableConfig.shouldScoreByDay = true;
    timingTableConfig.showPlace = true;
    timingTableConfig.showPlaceDiff = true;
    timingTableConfig.ignoreNoTime = true;
    resultsFilter = new ResultsFilter(timingTableConfig, eventState, this::renderTable);
    resultsFilter.setPadding(new Insets(10));
    // The buttons live inside the filter bar, so they hide and show along with it.
    resultsFilter.getChildren().addAll(toggleFSButton, closeButton);
    root.setTop(resultsFilter);

    this.lastMouseMoveTime = System.currentTimeMillis();

    // Hides the filter bar after 5 seconds without mouse movement.
    Timer timer = new Timer(true);
    // The first check runs at once, then every 5000 ms on the timer's own thread, so visibility
    // changes are posted to the FX thread. For example, a move at 1 s is still within 5 s at the 5
    // s check, and the bar hides at the 10 s check.
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        final boolean curVis;
        if (System.currentTimeMillis() - lastMouseMoveTime < 5000) {
          curVis = true;
        } else {
          curVis = false;
        }

        if (curVis) {
          if (!resultsFilter.isVisible()) {
            Platform.runLater(() -> resultsFilter.setVisible(true));
          }
        } else {
          if (resultsFilter.isVisible()) {
            Platform.runLater(() -> resultsFilter.setVisible(false));
          }
        }
      }
    }, 0, 5000);

    // Runs on the FX thread, so the bar is shown directly without waiting for the next timer
    // check.
    scene.setOnMouseMoved(e -> {
      lastMouseMoveTime = System.currentTimeMillis();
      resultsFilter.setVisible(true);
    });

    toggleFSButton.setOnAction(e -> {
      isFullScreen = !isFullScreen;
      setFSButtonText();
      stage.setFullScreen(isFullScreen);
    });
    // Keeps the flag and button text in step when full screen changes without the button, such as
    // through the platform's exit key.
    stage.fullScreenProperty().addListener(observable -> {
      isFullScreen = stage.isFullScreen();
      setFSButtonText();
    });

    // Every AppEvent triggers a full rebuild, whatever its type.
    final var onUpdate = (Callback<AppEvent>) appEvent -> {
      renderTable();
    };

    liveTimeTimer = new Timeline(new KeyFrame(Duration.millis(200),
        e -> refreshLiveTimes()));
    liveTimeTimer.setCycleCount(Timeline.INDEFINITE);

    closeButton.setOnAction(e -> {
      GlobalState.getInstance().eventBus.unsubscribe(onUpdate);
      WindowStateManager.getInstance().untrackWindow(stage);
      liveTimeTimer.stop();
      timer.cancel();
      StageCloseManager.close(stage);
    });

    StageCloseManager.addCloseListener(stage, s -> {
      GlobalState.getInstance().eventBus.unsubscribe(onUpdate);
      WindowStateManager.getInstance().untrackWindow(stage);
      liveTimeTimer.stop();
      timer.cancel();
    });

    // Rendering before subscribing and before the tick starts ensures resultsTables is set when
    // the first refresh runs.
    renderTable();
    GlobalState.getInstance().eventBus.subscribe(onUpdate);
    // Continuous, light-weight tick to refresh "live" cells of the results
    // table without waiting for the next discrete EventBus update.
    liveTimeTimer.play();
  }

  private void setFSButtonText() {
    if (isFullScreen) {
      toggleFSButton.setText("Exit Full Screen");
    } else {
      toggleFSButton.setText("Full Screen");
    }
  }

  private void renderTable() {
    // Builds new tables from the current config, filter and allowed ids, then swaps them in as the
    // centre node.
    resultsTables = ResultsDisplayBuilder.build(mainWindow, eventState, timingTableConfig, resultsFilter, allowedRunResultIds);
    root.setCenter(resultsTables.ui);
  }

  /**
   * Repaint-only tick: refresh the live cells of the current results tables.
   * Does nothing if the window hasn't rendered a table yet.
   */
  private void refreshLiveTimes() {
    // Guards ticks that might arrive before any tables exist.
    if (resultsTables == null) return;
    resultsTables.tickLiveCells();
  }

  public Stage getStage() {
    return stage;
  }
}
