/*
 * Walks the user through a four-step modal wizard that recovers deleted items in an event: it
 * scans for them, lets the user pick some, confirms, then applies the recovery and syncs. The
 * constructor builds a fixed frame: a header with the step title and progress bar, a swappable
 * content pane, and Back/Next/Cancel buttons. showStep is the single switch that swaps the content
 * and re-runs each step's builder every time that step is entered. Shared fields carry data
 * forward: the scan fills deletedItems and selectableItems, confirmation turns the chosen items
 * into recoveryEvents, and completion adds those events to eventState. After that, completion
 * chains asynchronous stages: driver fetch, upload, then download, each ending in a result screen.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.fs.DeletedItemScanner;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.MissingDriverDetector;
import com.dormerix.timer.state.MissingDriverFetchRequest;
import com.dormerix.timer.ui.AlertHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Multi-step wizard for recovering deleted data with organized interface.
 */
public class RecoveryWizardWindow {
    
    /**
     * Shared with the scanner, the missing-driver detector, the fetch request, the upload and the
     * download window, so all of them read and change the same event data.
     */
    private final EventState eventState;
    /**
     * Created and made modal by StageProvider; every Close and Cancel button closes this stage.
     */
    private final Stage stage;
    
    // Wizard state
    private int currentStep = 0;
    /**
     * The length of this array (4) sets the navigation bounds in nextStep and previousStep and the
     * denominator of the progress fraction in showStep.
     */
    private final String[] stepTitles = {
        "Scanning for Deleted Items",
        "Select Items to Recover", 
        "Confirm Recovery",
        "Recovery Complete"
    };
    
    // Main UI components
    private final VBox mainContainer;
    private final Label stepLabel;
    /**
     * Each step builder clears this pane's children and installs its own layout, so only one
     * step's view is ever attached.
     */
    private final StackPane mainContent;
    /**
     * Back and Next only call previousStep and nextStep, and the completion step hides both of
     * them; Cancel stays visible on every step.
     */
    private final Button backButton;
    private final Button nextButton;
    private final Button cancelButton;
    /**
     * Shows how far through the wizard the user is, as (step + 1) / 4, not the progress of any
     * scan or transfer.
     */
    private final ProgressBar progressBar;
    
    // Step 1: Scanning
    private List<DeletedItemScanner.DeletedItem> deletedItems;
    
    // Step 2: Selection
    private final ObservableList<SelectableDeletedItem> selectableItems = FXCollections.observableArrayList();
    
    // Step 3: Confirmation (no additional data needed)
    
    // Step 4: Recovery results
    private final List<AppEvent> recoveryEvents = new ArrayList<>();
    
    /**
     * Builds the fixed window frame, then calls showStep(0), so the background scan starts as soon
     * as the wizard is constructed, before show() is called.
     */
    public RecoveryWizardWindow(EventState eventState) {
        this.eventState = eventState;
        this.stage = StageProvider.createStage();
        
        stage.setTitle("Data Recovery Wizard");
        stage.setWidth(800);
        stage.setHeight(600);
        stage.setResizable(false);
        
        // Create UI components
        this.stepLabel = new Label(stepTitles[0]);
        this.stepLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
        
        // Starts at 0.25 to match the first step; showStep(0) sets the same value, (0 + 1) / 4.
        this.progressBar = new ProgressBar(0.25);
        this.progressBar.setPrefWidth(300);
        
        HBox headerBox = new HBox(20);
        headerBox.setAlignment(Pos.CENTER);
        headerBox.setPadding(new Insets(10));
        headerBox.getChildren().addAll(stepLabel, progressBar);
        
        this.mainContent = new StackPane();
        this.mainContent.setPrefSize(760, 450);
        
        // Navigation buttons
        this.backButton = new Button("< Back");
        this.backButton.setOnAction(e -> previousStep());
        // Starts disabled because step 0 has no previous step; showStep keeps this in sync
        // afterwards.
        this.backButton.setDisable(true);
        
        this.nextButton = new Button("Next >");
        this.nextButton.setOnAction(e -> nextStep());
        
        this.cancelButton = new Button("Cancel");
        // Closes the stage directly, without stopping a running scan thread or any pending fetch,
        // upload or download.
        this.cancelButton.setOnAction(e -> stage.close());
        
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(10));
        buttonBox.getChildren().addAll(backButton, nextButton, cancelButton);
        
        // Main layout
        this.mainContainer = new VBox();
        this.mainContainer.getChildren().addAll(
            headerBox,
            new Separator(),
            mainContent,
            new Separator(),
            buttonBox
        );
        // Lets the content pane take the vertical space left after the header, separators and
        // button bar in the 600-pixel-high, non-resizable window.
        VBox.setVgrow(mainContent, Priority.ALWAYS);
        
        Scene scene = new Scene(mainContainer);
        stage.setScene(scene);
        
        // Modality is configured before the first step is shown and before show(), since a stage's
        // modality can only be set before it is first shown.
        StageProvider.configureAsModal(stage);
        
        // Start with scanning step
        showStep(0);
    }
    
    /**
     * Shows the stage; centering is queued with Platform.runLater so it runs after show() returns
     * and the stage has been displayed.
     */
    public void show() {
        stage.show();
        Platform.runLater(() -> {
            stage.centerOnScreen();
        });
    }
    
    /**
     * Advances one step but stops at the last index (3), so pressing Next on the completion step
     * does nothing.
     */
    private void nextStep() {
        if (currentStep < stepTitles.length - 1) {
            showStep(currentStep + 1);
        }
    }
    
    /**
     * Moves back one step but never below 0. Returning to step 0 re-enters showScanningStep and
     * starts a new scan, which rebuilds selectableItems and drops earlier selections.
     */
    private void previousStep() {
        if (currentStep > 0) {
            showStep(currentStep - 1);
        }
    }
    
    /**
     * Central step switch: records the step, updates the title, progress and Back state, then
     * rebuilds that step's content from scratch. The caller must pass 0 to 3, because
     * stepTitles[step] is indexed directly.
     */
    private void showStep(int step) {
        currentStep = step;
        stepLabel.setText(stepTitles[step]);
        // The 1.0 literal forces floating-point division. Step 2, for example, gives 3.0 / 4 =
        // 0.75; integer division would give 0.
        progressBar.setProgress((step + 1.0) / stepTitles.length);
        
        // Back is enabled on every step except the first, including completion, where it is later
        // hidden instead.
        backButton.setDisable(step == 0);
        
        // An index outside 0 to 3 would already fail at stepTitles[step], so no default branch is
        // reached.
        switch (step) {
            case 0:
                showScanningStep();
                break;
            case 1:
                showSelectionStep();
                break;
            case 2:
                showConfirmationStep();
                break;
            case 3:
                showCompletionStep();
                break;
        }
    }
    
    /**
     * Shows a spinner, then runs the scan, missing-driver detection and optional competitor fetch
     * on a background thread. The UI is touched only through Platform.runLater, and Next is
     * enabled only when the thread has filled selectableItems.
     */
    private void showScanningStep() {
        VBox scanningBox = new VBox(20);
        scanningBox.setAlignment(Pos.CENTER);
        scanningBox.setPadding(new Insets(50));
        
        Label progressLabel = new Label("Scanning event log for deleted items...");
        progressLabel.setStyle("-fx-font-size: 14px;");
        
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setPrefSize(50, 50);
        
        scanningBox.getChildren().addAll(progressLabel, indicator);
        
        // Replaces whatever the previous step left in the content pane.
        mainContent.getChildren().clear();
        mainContent.getChildren().add(scanningBox);
        
        // Keeps the user from reaching the selection step before deletedItems and selectableItems
        // are filled; the final runLater block re-enables it.
        nextButton.setDisable(true);
        
        // Perform scan in background
        Thread scanThread = new Thread(() -> {
            // Any exception from scanning, detection or fetching falls through to the catch below,
            // which reports it and closes the wizard.
            try {
                Platform.runLater(() -> progressLabel.setText("Scanning event log for deleted items..."));
                
                // Step 1: Scan for deleted items
                DeletedItemScanner scanner = new DeletedItemScanner(eventState);
                // Assigned on the background thread and read later inside runLater blocks and by
                // the selection and confirmation steps.
                deletedItems = scanner.scanForDeletedItems();
                
                Platform.runLater(() -> progressLabel.setText("Checking for missing competitors..."));
                
                // Step 2: Detect missing drivers in deleted items
                MissingDriverDetector detector = new MissingDriverDetector(eventState);
                // Looks for competitor IDs referenced by the deleted items; a non-empty set
                // triggers a remote fetch before the items are offered for selection.
                Set<ID> missingDriverIds = detector.detectMissingDriversFromDeletedItems(deletedItems);
                
                // The size of the set goes into the status text, e.g. three missing IDs show
                // "Fetching 3 missing competitors...".
                if (!missingDriverIds.isEmpty()) {
                    Platform.runLater(() -> {
                        progressLabel.setText(String.format("Fetching %d missing competitors...", missingDriverIds.size()));
                        indicator.setProgress(-1); // Indeterminate progress
                    });
                    
                    // Step 3: Fetch missing competitors, waiting at most 30 seconds
                    final Object fetchComplete = new Object();
                    // Declared as a one-element array so the anonymous callback can write to it,
                    // since captured local variables must be effectively final.
                    final boolean[] fetchSuccess = {true};
                    
                    // Starts an asynchronous fetch; the scan thread then blocks on fetchComplete
                    // until onComplete or onFailed notifies it or the timeout expires.
                    MissingDriverFetchRequest.fetchMissingDriversAsync(eventState, missingDriverIds, 
                        new MissingDriverFetchRequest.MissingDriverFetchCallback() {
                            @Override
                            public void onProgress(String status, int completed, int total) {
                                // Sets the indicator to completed / total, e.g. 2 of 5 gives 0.4.
                                progressLabel.setText(status);
                                indicator.setProgress((double) completed / total);
                            }
                            
                            @Override
                            public void onComplete(List<UICompetitor> newCompetitors, int totalAdded, int failed) {
                                progressLabel.setText(String.format("Fetched %d competitors (failed: %d)", totalAdded, failed));
                                // notify must be called while holding fetchComplete's monitor, or
                                // it throws IllegalMonitorStateException; it wakes the scan thread
                                // waiting below.
                                synchronized (fetchComplete) {
                                    fetchComplete.notify();
                                }
                            }
                            
                            @Override
                            public void onFailed(String error) {
                                progressLabel.setText("Failed to fetch competitors: " + error);
                                fetchSuccess[0] = false;
                                synchronized (fetchComplete) {
                                    fetchComplete.notify();
                                }
                            }
                        });
                    
                    // Wait for fetch to complete (with 30-second timeout)
                    synchronized (fetchComplete) {
                        try {
                            // Waits up to 30,000 ms; the thread continues to build the selection
                            // list whether it was notified or the time ran out.
                            fetchComplete.wait(30000); // 30 second timeout
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so the interruption is not silently
                            // swallowed; the scan still goes on to populate the list.
                            Thread.currentThread().interrupt();
                        }
                    }
                    
                } else {
                    Platform.runLater(() -> {
                        progressLabel.setText("All competitors found locally - no fetching needed");
                        indicator.setProgress(1.0);
                    });
                }
                
                // Builds selectableItems on the FX thread because that list later backs table
                // views; every wrapper starts unselected.
                Platform.runLater(() -> {
                    // Convert to selectable items
                    selectableItems.clear();
                    // One wrapper per scanned item, in scan order; clearing the list first means a
                    // rescan after going Back does not duplicate entries.
                    for (DeletedItemScanner.DeletedItem item : deletedItems) {
                        selectableItems.add(new SelectableDeletedItem(item));
                    }
                    
                    // Enable next button
                    nextButton.setDisable(false);
                });
                
            } catch (Exception e) {
                // Errors are shown on the FX thread and the wizard closes, so the user never
                // reaches selection with a partial list.
                Platform.runLater(() -> {
                    AlertHelper.showError("Scan Error", "Failed to scan for deleted items", e.getMessage());
                    stage.close();
                });
            }
        });
        
        // A daemon thread does not keep the JVM running if the application exits while the scan or
        // the 30-second wait is still in progress.
        scanThread.setDaemon(true);
        scanThread.start();
    }
    
    /**
     * Builds a table over a filtered view of selectableItems, showing one item type at a time.
     * Checkbox state lives in each wrapper's selected property, so choices made under one type
     * persist when the filter changes and all of them count at confirmation.
     */
    private void showSelectionStep() {
        VBox selectionBox = new VBox(10);
        selectionBox.setPadding(new Insets(10));
        
        // Create filtered items list
        ObservableList<SelectableDeletedItem> filteredItems = FXCollections.observableArrayList();
        
        // Add type filter
        Label filterLabel = new Label("Item Type:");
        filterLabel.setStyle("-fx-font-weight: bold;");
        ComboBox<String> typeFilter = new ComboBox<>();
        // These five strings are compared exactly with each item's getItemType(); an item whose
        // type is none of them never appears in the table and so can't be selected here.
        typeFilter.getItems().addAll("Entry", "Run Result", "Penalty", "Segment", "Class");
        typeFilter.setValue("Entry");
        typeFilter.setPrefWidth(150);
        
        // Filter items when type changes
        typeFilter.setOnAction(e -> {
            // Rebuilds filteredItems from all of selectableItems each time, keeping only items
            // whose type matches the chosen one.
            String selectedType = typeFilter.getValue();
            System.out.println("Filtering by type: " + selectedType);
            // Clearing first stops items from the previous type from staying in the view.
            filteredItems.clear();
            
            for (SelectableDeletedItem item : selectableItems) {
                System.out.println("Item type: '" + item.getItemType() + "' vs selected: '" + selectedType + "'");
                // Exact, case-sensitive match; "entry" would not match "Entry".
                if (item.getItemType().equals(selectedType)) {
                    filteredItems.add(item);
                }
            }
            System.out.println("Filtered items count: " + filteredItems.size());
        });
        
        HBox filterBox = new HBox(10);
        filterBox.setAlignment(Pos.CENTER_LEFT);
        filterBox.getChildren().addAll(filterLabel, typeFilter);
        
        // Add summary info with dynamic count
        Label summaryLabel = new Label();
        summaryLabel.setStyle("-fx-font-size: 14px;");
        
        TableView<SelectableDeletedItem> table = new TableView<>();
        // The table shows the filtered list, so Select All and Select None below also affect only
        // the items of the current type.
        table.setItems(filteredItems);
        
        // Selection checkbox column
        TableColumn<SelectableDeletedItem, Boolean> selectCol = new TableColumn<>("Recover");
        // Binds each checkbox to the wrapper's BooleanProperty, so a click writes straight back
        // into the object in selectableItems.
        selectCol.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        // Checkbox edits only take effect because both this column and the table are editable.
        selectCol.setEditable(true);
        selectCol.setPrefWidth(80);
        
        TableColumn<SelectableDeletedItem, String> typeCol = new TableColumn<>("Type");
        // PropertyValueFactory finds the public getters of SelectableDeletedItem by name through
        // reflection, e.g. "itemType" resolves to getItemType().
        typeCol.setCellValueFactory(new PropertyValueFactory<>("itemType"));
        typeCol.setPrefWidth(100);
        
        TableColumn<SelectableDeletedItem, String> descCol = new TableColumn<>("Description");
        descCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        descCol.setPrefWidth(300);
        
        TableColumn<SelectableDeletedItem, String> relatedCol = new TableColumn<>("Will Also Recover");
        relatedCol.setCellValueFactory(new PropertyValueFactory<>("relatedItems"));
        relatedCol.setPrefWidth(150);
        
        TableColumn<SelectableDeletedItem, String> timeCol = new TableColumn<>("Created At");
        timeCol.setCellValueFactory(new PropertyValueFactory<>("createdAt"));
        timeCol.setPrefWidth(130);
        
        table.getColumns().addAll(selectCol, typeCol, descCol, relatedCol, timeCol);
        table.setEditable(true);
        
        // Add buttons for selection
        Button selectAllBtn = new Button("Select All");
        // Changes only the items visible under the current type filter; items of other types keep
        // their selections.
        selectAllBtn.setOnAction(e -> {
            for (SelectableDeletedItem item : filteredItems) {
                item.setSelected(true);
            }
        });
        
        Button selectNoneBtn = new Button("Select None");
        selectNoneBtn.setOnAction(e -> {
            for (SelectableDeletedItem item : filteredItems) {
                item.setSelected(false);
            }
        });
        
        HBox buttonBox = new HBox(10);
        buttonBox.getChildren().addAll(selectAllBtn, selectNoneBtn);
        
        // Function to update summary text
        Runnable updateSummary = () -> {
            summaryLabel.setText(String.format("Found %d deleted %s items. Select which items you want to recover:", 
                filteredItems.size(), typeFilter.getValue()));
        };
        
        // Update summary when filtered items change
        filteredItems.addListener((javafx.collections.ListChangeListener<SelectableDeletedItem>) change -> updateSummary.run());
        
        // Trigger initial filter
        typeFilter.fireEvent(new javafx.event.ActionEvent());
        // The fired ActionEvent runs the filter handler for the default "Entry" type, and this
        // explicit call also sets the text when filtering produced no list change, such as when no
        // items are found.
        updateSummary.run();
        
        selectionBox.getChildren().addAll(filterBox, summaryLabel, buttonBox, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        
        mainContent.getChildren().clear();
        mainContent.getChildren().add(selectionBox);
        
        // Based on all scanned items, not the filtered view, so Next is enabled even when the
        // current type shows zero rows.
        nextButton.setDisable(deletedItems.isEmpty());
        // Restores the label, because the confirmation step renames the button to "Recover Items"
        // and Back can return here.
        nextButton.setText("Next >");
    }
    
    /**
     * Collects selected items from every type, lists them with their related-item summaries, and
     * prepares but does not apply the recovery events. Applying them happens only when Next moves
     * to the completion step.
     */
    private void showConfirmationStep() {
        // Get selected items
        List<SelectableDeletedItem> selectedItems = selectableItems.stream()
            .filter(SelectableDeletedItem::isSelected)
            .collect(Collectors.toList());
        
        VBox confirmBox = new VBox(10);
        confirmBox.setPadding(new Insets(10));
        
        // The count is of selected wrappers; related items listed under them are not counted.
        Label confirmLabel = new Label(String.format("Ready to recover %d items. This will:", selectedItems.size()));
        confirmLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        
        VBox warningBox = new VBox(5);
        warningBox.setStyle("-fx-background-color: #fff3cd; -fx-border-color: #856404; -fx-border-radius: 5; -fx-padding: 10;");
        
        Label warningTitle = new Label("⚠ Warning:");
        warningTitle.setStyle("-fx-font-weight: bold; -fx-text-fill: #856404;");
        Label warningText = new Label(
            "• Re-add the selected items to your event\n" +
            "• Create new log entries for the recovery actions\n" +
            "• This action cannot be undone easily"
        );
        
        warningBox.getChildren().addAll(warningTitle, warningText);
        
        ListView<String> itemList = new ListView<>();
        ObservableList<String> itemDescriptions = FXCollections.observableArrayList();
        // Adds one line per selected item, plus an indented line for its related-items summary
        // when that summary is not empty.
        for (SelectableDeletedItem item : selectedItems) {
            itemDescriptions.add(String.format("[%s] %s", item.getItemType(), item.getDescription()));
            String related = item.getRelatedItems();
            if (!related.isEmpty()) {
                itemDescriptions.add("    " + related); // Indent related items
            }
        }
        itemList.setItems(itemDescriptions);
        
        confirmBox.getChildren().addAll(
            confirmLabel,
            warningBox,
            new Label("Items to recover:"),
            itemList
        );
        VBox.setVgrow(itemList, Priority.ALWAYS);
        
        mainContent.getChildren().clear();
        mainContent.getChildren().add(confirmBox);
        
        // Update next button
        nextButton.setText("Recover Items");
        // With nothing selected the recovery can't be started, but Back stays available to change
        // the selection.
        nextButton.setDisable(selectedItems.isEmpty());
        
        // Prepare the real recovery events but don't execute them yet
        recoveryEvents.clear();
        // recoveryEvents is cleared first, so moving back and forth between selection and
        // confirmation rebuilds the list instead of appending duplicates.
        DeletedItemScanner scanner = new DeletedItemScanner(eventState);
        for (SelectableDeletedItem item : selectedItems) {
            // Each selected item can produce several events, and all of them are added in
            // selection order.
            List<AppEvent> events = scanner.createRecoveryEvents(item.getDeletedItem());
            recoveryEvents.addAll(events);
        }
    }
    
    /**
     * Applies the prepared recovery events to eventState, then fetches any drivers the recovered
     * events reference, then uploads and downloads. Each stage replaces completionBox's children,
     * and the stages chain through callbacks rather than returning values.
     */
    private void showCompletionStep() {
        // Show completion and start automatic upload/download process
        VBox completionBox = new VBox(20);
        completionBox.setAlignment(Pos.CENTER);
        completionBox.setPadding(new Insets(50));
        
        // Disable navigation during processing
        nextButton.setDisable(true);
        
        try {
            // A one-element array so the anonymous fetch callbacks below can read the final count;
            // after the loop it equals recoveryEvents.size(), a count of events, not of selected
            // items.
            int[] recoveredCount = {0};
            List<AppEvent> allEventsToAdd = new ArrayList<>();
            
            // Add each recovery event to the event state
            for (AppEvent event : recoveryEvents) {
                // Events are added one at a time; if one throws, those already added stay in
                // eventState and the catch shows the failure screen.
                eventState.addDataEvent(event);
                allEventsToAdd.add(event);
                recoveredCount[0]++;
            }
            
            Label successLabel = new Label("✓ Recovery Complete");
            successLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: green;");
            
            Label summaryLabel = new Label(String.format("Successfully recovered %d items.", recoveredCount[0]));
            summaryLabel.setStyle("-fx-font-size: 14px;");
            
            // Analyze recovered events for missing drivers and fetch them automatically
            MissingDriverDetector driverDetector = new MissingDriverDetector(eventState);
            // Only the events just recovered are analysed, so drivers missing for other reasons do
            // not trigger a fetch here.
            MissingDriverDetector.MissingDriverInfo missingDrivers = driverDetector.analyzeRecoveredEvents(allEventsToAdd);
            
            // With no missing drivers the flow goes straight to upload with both driver counts 0;
            // otherwise upload waits for the fetch callback.
            if (missingDrivers.hasMissingDrivers()) {
                Label missingDriverLabel = new Label("Fetching missing drivers...");
                missingDriverLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #0066cc;");
                
                ProgressBar driverProgressBar = new ProgressBar();
                driverProgressBar.setPrefWidth(300);
                
                // The total is the number of missing drivers found in the recovered events, and
                // onFailed reuses it as the failure count.
                Label driverStatusLabel = new Label("Preparing to fetch " + missingDrivers.getTotalMissingCount() + " drivers");
                driverStatusLabel.setStyle("-fx-font-size: 12px;");
                
                completionBox.getChildren().addAll(
                    successLabel,
                    summaryLabel,
                    missingDriverLabel,
                    driverProgressBar,
                    driverStatusLabel
                );
                
                // Start fetching missing drivers automatically
                MissingDriverFetchRequest.fetchMissingDriversAsync(eventState, 
                    missingDrivers.getMissingDriverIds(),
                    new MissingDriverFetchRequest.MissingDriverFetchCallback() {
                        @Override
                        public void onProgress(String message, int completed, int total) {
                            driverStatusLabel.setText(message);
                            // Progress is completed / total, e.g. 3 of 4 gives 0.75.
                            driverProgressBar.setProgress((double) completed / total);
                        }
                        
                        @Override
                        public void onComplete(List<UICompetitor> competitors, int totalFetched, int failedCount) {
                            // After fetching drivers, show final completion and start upload/download
                            showFinalCompletionUI(completionBox, recoveredCount[0], totalFetched, failedCount);
                        }
                        
                        // A failed fetch still leads to upload, reporting 0 fetched and every
                        // missing driver as failed.
                        @Override
                        public void onFailed(String error) {
                            // Continue to upload/download even if driver fetch fails
                            showFinalCompletionUI(completionBox, recoveredCount[0], 0, missingDrivers.getTotalMissingCount());
                        }
                    });
            } else {
                // No missing drivers, go directly to final completion
                showFinalCompletionUI(completionBox, recoveredCount[0], 0, 0);
            }
            
        } catch (Exception e) {
            // Shown in place of the success layout; a Close button is offered because navigation
            // is hidden below.
            Label errorLabel = new Label("✗ Recovery Failed");
            errorLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: red;");
            
            Label errorMessage = new Label("Error: " + e.getMessage());
            errorMessage.setStyle("-fx-font-size: 14px;");
            
            Button closeButton = new Button("Close");
            closeButton.setOnAction(e2 -> stage.close());
            closeButton.setPrefSize(100, 30);
            
            completionBox.getChildren().addAll(errorLabel, errorMessage, closeButton);
        }
        
        // The box is attached after it is filled, and the fetch callbacks later modify this same
        // box.
        mainContent.getChildren().clear();
        mainContent.getChildren().add(completionBox);
        
        // Hide navigation buttons during processing
        nextButton.setVisible(false);
        // Both navigation buttons are hidden here, whichever branch ran, so from now on only
        // Cancel or a Close button ends the wizard.
        backButton.setVisible(false);
    }
    
    /**
     * Builds the success and summary labels, passes them to the upload stage, then adjusts the box
     * layout; the labels are reused by the upload, download and upload-error screens.
     */
    private void showFinalCompletionUI(VBox completionBox, int recoveredCount, int driversFetched, int driversFailed) {
        // Update the UI to show final completion results
        completionBox.getChildren().clear();
        
        Label successLabel = new Label("✓ Recovery Complete");
        successLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: green;");
        
        StringBuilder summaryText = new StringBuilder();
        // For example, 5 recovered, 2 fetched and 0 failed gives "Successfully recovered 5 items."
        // and "Fetched 2 missing drivers.", with the failure line left out.
        summaryText.append(String.format("Successfully recovered %d items.", recoveredCount));
        // Zero counts add no line, so a recovery with no driver activity shows only the first
        // sentence.
        if (driversFetched > 0) {
            summaryText.append(String.format("\nFetched %d missing drivers.", driversFetched));
        }
        if (driversFailed > 0) {
            summaryText.append(String.format("\nFailed to fetch %d drivers.", driversFailed));
        }
        
        Label summaryLabel = new Label(summaryText.toString());
        summaryLabel.setStyle("-fx-font-size: 14px;");
        
        // Start the upload/download process automatically
        startAutomaticSyncProcess(completionBox, successLabel, summaryLabel, recoveredCount, driversFetched, driversFailed);
        
        // Padding 30 and spacing 20 replace the 50-pixel padding set when the box was created.
        completionBox.setAlignment(Pos.CENTER);
        completionBox.setPadding(new Insets(30));
        completionBox.setSpacing(20);
    }
    
    /**
     * Registers a one-shot observer on the shared AppStateUploadRequest.observers list, then
     * starts eventState.upload(). The observer's result chooses the download stage or the
     * upload-error screen, and Retry comes back here with a new observer.
     */
    private void startAutomaticSyncProcess(VBox completionBox, Label successLabel, Label summaryLabel, 
                                         int recoveredCount, int driversFetched, int driversFailed) {
        // Add upload status
        Label uploadStatusLabel = new Label("Uploading recovered items to server...");
        uploadStatusLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #0066cc;");
        
        ProgressBar uploadProgressBar = new ProgressBar();
        uploadProgressBar.setPrefWidth(300);
        uploadProgressBar.setProgress(-1); // Indeterminate progress
        
        completionBox.getChildren().clear();
        completionBox.getChildren().addAll(successLabel, summaryLabel, uploadStatusLabel, uploadProgressBar);
        
        // Create upload callback
        com.dormerix.timer.state.AppRequestCallback uploadCallback = new com.dormerix.timer.state.AppRequestCallback() {
            @Override
            public void success() {
                // The callback removes itself from the shared observer list before moving on, so
                // later uploads elsewhere don't restart this wizard's download; `this` here is the
                // callback, because lambdas don't rebind it.
                Platform.runLater(() -> {
                    // Remove self from observers
                    com.dormerix.timer.state.AppStateUploadRequest.observers.remove(this);
                    
                    // Start download automatically
                    startAutomaticDownload(completionBox, successLabel, summaryLabel, recoveredCount, driversFetched, driversFailed);
                });
            }
            
            @Override
            public void failed() {
                // Also removes itself, so a retry registers exactly one new observer rather than
                // stacking old ones.
                Platform.runLater(() -> {
                    // Remove self from observers
                    com.dormerix.timer.state.AppStateUploadRequest.observers.remove(this);
                    
                    // Show error and give option to retry or continue
                    showUploadError(completionBox, successLabel, summaryLabel, recoveredCount, driversFetched, driversFailed);
                });
            }
            
            @Override
            public void sendMessage(String message) {
                // Status messages from the upload replace the label text and are applied on the FX
                // thread.
                Platform.runLater(() -> {
                    uploadStatusLabel.setText(message);
                });
            }
        };
        
        // Add callback to state and start upload
        com.dormerix.timer.state.AppStateUploadRequest.observers.add(uploadCallback);
        // The observer is added before upload() starts, so a result reported right away is not
        // missed.
        eventState.upload();
    }
    
    /**
     * Replaces the upload view with a download spinner and starts a DownloadWindow; its boolean
     * result, handled on the FX thread, picks the final success screen or the download error
     * screen.
     */
    private void startAutomaticDownload(VBox completionBox, Label successLabel, Label summaryLabel, 
                                      int recoveredCount, int driversFetched, int driversFailed) {
        // Clear and show download progress
        completionBox.getChildren().clear();
        
        Label downloadLabel = new Label("Downloading latest data from server...");
        downloadLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #0066cc;");
        
        ProgressBar downloadProgressBar = new ProgressBar();
        downloadProgressBar.setPrefWidth(300);
        downloadProgressBar.setProgress(-1); // Indeterminate progress
        
        completionBox.getChildren().addAll(successLabel, summaryLabel, downloadLabel, downloadProgressBar);
        
        // Start download process
        DownloadWindow downloadWindow = new DownloadWindow(eventState, true);
        // The callback receives true or false; both outcomes end on a screen with a Close button.
        downloadWindow.download(success -> {
            Platform.runLater(() -> {
                // Reaching this point means the upload already succeeded, which is why the
                // download error text says the items were uploaded.
                if (success) {
                    showFinalSuccess(completionBox, recoveredCount, driversFetched, driversFailed);
                } else {
                    showDownloadError(completionBox, recoveredCount, driversFetched, driversFailed);
                }
            });
        }, false);
    }
    
    /**
     * The last screen of the successful path repeats the recovery and driver counts with the same
     * rules as showFinalCompletionUI, followed by a synchronization note.
     */
    private void showFinalSuccess(VBox completionBox, int recoveredCount, int driversFetched, int driversFailed) {
        completionBox.getChildren().clear();
        
        Label finalSuccessLabel = new Label("✓ Recovery and Synchronization Complete");
        finalSuccessLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: green;");
        
        StringBuilder finalSummary = new StringBuilder();
        finalSummary.append(String.format("Successfully recovered %d items.", recoveredCount));
        if (driversFetched > 0) {
            finalSummary.append(String.format("\nFetched %d missing drivers.", driversFetched));
        }
        if (driversFailed > 0) {
            finalSummary.append(String.format("\nFailed to fetch %d drivers.", driversFailed));
        }
        // The blank line separates the sync statement from the counts above it.
        finalSummary.append("\n\nAll changes have been uploaded and latest data has been synchronized.");
        
        Label finalSummaryLabel = new Label(finalSummary.toString());
        finalSummaryLabel.setStyle("-fx-font-size: 14px;");
        finalSummaryLabel.setWrapText(true);
        
        Button closeBtn = new Button("Close");
        closeBtn.setOnAction(e -> stage.close());
        closeBtn.setPrefSize(100, 35);
        
        completionBox.getChildren().addAll(finalSuccessLabel, finalSummaryLabel, closeBtn);
    }
    
    /**
     * Keeps the earlier success and summary labels above the error, because the local recovery is
     * already applied; only the upload is retried.
     */
    private void showUploadError(VBox completionBox, Label successLabel, Label summaryLabel,
                               int recoveredCount, int driversFetched, int driversFailed) {
        completionBox.getChildren().clear();
        
        Label errorLabel = new Label("⚠ Upload Failed");
        errorLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #d63384;");
        
        Label errorMessage = new Label("Failed to upload recovered items to server. " +
            "Your items are recovered locally but not synchronized. Please try uploading manually later.");
        errorMessage.setWrapText(true);
        errorMessage.setStyle("-fx-font-size: 14px;");
        
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER);
        
        Button retryButton = new Button("Retry Upload");
        // Retry reuses the same labels and counts and re-registers a fresh upload observer through
        // startAutomaticSyncProcess.
        retryButton.setOnAction(e -> startAutomaticSyncProcess(completionBox, successLabel, summaryLabel, 
            recoveredCount, driversFetched, driversFailed));
        retryButton.setPrefSize(120, 35);
        
        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> stage.close());
        closeButton.setPrefSize(100, 35);
        
        buttonBox.getChildren().addAll(retryButton, closeButton);
        
        // The labels are re-added after clear(), so the same Label instances move back into the
        // box.
        completionBox.getChildren().addAll(successLabel, summaryLabel, errorLabel, errorMessage, buttonBox);
    }
    
    /**
     * Unlike the upload error screen, this one leaves out the earlier success labels and offers
     * only Close, with no retry.
     */
    private void showDownloadError(VBox completionBox, int recoveredCount, int driversFetched, int driversFailed) {
        completionBox.getChildren().clear();
        
        Label errorLabel = new Label("⚠ Download Failed");
        errorLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #fd7e14;");
        
        Label errorMessage = new Label("Your recovered items have been uploaded successfully, " +
            "but failed to download the latest data. You may want to manually download later to ensure you have the most current information.");
        errorMessage.setWrapText(true);
        errorMessage.setStyle("-fx-font-size: 14px;");
        
        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> stage.close());
        closeButton.setPrefSize(100, 35);
        
        // Close is the only way forward, since Back and Next are hidden.
        completionBox.getChildren().addAll(errorLabel, errorMessage, closeButton);
    }
    
    /**
     * Wrapper class for selectable deleted items in the table view.
     */
    public static class SelectableDeletedItem {
        /**
         * The scanned item being wrapped; the confirmation step passes it to createRecoveryEvents.
         */
        private final DeletedItemScanner.DeletedItem deletedItem;
        /**
         * Starts false, so nothing is recovered unless the user ticks it or uses Select All.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(false);
        
        public SelectableDeletedItem(DeletedItemScanner.DeletedItem deletedItem) {
            this.deletedItem = deletedItem;
        }
        
        public DeletedItemScanner.DeletedItem getDeletedItem() { return deletedItem; }
        
        /**
         * Returns the live property rather than a copy, so the checkbox cell and setSelected both
         * change the same state.
         */
        public BooleanProperty selectedProperty() { return selected; }
        
        public boolean isSelected() { return selected.get(); }
        
        public void setSelected(boolean selected) { this.selected.set(selected); }
        
        /**
         * These getters delegate to the scanned item and are found by PropertyValueFactory by
         * name, so renaming one blanks its table column without any compile error.
         */
        public String getItemType() { return deletedItem.getItemType(); }
        
        public String getDescription() { return deletedItem.getDescription(); }
        
        public String getCreatedAt() { return deletedItem.getFormattedCreatedTime(); }
        
        public String getRelatedItems() { return deletedItem.getRelatedItemsSummary(); }
    }
}
