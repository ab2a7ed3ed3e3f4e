/*
 * Builds and runs the main JavaFX window for one event: the menus, the toolbar, three swappable
 * tables (entries, times and results), and an upload status strip. Three repeating daemon timers
 * keep the window in sync: a 30 s upload check, a 3 s change-log poll through EventUpdateTask, and
 * a 5-minute finalization reminder. Each timer rebuilds itself after a sleep gap. An event-bus
 * subscriber and an upload observer refresh the status text, debounce uploads and redraw tables.
 * The constructor only stores state; start() creates the stage, the timers and the first table.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.Exporter;
import com.dormerix.timer.Logger;
import com.dormerix.timer.Logout;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.audio.AudioRecorder;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.server.OnSiteServer;
import com.dormerix.timer.server.ServerManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.DNFFiller;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.state.WindowState;
import com.dormerix.timer.state.WindowStateManager;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ButtonGroup;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MainWindow {
    private Scene scene;
    private final BorderPane root = new BorderPane();
    private final MenuBar menuBar = new MenuBar();
    /**
     * Static, so this one node is used by every MainWindow instance. set() adds it on top of each
     * new center pane, and setLoading toggles it.
     */
    private static final ProgressIndicator loadingIndicator = new ProgressIndicator();
    private final ProgressBar progressBar = new ProgressBar(0);
    /**
     * The table now in the center. set() turns off its keyboard shortcuts before showing another.
     */
    private BaseTable currentTable;
    /**
     * The three tables are created lazily and stay null until first requested. populateTables and
     * the event-bus handlers skip null ones.
     */
    private EntriesTable entriesTable;
    private TimesTable timesTable;
    private ResultsTable resultsTable;
    private Label progressText;
    /**
     * Shown on the upload button and the progress bar when getUnsavedDataEventCount is zero.
     */
    private static final String buttonNothingToUploadMessage = "No Changes";
    private static final String progressBarNothingToUploadMessage = "Nothing to upload...";

    /**
     * Package-visible so EventUpdateTask and EventUpdateCallback can read the cursor and apply
     * server changes to the same state this window shows.
     */
    final EventState eventState;
    /**
     * Package-visible so EventUpdateTask can cancel it and install a new one through
     * setupChangeLogTimer after a sleep gap.
     */
    Timer changeLogTimer;
    private ImageTextButton uploadButton;
    private VBox bottomRightButtons;
    private HBox bottom;
    /**
     * Created on first upload or status click, then reused, so every upload goes through the same
     * window.
     */
    private UploadWindow uploadWindow;
    private ButtonGroup buttonGroup;
    private ImageTextButton entriesButton;
    private ImageTextButton timesButton;
    private Stage stage;
    private TimingManager timingManager;
    private OnSiteServer onSiteServer;
    private Timer uploadTimer;
    private Timer finalizationReminderTimer;
    /**
     * Wall-clock millis of the last run result or penalty activity. start(), the event bus and
     * EventUpdateCallback write it, and checkEventFinalization reads it to measure inactivity.
     */
    long lastRunResultTimestamp = 0;
    /**
     * Zero means no reminder has been shown yet. Otherwise it holds the time the last reminder
     * opened.
     */
    private long lastFinalizationReminderTimestamp = 0;
    /**
     * Set by the "Don't Ask Again" choice and kept only in this field, so it lasts for this
     * window's lifetime.
     */
    private boolean doNotShowFinalizationReminder = false;

    private AudioRecorder audioRecorder;
    private ImageTextButton recordButton;
    private static final long FINALIZATION_CHECK_INITIAL_DELAY = 600000; // 10 minutes
    private static final long FINALIZATION_CHECK_INTERVAL = 300000; // 5 minutes  
    private static final long INACTIVITY_THRESHOLD = 1800000; // 30 minutes
    private static final long EVENT_DURATION_THRESHOLD = 18000000; // 5 hours
    private static final long REMINDER_FREQUENCY = 1800000; // 30 minutes
    
    // Shared timers for upload operations
    private Timer uploadDebounceTimer;
    /**
     * uploadDebounceTimer holds doUpload's 50 ms delay and scheduledUploadTimer holds
     * scheduleUploadIfAvailable's 1 s delay. Each is cancelled and replaced on every request, so
     * only the latest request in a burst fires.
     */
    private Timer scheduledUploadTimer;

    /**
     * Only records the state and marks it as the active instance. No UI exists until start() runs.
     */
    public MainWindow(EventState eventState) {
        this.eventState = eventState;
        // Set this as the active instance for UI updates
        EventState.setActiveInstance(eventState);
    }

    /**
     * Order matters here. The current event is set before windows are restored, the timing manager
     * exists before any times table, the scene exists before the first table is built, and the
     * stage is shown before the entries table is placed.
     */
    public void start() {
        stage = StageProvider.createStage();
        StageProvider.setPrimaryStage(stage);
        
        // Set the current event in WindowStateManager
        WindowStateManager.getInstance().setCurrentEvent(eventState.eventId);

        // Shows a blocking confirmation before the main stage is shown, and only when stored
        // windows exist for this event.
        checkAndRestoreWindows();

        if (GlobalState.getInstance().autoTimingConfig != null) {
            // The returned value is not used. The call is made only when an auto-timing config
            // exists.
            GlobalState.getInstance().autoTimingConfig.getTimingInterface();
        }

        Menu optionsMenu = new Menu("Options");
        Menu exportMenu = new Menu("Export");
        Menu extrasMenu = new Menu("Extras");
        Menu toolsMenu = new Menu("Tools");
        Menu serverMenu = new Menu("Server");
        Menu helpMenu = new Menu("Help");

        MenuItem timingDeviceSetupItem = new MenuItem("Timing Device Setup");
        MenuItem resetLogoutItem = new MenuItem("Reset & Logout");
        resetLogoutItem.setOnAction(e -> Logout.resetAndLogout(stage));
        optionsMenu.getItems().addAll(
            timingDeviceSetupItem,
            resetLogoutItem
        );

        MenuItem exportEntriesItem = new MenuItem("Export Entries");
        MenuItem exportTimesItem = new MenuItem("Export Times");
        MenuItem exportResultsItem = new MenuItem("Export Results");
        // Exports use the populated getters, so a table that was never opened is built and filled
        // before its rows are written.
        exportEntriesItem.setOnAction(event ->
            Exporter.doExport(
                stage,
                "Save Entries",
                String.format("entries-%s.csv", eventState.event),
                eventState,
                List.of(getEntriesTablePopulated().tableView)
            )
        );
        exportTimesItem.setOnAction(event ->
            Exporter.doExport(
                stage,
                "Save Times",
                String.format("times-%s.csv", eventState.event),
                eventState,
                List.of(getTimesTablePopulated().tableView)
            )
        );
        // The results table can hold several table views, and all of them are passed to the
        // exporter.
        exportResultsItem.setOnAction(event ->
            Exporter.doExport(
                stage,
                "Save Results",
                String.format("results-%s.csv", eventState.event),
                eventState,
                new ArrayList<>(getResultsTablePopulated().getTableViews())
            )
        );
        exportMenu.getItems().addAll(exportEntriesItem, exportTimesItem, exportResultsItem);

        MenuItem funStatsItem = new MenuItem("Fun Stats");
        funStatsItem.setOnAction(event -> {
            new FunStatsWindow(eventState);
        });
        extrasMenu.getItems().add(funStatsItem);

        MenuItem entryCountsItem = new MenuItem("Entry Counts");
        entryCountsItem.setOnAction(e -> {
            new EntryCountsWindow(eventState);
        });

        MenuItem manageClassesItem = new MenuItem("Manage Classes");
        manageClassesItem.setOnAction(e -> {
            new ManageClassesWindow(eventState).showWindow();
        });

        MenuItem runGroupCreatorItem = new MenuItem("Run Group Creator");
        runGroupCreatorItem.setOnAction(e -> {
            new RunGroupsWindow(eventState);
        });

        MenuItem bulkQueueItem = new MenuItem("Bulk Queue Tool");
        bulkQueueItem.setOnAction(e -> {
            new BulkQueueWindow(eventState).showWindow();
        });

        MenuItem recoverDataItem = new MenuItem("Recover Deleted Data");
        recoverDataItem.setOnAction(e -> {
            new RecoveryWizardWindow(eventState).show();
        });

        MenuItem trimRunsItem = new MenuItem("Trim Runs");
        trimRunsItem.setOnAction(e -> {
            new TrimRunsWindow(eventState).showWindow();
        });

        MenuItem cleanDuplicatesItem = new MenuItem("Clean Duplicate Entries");
        cleanDuplicatesItem.setOnAction(e -> {
            new CleanDuplicateEntriesWindow(eventState).showWindow();
        });

        MenuItem timingLogItem = new MenuItem("Timing Log");
        timingLogItem.setOnAction(e -> {
            new RawTimeEventsWindow(eventState);
        });

        toolsMenu.getItems().addAll(entryCountsItem, runGroupCreatorItem, bulkQueueItem, manageClassesItem, recoverDataItem, trimRunsItem, cleanDuplicatesItem, timingLogItem);

        // Decided once when the window starts. The finalize item exists only for cumulative
        // scoring.
        if (eventState.isScoringCumulative()) {
            MenuItem finalizeItem = new MenuItem("Finalize Results (add missing DNFs)");
            finalizeItem.setOnAction(e -> {
                // Stops any running recording before finalizing.
                stopRecordingAsync();
                // The first fill call with true produces the summaries shown for confirmation.
                // Only the confirm callback calls fill with false, then redraws the tables and
                // shows a second summary window with the confirmed results.
                List<DNFFiller.DNFSummary> summaries = DNFFiller.fill(eventState, true);
                if (summaries.isEmpty()) {
                    AlertHelper.showInfo("No Missing DNFs", "There are no missing DNFs to add.");
                } else {
                    new DNFSummaryWindow(eventState, summaries, true, () -> {
                        List<DNFFiller.DNFSummary> confirmed = DNFFiller.fill(eventState, false);
                        populateTables();
                        new DNFSummaryWindow(eventState, confirmed, false, null);
                    });
                }
            });
            toolsMenu.getItems().add(finalizeItem);
        }

        final String startServerText = "Start On-Site Server";
        final String stopServerText = "Stop Server";

        // Create server status menu item
        MenuItem serverStatusItem = new MenuItem("Server Status");
        serverStatusItem.setOnAction(event -> {
            new ServerStatusWindow(onSiteServer);
        });
        
        final MenuItem startServerOnSiteMenuItem = new MenuItem(startServerText);
        startServerOnSiteMenuItem.setOnAction(event -> {
            // A null onSiteServer means no server is running, so this item alternates between
            // starting and stopping one.
            if (onSiteServer == null) {
                Optional<ButtonType> result = AlertHelper.createAlert(
                    Alert.AlertType.CONFIRMATION,
                    "Confirm Server Start",
                    "Confirm",
                    "The on-site server is only for when you want to run live timing on a local network, where a public internet is not available.\n\n" +
                    "Otherwise, competitors can find the live timing directly via DormeRix.com/results\n\n" +
                    "Continue to start server?"
                ).showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    // A null return from ServerManager.create means the start failed; the menu is
                    // left unchanged and an error is shown.
                    onSiteServer = ServerManager.create(eventState);
                    if (onSiteServer != null) {
                        new ServerStartedWindow(onSiteServer.getURL());
                        startServerOnSiteMenuItem.setText(stopServerText);
                        // The status item sits at the top of the server menu only while a server
                        // is running, and it is removed again on stop.
                        serverMenu.getItems().add(0, serverStatusItem); // Add status item if server started
                    } else {
                        ErrorDialog.showAndWait("Failed to Start Server", "Failure", "The server failed to start. Please contact support.");
                    }
                }
            } else {
                // Stopping clears the field, so the next click asks for confirmation again.
                onSiteServer.stop();
                onSiteServer = null;
                startServerOnSiteMenuItem.setText(startServerText);
                // Remove status item if server stopped
                serverMenu.getItems().remove(serverStatusItem);
            }
        });
        serverMenu.getItems().add(startServerOnSiteMenuItem);

        MenuItem diagnosticsMenuItem = new MenuItem("Submit Diagnostics");
        diagnosticsMenuItem.setOnAction(event -> {
            new SubmitDiagnosticsDialog(eventState).show();
        });

        MenuItem syncFromSupportMenuItem = new MenuItem("Sync From Support");
        syncFromSupportMenuItem.setOnAction(event -> {
            new SyncFromSupportDialog(eventState).show();
        });        

        MenuItem aboutMenuItem = new MenuItem("About");
        aboutMenuItem.setOnAction(event -> {
            new AboutWindow();
        });

        // Create Advanced submenu
        MenuItem runTestsMenuItem = new MenuItem("Run Tests");
        runTestsMenuItem.setOnAction(event -> {
            new RunTestsDialog(this, eventState).show();
        });

        Menu advancedMenu = new Menu("Advanced");
        advancedMenu.getItems().add(runTestsMenuItem);

        helpMenu.getItems().addAll(diagnosticsMenuItem, syncFromSupportMenuItem, aboutMenuItem, advancedMenu);

        menuBar.getMenus().addAll(optionsMenu, exportMenu, extrasMenu, toolsMenu, serverMenu, helpMenu);

        // Must exist before any TimesTable or TimesListWindow is created, since both take it.
        timingManager = new TimingManager(eventState);

        // Timing Device Setup window
        timingDeviceSetupItem.setOnAction(event -> {
            new AutoTimingConfigWindow().show();
        });

        // The close listeners read uploadTimer and changeLogTimer when the window closes, so they
        // cancel the current timer even if a sleep gap has replaced it.
        setupUploadTimer();
        StageCloseManager.addCloseListener(stage, (stage) -> {
            uploadTimer.cancel();
        });

        setupChangeLogTimer();
        StageCloseManager.addCloseListener(stage, (stage) -> {
            changeLogTimer.cancel();
        });

        // This timer registers its own close listener inside setupFinalizationReminderTimer.
        setupFinalizationReminderTimer();

        // Starts the inactivity clock when the window opens, so a reminder needs 30 minutes
        // without run results counted from this moment.
        lastRunResultTimestamp = System.currentTimeMillis();

        VBox menuBox = new VBox();
        ToolBar toolBar = new ToolBar();
        toolBar.paddingProperty().set(new Insets(10));

        ImageTextButton openEventButton = new ImageTextButton(ImageAssets.get("event"), "Open Event");

        ImageTextButton downloadButton = new ImageTextButton(ImageAssets.get("download"), "Download");

        uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", buttonNothingToUploadMessage);

        entriesButton = new ImageTextButton(ImageAssets.get("racer"), "Entries");
        entriesButton.setId("entries-button");
        timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
        ImageTextButton resultsButton = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");

        ImageTextButton lastTimeButton = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "Last Time Window");
        ImageTextButton timesWindowButton = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "Times Window");
        ImageTextButton resultsWindowButton = new ImageTextButton(ImageAssets.get("table-column"), "Results Window");
        ImageTextButton announcerButton = new ImageTextButton(ImageAssets.get("megaphone"), "Announcer Window");

        recordButton = new ImageTextButton(ImageAssets.get("voice"), "Record");
        
        ImageTextButton aiChatButton = new ImageTextButton(ImageAssets.get("ai-chat"), "AI Chat");
        aiChatButton.setOnAction(e -> {
            new ChatWindow(eventState);
        });

        // Only one of the three tab buttons is highlighted at a time; setActive moves the
        // highlight.
        buttonGroup = new ButtonGroup(List.of(entriesButton, timesButton, resultsButton), "lightgray", "darkgray");

        Region springRegion = new Region();
        // The growing spacer pushes the buttons after it to the right edge of the toolbar.
        HBox.setHgrow(springRegion, Priority.ALWAYS);

        toolBar.getItems().addAll(
            openEventButton,
            downloadButton,
            uploadButton,
            entriesButton,
            timesButton,
            resultsButton,
            springRegion,
            aiChatButton,
            recordButton,
            lastTimeButton,
            timesWindowButton,
            resultsWindowButton,
            announcerButton
        );

        menuBox.getChildren().addAll(menuBar, toolBar);
        root.setTop(menuBox);
        buttonGroup.setActive(entriesButton);

        downloadButton.setOnAction(e -> {
            // Uses the cached server status when it is already available. Otherwise it starts a
            // check, and the result goes back to the JavaFX thread for the download or the error
            // dialog.
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doDownload();
            } else {
                ServerAvailableChecker.checkIsServerAvailable(isAvailable -> {
                    if (isAvailable == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(() -> doDownload());
                    } else {
                        Platform.runLater(() -> {
                            ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again.");
                        });
                    }
                });
            }
        });
        uploadButton.setOnAction(e -> {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doUpload(true);
            } else {
                ServerAvailableChecker.checkIsServerAvailable(isAvailable -> {
                    if (isAvailable == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        // Called directly from the checker's callback, since doUpload itself moves
                        // its UI work onto the JavaFX thread through a timer and
                        // Platform.runLater.
                        doUpload(true);
                    } else {
                        Platform.runLater(() -> {
                            ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again.");
                        });
                    }
                });
            }
        });

        lastTimeButton.setOnAction(e -> openLastTimeWindow());
        timesWindowButton.setOnAction(e -> openTimesListWindow());
        resultsWindowButton.setOnAction(e -> openResultsWindow());
        announcerButton.setOnAction(e -> openAnnouncerWindow());

        // Finished audio segments come back through onAudioSegmentReady. The close listener below
        // shuts the recorder down with the window.
        audioRecorder = new AudioRecorder(eventState, this::onAudioSegmentReady);
        recordButton.setOnAction(e -> toggleRecording());
        StageCloseManager.addCloseListener(stage, (stage) -> {
            if (audioRecorder != null) {
                audioRecorder.shutdown();
            }
        });

        setTitle(stage);

        // Register this MainWindow instance for UI updates
        setupEventBus();

        openEventButton.setOnAction(e -> {
            // After an event is picked, asks whether to replace this window or open a second one
            // beside it.
            SelectEventWindow selectEventWindow = new SelectEventWindow(selectedEventState -> {
                Dialog<String> dialog = new Dialog<>();
                dialog.setTitle("Open Event");
                dialog.setHeaderText("Open in new window?");
                
                StageProvider.configureDialog(dialog);

                ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
                ButtonType closeExisting = new ButtonType("Close Existing", ButtonBar.ButtonData.OTHER);
                ButtonType openNewWindow = new ButtonType("Open in New Window", ButtonBar.ButtonData.OTHER);

                dialog.getDialogPane().getButtonTypes().clear();
                dialog.getDialogPane().getButtonTypes().addAll(cancel, closeExisting, openNewWindow);

                VBox vbox = new VBox();
                vbox.setSpacing(10);

                vbox.getChildren().add(new Label (String.format(
                    "You already have an event open.\nHow do you want to open %s?",
                    selectedEventState.event.toString())
                ));

                dialog.getDialogPane().setContent(vbox);

                // Button types map to fixed strings. Any other result yields null, and ifPresent
                // then does nothing.
                dialog.setResultConverter(dialogButton -> {
                    if (dialogButton == openNewWindow) {
                        return "New Window";
                    } else if (dialogButton == closeExisting) {
                        return "Replace";
                    } else if (dialogButton == cancel) {
                        return "Cancel";
                    }
                    return null;
                });

                // Replace closes this stage first, which fires its close listeners and cancels its
                // timers, before the new window starts. Cancel only closes the dialog.
                dialog.showAndWait().ifPresent(result -> {
                    if (result.equals("Cancel")) {
                        dialog.close();
                    } else {
                        if (result.equals("Replace")) {
                            StageCloseManager.close(stage);
                        }
                        MainWindow mainWindow = new MainWindow(selectedEventState);
                        mainWindow.start();
                    }
                });
            });
            selectEventWindow.showWindow();
        });

        // Buttons that map to a tab in the UI.
        entriesButton.setOnAction(e -> {
            set(getEntriesTable());
            // Each tab button sets the highlight and refreshes the table from eventState every
            // time it is shown.
            buttonGroup.setActive(entriesButton);
            entriesTable.update(eventState);
        });
        timesButton.setOnAction(e -> {
            set(getTimesTable());
            buttonGroup.setActive(timesButton);
            timesTable.update(eventState);
        });
        resultsButton.setOnAction(e -> {
            set(getResultsTable());
            buttonGroup.setActive(resultsButton);
            resultsTable.update(eventState);
        });

        // Hidden until setLoading(true), for example during a download.
        loadingIndicator.setVisible(false);

        // The scene must exist before the first table is built, because EntriesTable and
        // TimesTable take it in their constructors.
        scene = new Scene(root);
        stage.setScene(scene);

        progressText = new Label("");
        progressBar.setPadding(new Insets(5));
        progressBar.setMinWidth(200.0);
        progressText.setStyle("-fx-font-size: 10px;");

        Button showUploadStatusButton = new Button("Show Upload Status");
        showUploadStatusButton.setStyle("-fx-font-size: 12px;");
        showUploadStatusButton.setPadding(new Insets(6));
        // Reuses the same upload window as doUpload, creating it if no upload has run yet.
        showUploadStatusButton.setOnAction(e -> {
            if (uploadWindow == null) {
                uploadWindow = new UploadWindow(eventState);
            }
            uploadWindow.showWindow();
        });

        // Progress text is overlaid on the progress bar
        StackPane barContainer = new StackPane(progressBar, progressText);
        StackPane.setAlignment(progressBar, Pos.CENTER);
        StackPane.setAlignment(progressText, Pos.CENTER);

        barContainer.setAlignment(Pos.BASELINE_RIGHT);
        // Holds the progress bar and the status button. It is built once here and re-added by
        // every set() call.
        bottomRightButtons = new VBox(5, barContainer, showUploadStatusButton);
        bottomRightButtons.setPadding(new Insets(10));
        HBox.setHgrow(showUploadStatusButton, Priority.NEVER);
        HBox.setHgrow(barContainer, Priority.NEVER);
        bottomRightButtons.setAlignment(Pos.CENTER);

        // Filled by set(), which puts the current table's toolbar on the left and the status block
        // on the right.
        bottom = new HBox();
        bottom.setPadding(new Insets(0, 10, 5, 10));
        root.setBottom(bottom);

        stage.show();

        // Centering is deferred until after the stage is shown. Maximizing follows right away.
        Platform.runLater(() -> stage.centerOnScreen());
        stage.setMaximized(true);
        set(getEntriesTable());
        // Fills the entries table just placed, and only tables that already exist.
        populateTables();
        updateUploadStatus();
        setupEventBus();
    }

    private void setupUploadTimer()
    {
        // A daemon timer, so it does not keep the JVM alive. The first run is immediate, then
        // every 30 s.
        uploadTimer = new Timer(true);
        uploadTimer.scheduleAtFixedRate(new TimerTask() {
            // Generation counter for the availability check. Each run takes a new value, and a
            // callback acts only if no later run has started since. For example, if run 1's check
            // returns after run 2 began, it sees 1 ≠ 2 and does nothing.
            private int createdAt = 0;
            private long lastExecution = System.currentTimeMillis();
            
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long timeSinceLastExecution = now - lastExecution;
                
                // A gap over five minutes against a 30 s period is treated as sleep. The timer is
                // replaced instead of letting fixed-rate scheduling fire the missed runs back to
                // back.
                if (timeSinceLastExecution > 300000L) {
                    Logger.log("MainWindow", "Detected sleep/resume for upload timer after " + timeSinceLastExecution + "ms");
                    uploadTimer.cancel();
                    setupUploadTimer();
                    return;
                }
                
                lastExecution = now;
                
                int thisCreatedAt = ++createdAt;

                ServerAvailableChecker.checkIsServerAvailable((isAvailable) -> {
                    if (thisCreatedAt == createdAt) {
                        if (isAvailable == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            // Only ever a silent upload; showWindow false keeps the upload window
                            // hidden.
                            doUpload(false);
                        } else {
                            // Offline: nothing is uploaded and the status text is refreshed, which
                            // may show OFFLINE or the pending count with "(offline)".
                            Platform.runLater(() -> updateUploadStatus());
                        }
                    }
                });
            }
        }, 0, 30000L);
    }

    /**
     * The first check runs after 10 minutes, then every 5. A gap over 10 minutes, twice the
     * interval, counts as sleep and rebuilds the timer. Each setup, including rebuilds, adds one
     * more close listener.
     */
    private void setupFinalizationReminderTimer() {
        // Cancel existing timer if any
        if (finalizationReminderTimer != null) {
            finalizationReminderTimer.cancel();
        }
        
        finalizationReminderTimer = new Timer("FinalizationReminder", true);
        finalizationReminderTimer.scheduleAtFixedRate(new TimerTask() {
            private long lastExecution = System.currentTimeMillis();
            
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long timeSinceLastExecution = now - lastExecution;
                
                if (timeSinceLastExecution > 600000L) {
                    Logger.log("MainWindow", "Detected sleep/resume for finalization reminder timer after " + timeSinceLastExecution + "ms");
                    finalizationReminderTimer.cancel();
                    setupFinalizationReminderTimer();
                    return;
                }
                
                lastExecution = now;
                // Runs on the timer thread. checkEventFinalization only reads fields there and
                // moves the DNF work and the dialog to the JavaFX thread.
                checkEventFinalization();
            }
        }, FINALIZATION_CHECK_INITIAL_DELAY, FINALIZATION_CHECK_INTERVAL);
        
        // Cancel on window close
        StageCloseManager.addCloseListener(stage, (stage) -> {
            if (finalizationReminderTimer != null) {
                finalizationReminderTimer.cancel();
            }
        });
    }

    /**
     * Polls for server changes immediately and then every 3 s. Each call creates a new
     * EventUpdateTask, whose sleep clock starts at creation.
     */
    final void setupChangeLogTimer() {
        changeLogTimer = new Timer(true);
        changeLogTimer.scheduleAtFixedRate(new EventUpdateTask(this), 0, 3000L);
    }

    /**
     * Brings this stage forward and shows the times table with data, using the populated getter,
     * before selecting the run result.
     */
    public void switchToRunResultSelected(UIRunResult result) {
        stage.toFront();
        TimesTable timesTable = getTimesTablePopulated();
        set(timesTable);
        buttonGroup.setActive(timesButton);
        timesTable.update(eventState);
        timesTable.scrollToAndSelect(result);
    }

    /**
     * Examples: 0 pending and offline shows "OFFLINE"; 1 pending shows "1 change to upload"; 3
     * pending while offline shows "3 changes to upload (offline)". Any pending count sets the
     * button to "Upload Scheduled".
     */
    private void updateUploadStatus() {
        int totalChanged = Objects.requireNonNull(eventState).getUnsavedDataEventCount();
        
        if (totalChanged == 0) {
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                progressText.setText("OFFLINE");
            } else {
                progressText.setText(progressBarNothingToUploadMessage);
            }
            uploadButton.setSubText(buttonNothingToUploadMessage);
        } else {
            String message = String.format("%s %s to upload", totalChanged, totalChanged == 1 ? "change" : "changes");
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                message += " (offline)";
            }
            progressText.setText(message);
            uploadButton.setSubText("Upload Scheduled");
        }
    }

    private void setupEventBus() {
        // Every state event first refreshes the upload status, whatever its type.
        GlobalState.getInstance().eventBus.subscribe(e -> {
            updateUploadStatus();
            switch (e.type) {
                // Penalty events and AddRunResult record activity for the finalization reminder,
                // then fall through into the run-result branch. Edit and delete of run results
                // skip the timestamp but share the rest.
                case AddPenalty:
                case EditPenalty:
                case DeletePenalty:
                case AddRunResult:
                    lastRunResultTimestamp = System.currentTimeMillis();
                case DeleteRunResult:
                case EditRunResult:
                    scheduleUploadIfAvailable();
                    // The results table is redrawn only while it is the visible table. The times
                    // table is redrawn whenever it exists.
                    if (currentTable != null && currentTable instanceof ResultsTable) {
                        Platform.runLater(() -> {
                            if (resultsTable != null) {
                                resultsTable.update(eventState);
                            }
                        });
                    }
                    Platform.runLater(() -> {
                        if (timesTable != null) {
                            getTimesTablePopulated().update(eventState);
                        }                      
                    });
                    break;
                // Class changes can affect every table, so all existing tables are redrawn.
                case AddClass:
                case EditClass:
                case DeleteClass:
                    scheduleUploadIfAvailable();
                    Platform.runLater(this::populateTables);
                    break;
                default:
                    break;
            }
        });

        AppStateUploadRequest.observers.add(new AppRequestCallback() {
            @Override
            public void setProgress(float progress) {
                MainWindow.this.setProgress(progress);
                // When the upload reports 100 or more, the bar is reset to zero after 2.5 s on a
                // one-shot daemon timer.
                if (progress >= 100.0f) {
                    new Timer(true).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            MainWindow.this.setProgress(0.0f);
                        }
                    }, 2500L);
                }
            }

            // Upload messages, failures and successes all just refresh the status text and the
            // button subtext.
            @Override
            public void sendMessage(String message) {
                MainWindow.this.updateUploadStatus();
            }

            @Override
            public void failed() {
                MainWindow.this.updateUploadStatus();
            }

            @Override
            public void success() {
                MainWindow.this.updateUploadStatus();
            }
        });
    }

    /**
     * Shortcuts are turned off on the outgoing table and on for the incoming one, so only the
     * visible table reacts to keys. Each call builds a new center pane with the loading indicator
     * on top.
     */
    private void set(BaseTable ev) {
        if (this.currentTable != null) {
            this.currentTable.setShortcutsEnabled(false);
        }
        ev.setShortcutsEnabled(true);
        StackPane centerPane = new StackPane(ev);
        centerPane.getChildren().add(loadingIndicator);
        root.setCenter(centerPane);

        Pane toolbar = ev.getToolbar();
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // Tables with a toolbar put it at the left of the bottom strip. Otherwise only the spacer
        // and the status block are shown.
        if (toolbar != null) {
            toolbar.setPadding(new Insets(5));
            bottom.getChildren().clear();

            bottom.getChildren().addAll(toolbar, spacer, bottomRightButtons);
            StackPane.setAlignment(toolbar, Pos.CENTER_LEFT);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        } else {
            bottom.getChildren().clear();
            bottom.getChildren().addAll(spacer, bottomRightButtons);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }

        this.currentTable = ev;
    }

    public void setLoading(boolean loading) {
        loadingIndicator.setVisible(loading);
    }
    
    public void doDownload() {
        DownloadWindow downloadWindow = new DownloadWindow(eventState);
        downloadWindow.showWindow();
        // The spinner stays until the download callback. That callback ignores its result flag,
        // hides the spinner and always redraws the tables.
        setLoading(true);
        downloadWindow.download((ok) -> {
            setLoading(false);
            populateTables();
        }, true);
    }

    /**
     * Debounces by 50 ms: a new call cancels the pending one, so rapid calls result in one upload.
     * The window is shown only when showWindow is true, but the upload always runs through the
     * shared upload window, with close as its completion action.
     */
    public void doUpload(boolean showWindow) {
        // Cancel any pending upload request
        if (uploadDebounceTimer != null) {
            uploadDebounceTimer.cancel();
        }
        
        uploadDebounceTimer = new Timer(true);
        uploadDebounceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    if (uploadWindow == null) {
                        uploadWindow = new UploadWindow(eventState);
                    }
                    if (showWindow) {
                        uploadWindow.showWindow();
                    }
                    uploadWindow.upload("Upload Success - Close", uploadWindow::close);
                });
            }
        }, 50L);
    }

    /**
     * Returns the table without filling it when it is first created. Every caller that shows it
     * calls update itself.
     */
    private EntriesTable getEntriesTable() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
        }
        return entriesTable;
    }
    
    /**
     * Fills the table only when it is first created, so exporters get rows even if the tab was
     * never opened.
     */
    private EntriesTable getEntriesTablePopulated() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
            entriesTable.update(eventState);
        }
        return entriesTable;
    }

    private TimesTable getTimesTable() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
        }
        return timesTable;
    }

    private TimesTable getTimesTablePopulated() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
            timesTable.update(eventState);
        }
        return timesTable;
    }

    /**
     * The results table gets this window rather than the scene and event state.
     */
    private ResultsTable getResultsTable() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
        }
        return resultsTable;
    }

    private void openLastTimeWindow() {
        new LastTimeWindow(eventState);
    }

    private void openTimesListWindow() {
        new TimesListWindow(timingManager, eventState);
    }

    private void openResultsWindow() {
        new ResultsWindow(this, eventState);
    }

    private void openAnnouncerWindow() {
        new AnnouncerWindow(eventState);
    }
    
    /**
     * Check if there are stored windows and prompt user to restore them
     */
    private void checkAndRestoreWindows() {
        // Returns without asking when no stored windows exist for this event.
        if (!WindowStateManager.getInstance().hasStoredWindows(eventState.eventId)) {
            return;
        }
        
        Alert alert = AlertHelper.createAlert(
            Alert.AlertType.CONFIRMATION,
            "Restore Windows",
            "Restore Previous Window Layout?",
            "Would you like to restore the windows from your last session with this event?"
        );
        
        ButtonType restoreButton = new ButtonType("Restore");
        ButtonType skipButton = new ButtonType("Skip", ButtonBar.ButtonData.CANCEL_CLOSE);
        // Any result other than Restore, including closing the alert, skips the restore.
        alert.getButtonTypes().setAll(restoreButton, skipButton);
        
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == restoreButton) {
            restoreWindows();
        }
    }
    
    /**
     * Restore windows from stored state
     */
    private void restoreWindows() {
        // Uses the window state for the event set through setCurrentEvent in start(). A null state
        // restores nothing.
        WindowState state = WindowStateManager.getInstance().getCurrentWindowState();
        if (state == null) {
            return;
        }
        
        // Restore each window
        for (WindowState.WindowInfo windowInfo : state.getWindows()) {
            // Each window is restored in its own runLater, after start() continues. Types with no
            // case are ignored.
            Platform.runLater(() -> {
                switch (windowInfo.type) {
                    case TIMES_LIST:
                        restoreTimesListWindow(windowInfo);
                        break;
                    case RESULTS:
                        restoreResultsWindow(windowInfo);
                        break;
                    case LAST_TIME:
                        restoreLastTimeWindow(windowInfo);
                        break;
                    case ANNOUNCER:
                        restoreAnnouncerWindow(windowInfo);
                        break;
                }
            });
        }
    }
    
    private void restoreTimesListWindow(WindowState.WindowInfo info) {
        // The constructor that takes stored info recreates the window; no reference to it is kept
        // here.
        TimesListWindow window = new TimesListWindow(timingManager, eventState, info);
    }
    
    private void restoreResultsWindow(WindowState.WindowInfo info) {
        ResultsWindow window = new ResultsWindow(this, eventState, info);
    }
    
    private void restoreLastTimeWindow(WindowState.WindowInfo info) {
        LastTimeWindow window = new LastTimeWindow(eventState, info);
    }
    
    private void restoreAnnouncerWindow(WindowState.WindowInfo info) {
        AnnouncerWindow window = new AnnouncerWindow(eventState, info);
    }

    private ResultsTable getResultsTablePopulated() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
            resultsTable.update(eventState);
        }
        return resultsTable;
    }

    /**
     * Schedule an upload only if the server is available.
     * This method properly cancels any existing scheduled upload before creating a new one
     * to prevent timer leaks.
     */
    private void scheduleUploadIfAvailable() {
        // When the server is not known to be available, nothing is scheduled. Pending changes wait
        // for the 30 s upload timer. Otherwise an upload begins about 1 s plus 50 ms after the
        // last change in a burst.
        if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
            // Cancel any existing scheduled upload
            if (scheduledUploadTimer != null) {
                scheduledUploadTimer.cancel();
            }
            
            // Create a new timer for the scheduled upload
            scheduledUploadTimer = new Timer(true);
            scheduledUploadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doUpload(false);
                }
            }, 1000);
        }
    }

    /**
     * Redraws only tables that have been created; tables not yet opened are filled when first
     * requested.
     */
    final void populateTables() {
        if (entriesTable != null) {
            entriesTable.update(eventState);
        }
        if (timesTable != null) {
            timesTable.update(eventState);
        }
        if (resultsTable != null) {
            resultsTable.update(eventState);
        }
    }

    private void setTitle(Stage stage) {
        if (eventState != null && eventState.event != null) {
            stage.setTitle("Sideways Data - " + eventState.event.toString());
        } else {
            stage.setTitle("Sideways Data");
        }
    }

    public void setProgress(float progress) {
        progressBar.setProgress(progress);
    }

    private void checkEventFinalization() {
        // After "Don't Ask Again" the check stops for this window's lifetime.
        if (doNotShowFinalizationReminder) {
            return;
        }
        
        // Example: the event started 5 h 10 min ago, the last run result was 40 min ago, and no
        // reminder appeared in the last 30 min, so all checks pass. If the last run result were 20
        // min ago, it would return at the inactivity check.
        long now = System.currentTimeMillis();
        
        // Check if we've shown a reminder recently
        if (lastFinalizationReminderTimestamp > 0 && 
            now - lastFinalizationReminderTimestamp < REMINDER_FREQUENCY) {
            return;
        }
        
        // Check if there's been recent activity
        long timeSinceLastRun = now - lastRunResultTimestamp;
        // A non-positive timestamp is treated as no activity record, and no reminder is shown.
        if (lastRunResultTimestamp <= 0 || timeSinceLastRun < INACTIVITY_THRESHOLD) {
            return;
        }
        
        // Check if event has been running long enough
        if (eventState.event.getStartDateTime() == null) {
            // Events without a start time never trigger the reminder.
            return;
        }
        
        // Errors while converting the start time are logged, and this check is skipped.
        try {
            long startTime = eventState.event.getStartDateTime()
                    .toInstant().toEpochMilli();
            long eventDuration = now - startTime;
            
            if (eventDuration >= EVENT_DURATION_THRESHOLD) {
                // The preview fill and the dialog run on the JavaFX thread, and the reminder
                // appears only when missing DNFs exist.
                Platform.runLater(() -> {
                    List<DNFFiller.DNFSummary> summaries = DNFFiller.fill(eventState, true);
                    if (!summaries.isEmpty()) {
                        showFinalizationReminder(summaries);
                    }
                });
            }
        } catch (Exception ex) {
            Logger.log("MainWindow", "Error parsing event start date: " + ex.getMessage());
        }
    }
    
    private void showFinalizationReminder(List<DNFFiller.DNFSummary> summaries) {
        // Set as soon as the reminder opens, so Remind Me Later, Cancel and closing the alert all
        // hold off the next reminder for 30 minutes.
        lastFinalizationReminderTimestamp = System.currentTimeMillis();
        
        Alert alert = AlertHelper.createAlert(
            Alert.AlertType.CONFIRMATION,
            "Finalize Event Results",
            "Time to finalize event results?",
            "The event has been running for over 5 hours with 30 minutes of inactivity. " +
            "Would you like to finalize the results by adding missing DNFs?"
        );
        
        ButtonType viewDetails = new ButtonType("View Details", ButtonBar.ButtonData.LEFT);
        ButtonType remindLater = new ButtonType("Remind Me Later", ButtonBar.ButtonData.LEFT);
        ButtonType dontAskAgain = new ButtonType("Don't Ask Again", ButtonBar.ButtonData.LEFT);
        ButtonType finalize = new ButtonType("Finalize Now", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        
        alert.getButtonTypes().setAll(viewDetails, remindLater, dontAskAgain, finalize, cancel);
        
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            // Finalize Now and View Details both open the same preview window. Nothing is filled
            // until its confirm callback runs fill with false.
            if (result.get() == finalize) {
                new DNFSummaryWindow(eventState, summaries, true, () -> {
                    List<DNFFiller.DNFSummary> confirmed = DNFFiller.fill(eventState, false);
                    populateTables();
                    new DNFSummaryWindow(eventState, confirmed, false, null);
                });
            } else if (result.get() == viewDetails) {
                new DNFSummaryWindow(eventState, summaries, true, () -> {
                    List<DNFFiller.DNFSummary> confirmed = DNFFiller.fill(eventState, false);
                    populateTables();
                    new DNFSummaryWindow(eventState, confirmed, false, null);
                });
            } else if (result.get() == dontAskAgain) {
                doNotShowFinalizationReminder = true;
            }
        }
    }

    /**
     * Switch to the Entries table
     */
    public void switchToEntriesTable() {
        // Does the same as the Entries tab button: place the table, move the highlight, refresh
        // it.
        EntriesTable entries = getEntriesTable();
        set(entries);
        buttonGroup.setActive(entriesButton);
        entries.update(eventState);
    }
    
    /**
     * Switch to the Times table
     */
    public void switchToTimesTable() {
        // Does the same as the Times tab button.
        TimesTable times = getTimesTable();
        set(times);
        buttonGroup.setActive(timesButton);
        times.update(eventState);
    }
    
    /**
     * Get the EntriesTable instance for testing
     */
    public EntriesTable getEntriesTableForTesting() {
        // Returns the table without filling it, the same as the entries tab's own getter.
        return getEntriesTable();
    }
    
    /**
     * Get the TimesTable instance for testing
     */
    public TimesTable getTimesTableForTesting() {
        return getTimesTable();
    }

    // ------- Record Button -------

    private void stopRecordingAsync() {
        // Does nothing when there is no recorder or it is not recording. The button is reset right
        // away, and stopRecording runs on a separate daemon thread so the caller does not wait for
        // it.
        if (audioRecorder == null || !audioRecorder.isRecording()) {
            return;
        }
        recordButton.setImage(ImageAssets.get("voice"));
        recordButton.updateText("Record");
        Thread t = new Thread(() -> {
            audioRecorder.stopRecording();
            Platform.runLater(() -> Logger.log("MainWindow", "Recording stopped"));
        }, "AudioStopThread");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Toggles on the recorder's own state, so the button text and image follow it.
     */
    private void toggleRecording() {
        if (audioRecorder.isRecording()) {
            stopRecordingAsync();
        } else {
            audioRecorder.startRecording();
            recordButton.setImage(ImageAssets.get("mute"));
            recordButton.updateText("Stop");
            Logger.log("MainWindow", "Recording started");
        }
    }

    private void onAudioSegmentReady(UIAudioRecording recording) {
        // Each finished segment is added to the event's recordings, announced as a state event,
        // and saved at once. An upload is then scheduled if the server is available.
        Logger.log("MainWindow", "Audio segment ready: " + recording.toReadable());
        eventState.audioRecordings.add(recording);
        AppEvent.newAudioRecording(eventState, recording);
        eventState.save();
        scheduleUploadIfAvailable();
    }
}
