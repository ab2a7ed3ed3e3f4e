package com.dormerix.timer.windows;

import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.PaymentOptionsProvider;

import java.awt.Robot;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Test automation engine for the Lane timing application. Executes automated
 * test sequences for entry registration, vehicle queueing, and timing
 * operations using keyboard automation and UI interaction.
 *
 * <p>
 * Provides functionality for testing various aspects of the timing system
 * including entry creation dialogs, vehicle queueing workflows, timing
 * start/stop operations, and run result generation. Uses {@link Robot} for
 * simulating user input and {@link PauseTransition} for timing delays.</p>
 */
public class TestRunner {

    /**
     * Reference to the main application window for UI interaction and tab
     * navigation.
     */
    private final MainWindow mainWindow;

    /**
     * Current event state containing entries, run results, and configuration
     * data.
     */
    private final EventState eventState;

    /**
     * Label component displaying test execution status and progress messages.
     */
    private final Label progressLabel;

    /**
     * Callback executed when all test sequences have completed successfully.
     */
    private final Runnable onComplete;

    /**
     * List of open AddEntryWindow instances.
     */
    private final List<AddEntryWindow> openWindows = new ArrayList<>();

    /**
     * Counter for generating unique test entry identifiers.
     */
    private int testEntryCounter = 1;

    /**
     * Tracks EventEntry objects created during test execution for future
     * cleanup operations.
     */
    private final List<UIEventEntry> createdEntries = new ArrayList<>();

    /**
     * Tracks RunResult objects created during test execution for future cleanup
     * operations.
     */
    private final List<UIRunResult> createdRunResults = new ArrayList<>();

    /**
     * Record counts at the start of testing to identify test-generated records
     * later.
     */
    private int initialEntryCount;
    private int initialRunResultCount;

    /**
     * Sequential counter for entry numbers used during testing. Starts at 1 and
     * increments after each entry form is filled.
     */
    private int nextEntryNumber = 1;

    /**
     * Flag indicating whether test execution has been aborted after a test
     * failure.
     */
    private volatile boolean testAborted = false;

    /**
     * Constructs a new TestRunner with the specified application components.
     *
     * @param mainWindow main application window for UI control
     * @param eventState current event state for data management
     * @param progressLabel label for displaying test progress
     * @param onComplete callback to execute when all tests complete
     */
    public TestRunner(MainWindow mainWindow, EventState eventState, Label progressLabel, Runnable onComplete) {
        // The counts are snapshotted once. trackRunResults treats everything past
        // initialRunResultCount as created by this runner, so create the runner just before
        // testing starts.
        this.mainWindow = mainWindow;
        this.eventState = eventState;

        // Record initial counts to identify test-generated records later
        this.initialEntryCount = eventState.entries.size();
        this.initialRunResultCount = eventState.runResults.size();

        this.progressLabel = progressLabel;
        this.onComplete = onComplete;
    }

    /**
     * Executes automated test sequences based on the specified parameters.
     * Supports various combinations of entry creation, vehicle queueing, and
     * timing operations.
     *
     * @param doAddEntries whether to create test entries
     * @param doQueueTimes whether to queue vehicles for timing
     * @param doManualStartStops whether to perform start/stop operations
     * @param numEntries number of entries to create during testing
     * @param numTimes number of vehicles to queue
     * @param numStartStops number of start/stop operations to perform
     * @param carsOnCourse maximum number of cars on course simultaneously
     * @param ignoreFrequency frequency of ignored signals (every Nth run)
     */
    public void runTests(boolean doAddEntries, boolean doQueueTimes, boolean doManualStartStops,
            int numEntries, int numTimes, int numStartStops, int carsOnCourse, int ignoreFrequency) {
        // Everything runs on the JavaFX thread so that the PauseTransition timers used by delay()
        // and the UI reads below see consistent state. Only the seven flag combinations listed are
        // handled; with all three flags false no test runs and testComplete is never called.
        Platform.runLater(() -> {
            try {
                // Combinations that include adding entries always add them first, so later
                // queueing can pick from the entries just created.
                if (doAddEntries && !doQueueTimes && !doManualStartStops) {
                    runAddEntriesTest(numEntries, this::testComplete);
                } else if (!doAddEntries && doQueueTimes && !doManualStartStops) {
                    runQueueTimesTest(numTimes, this::testComplete);
                } else if (!doAddEntries && !doQueueTimes && doManualStartStops) {
                    runManualStartStopsTest(numStartStops, carsOnCourse, ignoreFrequency, this::testComplete);
                } else if (doAddEntries && doQueueTimes && !doManualStartStops) {
                    runAddEntriesTest(numEntries, () -> runQueueTimesTest(numTimes, this::testComplete));
                } else if (doAddEntries && !doQueueTimes && doManualStartStops) {
                    runAddEntriesTest(numEntries, () -> runManualStartStopsTest(numStartStops, carsOnCourse, ignoreFrequency, this::testComplete));
                } else if (!doAddEntries && doQueueTimes && doManualStartStops) {
                    // When both queueing and start/stops are requested, they are interleaved
                    // rather than run back to back, so timing always has queued cars to work on.
                    runInterleavedQueueAndTimingTest(numTimes, numStartStops, carsOnCourse, ignoreFrequency, this::testComplete);
                } else if (doAddEntries && doQueueTimes && doManualStartStops) {
                    runAddEntriesTest(numEntries, () -> runInterleavedQueueAndTimingTest(numTimes, numStartStops, carsOnCourse, ignoreFrequency, this::testComplete));
                }
            } catch (Exception e) {
                // A synchronous failure here aborts the whole run. testComplete still fires so the
                // caller's onComplete callback is not left waiting.
                showTestFailed("Test execution error", e.getMessage());
                testComplete();
            }
        });
    }

    /**
     * Executes entry creation test by programmatically filling and submitting
     * the Add Entry form.
     *
     * @param numEntries number of entries to create
     * @param onComplete callback to execute when entry creation completes
     */
    private void runAddEntriesTest(int numEntries, Runnable onComplete) {
        updateProgress("Running Add Entries test...");
        AtomicInteger count = new AtomicInteger(0);

        // A lambda cannot refer to itself, so a one-element array holds the step. This lets each
        // step schedule the next one through delay(). Because every re-entry comes from a timer
        // callback rather than a direct call, the stack does not grow with numEntries.
        Runnable[] steps = new Runnable[1];
        // Each pass adds one entry. It switches tab, clicks Add Entry, fills and saves the form,
        // verifies the result, then schedules itself again. Any failure calls onComplete instead
        // of continuing.
        steps[0] = () -> {
            // testAborted is set by showTestFailed. Checking it at the top of every pass stops the
            // chain after the first failure.
            if (testAborted) {
                updateProgress("Test aborted");
                onComplete.run();
                return;
            }
            // With numEntries of zero or less, this branch is taken on the first pass and no entry
            // is added.
            if (count.get() >= numEntries) {
                updateProgress("Add Entries test completed: " + numEntries + " entries added");
                delay(500, onComplete);
                return;
            }

            // entryNum is 1-based: it is 1 for the first entry and numEntries for the last. It is
            // used to build the "Test Driver N" name that verification and queueing search for
            // later.
            int entryNum = count.incrementAndGet();
            updateProgress("Adding entry " + entryNum + " of " + numEntries + "...");

            try {
                // Switch to Entries tab
                mainWindow.switchToEntriesTable();

                // The 300 ms pause gives the tab switch time to lay out before the button is
                // looked up and fired.
                delay(300, () -> {
                    try {
                        // Get the EntriesTable and click its Add Entry button
                        ImageTextButton addEntryButton = mainWindow.getEntriesTableForTesting().getAddEntryButton();

                        // fire() raises the button's action without the pointer moving. It is
                        // queued with runLater, so the window opens some time after this returns;
                        // the 500 ms wait below covers that.
                        Platform.runLater(() -> addEntryButton.fire());  // Click without moving mouse

                        // Wait for Add Entry window to open, then fill and save
                        delay(500, () -> {
                            try {
                                fillAndSaveAddEntryWindow(entryNum, () -> {
                                    // Verify the entry was added
                                    delay(500, () -> {
                                        try {
                                            // On success the next pass is scheduled after 300 ms.
                                            // On timeout the chain ends through onComplete.
                                            verifyEntryAdded(entryNum, () -> delay(300, steps[0]), () -> onComplete.run());
                                        } catch (Exception e) {
                                            showTestFailed("Entry verification failed", e.getMessage());
                                            onComplete.run();
                                        }
                                    });
                                });
                            } catch (Exception e) {
                                showTestFailed("Failed to fill Add Entry window", e.getMessage());
                                onComplete.run();
                            }
                        });
                    } catch (Exception e) {
                        showTestFailed("Failed to click Add Entry button", e.getMessage());
                        onComplete.run();
                    }
                });
            } catch (Exception e) {
                showTestFailed("Failed to switch to Entries table", e.getMessage());
                onComplete.run();
            }
        };

        steps[0].run();
    }

    /**
     * Fill the Add Entry window form and save the entry.
     *
     * @param entryNum The entry number for test data generation
     * @param onSaved Callback to execute after save completes successfully
     */
    private void fillAndSaveAddEntryWindow(int entryNum, Runnable onSaved) {
        // This runs later on the FX thread, so the window lookup happens after the Add Entry
        // action queued earlier has had its turn.
        Platform.runLater(() -> {
            try {
                // Get the most recently opened Add Entry window
                AddEntryWindow addEntryWindow = AddEntryWindow.getMostRecentInstance();

                // If no visible window is found, a failure is reported but onSaved still runs. The
                // caller's verification then times out, and the aborted flag stops the loop.
                if (addEntryWindow == null || !addEntryWindow.isShowing()) {
                    showTestFailed("Add Entry window not found", "Window did not open for entry " + entryNum);
                    onSaved.run();
                    return;
                }

                // Enable new vehicle mode for testing
                addEntryWindow.enableNewVehicleModeForTesting();

                // Set entry number (sequential counter)
                addEntryWindow.getEntryNumberField().setText(String.valueOf(nextEntryNumber));
                // nextEntryNumber gives the form's entry number field its own sequence. It
                // advances even if the save later fails, so numbers can skip after a failed
                // attempt.
                nextEntryNumber++;

                // Generate unique driver name
                String driverName = "Test Driver " + entryNum;

                // Fill form fields using the public API
                addEntryWindow.getDriverNameField().setText(driverName);

                // Set class - select first item if available
                ComboBox<?> classCombo = addEntryWindow.getClassSelectionComboBox();
                // First items are selected only when the combo has any. With an empty list the
                // field is left unset, which may cause the save to fail validation and be caught
                // by the close timeout.
                if (classCombo.getItems().size() > 0) {
                    classCombo.getSelectionModel().selectFirst();
                }

                addEntryWindow.getVehicleColorField().setText("Test Color");
                addEntryWindow.getVehicleYearField().setText("2020");
                addEntryWindow.getVehicleMakeField().setText("Test Make");
                addEntryWindow.getVehicleModelField().setText("Test Model");

                // Set payment option - select the first one that needs no payment link prompt
                ComboBox<String> paymentCombo = addEntryWindow.getPaymentOptionSelectionComboBox();
                PaymentOptionsProvider paymentOptions = new PaymentOptionsProvider(eventState.event);
                paymentCombo.getItems().stream().filter(o -> !paymentOptions.isOnlinePayment(o)).findFirst()
                        .ifPresent(o -> paymentCombo.getSelectionModel().select(o));

                // Set paid checkbox to checked
                addEntryWindow.getPaidCheckBox().setSelected(true);

                // The fixed vehicle values are the same for every test entry; only the driver name
                // is unique, which is why lookups key on the driver name.
                updateProgress("Filled entry " + entryNum + " form, saving...");

                // Wait before clicking save
                delay(300, () -> {
                    // Click the save button using the public API
                    Button saveButton = addEntryWindow.getSaveButton();
                    // Save is fired through runLater. Whether the save succeeded is judged only by
                    // the window closing, since validation errors keep it open.
                    Platform.runLater(() -> saveButton.fire());

                    // Poll for window close or validation (up to 6 seconds)
                    pollForWindowClose(addEntryWindow, 0, 20, onSaved, () -> {
                        // Validation likely failed - timeout
                        showTestFailed("Save timeout",
                                "Add Entry window did not close after 6 seconds. Save likely failed validation.");
                        // After the timeout, onSaved still runs so the caller can go on to
                        // verification. The failure has already set testAborted.
                        onSaved.run();
                    });
                });

            } catch (Exception e) {
                showTestFailed("Failed to fill Add Entry window for entry " + entryNum, e.getMessage());
                onSaved.run();
            }
        });
    }

    /**
     * Verifies that the entry was successfully added to the entries list.
     *
     * @param entryNum The entry number to verify
     * @param onVerified Callback to execute if verification succeeds
     * @param onFailure Callback to execute if verification fails
     */
    private void verifyEntryAdded(int entryNum, Runnable onVerified, Runnable onFailure) {
        // The name must match exactly what fillAndSaveAddEntryWindow typed for the same entryNum.
        String expectedDriverName = "Test Driver " + entryNum;

        // Increment counter for next entry
        testEntryCounter++;

        // Poll for entry to appear in table (up to 3 seconds)
        pollForEntry(expectedDriverName, 0, 10, () -> {
            // createdEntries grows inside pollForEntry when the match is found, so the size shown
            // here already includes this entry.
            updateProgress("Entry " + entryNum + " verified and added (tracked " + createdEntries.size() + " entries)");
            onVerified.run();
        }, () -> {
            showTestFailed("Entry verification timeout",
                    "Entry with driver name '" + expectedDriverName + "' was not found after 3 seconds");
            onFailure.run();
        });
    }

    /**
     * Polls for an entry with the specified driver name to appear in the
     * entries table.
     *
     * @param driverName The driver name to search for
     * @param attempt Current attempt number
     * @param maxAttempts Maximum number of attempts
     * @param onFound Callback when entry is found
     * @param onTimeout Callback when timeout is reached
     */
    private void pollForEntry(String driverName, int attempt, int maxAttempts, Runnable onFound, Runnable onTimeout) {
        // Polling recurses through delay() timers rather than looping, so the FX thread stays free
        // to process the save between checks.
        if (attempt >= maxAttempts) {
            onTimeout.run();
            return;
        }

        delay(300, () -> {
            // Get entries from the EntriesTable's table view
            TableView<UIEventEntry> table = mainWindow.getEntriesTableForTesting().tableView;
            boolean found = false;
            UIEventEntry foundEntry = null;
            for (UIEventEntry entry : table.getItems()) {
                String entryDriverName = entry.getDriverName(eventState);
                // The first row with an exactly equal driver name wins. Entries with the same name
                // from an earlier run would also match.
                if (entryDriverName != null && entryDriverName.equals(driverName)) {
                    found = true;
                    foundEntry = entry;
                    break;
                }
            }

            if (found) {
                // Track this entry for future cleanup
                if (foundEntry != null && !createdEntries.contains(foundEntry)) {
                    createdEntries.add(foundEntry);
                }
                onFound.run();
            } else {
                // Keep trying
                pollForEntry(driverName, attempt + 1, maxAttempts, onFound, onTimeout);
            }
        });
    }

    /**
     * Polls for the Add Entry window to close after save is clicked.
     *
     * @param window The AddEntryWindow to monitor
     * @param attempt Current attempt number
     * @param maxAttempts Maximum number of attempts
     * @param onClosed Callback when window closes
     * @param onTimeout Callback when timeout is reached
     */
    private void pollForWindowClose(AddEntryWindow window, int attempt, int maxAttempts, Runnable onClosed, Runnable onTimeout) {
        // The window is checked after each 300 ms pause. This attempt counter starts at 0 from the
        // caller, so the maximum wait is maxAttempts × 300 ms.
        if (attempt >= maxAttempts) {
            onTimeout.run();
            return;
        }

        delay(300, () -> {
            // A closed window is taken as a successful save; nothing here inspects what was saved.
            if (!window.isShowing()) {
                onClosed.run();
            } else {
                // Keep checking if window is closed
                pollForWindowClose(window, attempt + 1, maxAttempts, onClosed, onTimeout);
            }
        });
    }

    /**
     * Handle the Entry Prompt dialog that appears when queueing a car. Types
     * the driver name in the search field, selects the entry, and clicks the
     * Select button.
     *
     * @param entryNum The entry number to search for
     * @param driverName The driver name to type in the search field
     * @param onSelected Callback to execute after entry is selected and dialog
     * closes
     * @param onFailure Callback to execute if the operation fails
     */
    private void handleEntryPromptDialog(int entryNum, String driverName, Runnable onSelected, Runnable onFailure) {
        Platform.runLater(() -> {
            try {
                // Get the most recently opened dialog
                EntryPromptDialog entryPromptDialog = EntryPromptDialog.getMostRecentInstance();

                if (entryPromptDialog == null || !entryPromptDialog.isShowing()) {
                    showTestFailed("Entry Prompt Dialog not found", "Dialog did not open");
                    onFailure.run();
                    return;
                }

                // Type driver name in search field to filter results
                TextField searchTextField = entryPromptDialog.getSearchTextField();
                // setText alone may not run the dialog's key handlers. A synthetic KEY_TYPED event
                // with empty text follows so that filtering that listens for key events also runs.
                searchTextField.setText(driverName);  // Simulate typing

                // Trigger search
                searchTextField.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "", "", KeyCode.UNDEFINED, false, false, false, false));

                // Wait for search results to appear
                pollForSearchResults(entryPromptDialog, 0, 10, () -> {
                    // Verify the expected entry is in the filtered results
                    ObservableList<?> searchResults = entryPromptDialog.getSearchingEntries();
                    boolean foundExpectedEntry = false;

                    // Results are matched by their toString containing the driver name. "Test
                    // Driver 1" is also contained in "Test Driver 10", so with ten or more entries
                    // several results can match.
                    for (Object resultObj : searchResults) {
                        String resultStr = resultObj.toString();
                        if (resultStr.contains(driverName)) {
                            foundExpectedEntry = true;
                            break;
                        }
                    }

                    if (!foundExpectedEntry) {
                        showTestFailed("Entry not found in search results",
                                "Expected entry '" + driverName + "' not found. Found: " + searchResults.size() + " results");
                        onFailure.run();
                        return;
                    }

                    // Verify we're selecting the right entry (should be first/only match)
                    ListView<?> entriesListView = entryPromptDialog.getEntriesListView();
                    // The first row is selected and then re-checked below with the same contains()
                    // test. This is the guard that a matching row, not just any row, is chosen.
                    entriesListView.getSelectionModel().selectFirst();  // Select first match (should be exact)

                    Object selectedValue = entriesListView.getSelectionModel().getSelectedItem();
                    // A null selection means the list view was empty even though search results
                    // existed; either way the queueing step is failed.
                    if (selectedValue == null || !selectedValue.toString().contains(driverName)) {
                        showTestFailed("Wrong entry selected",
                                "Expected '" + driverName + "' but got: " + (selectedValue != null ? selectedValue.toString() : "null"));
                        onFailure.run();
                        return;
                    }

                    // Small delay to verify selection before clicking
                    delay(200, () -> {
                        // Click the Select button
                        Platform.runLater(() -> entryPromptDialog.getSelectButton().fire());  // Click without mouse movement

                        // Wait for dialog to close (indicates success)
                        pollForDialogClose(entryPromptDialog, 0, 20, () -> {
                            // Check if "Car Already Queued" alert appeared
                            checkAndHandleAlreadyQueuedAlert(onSelected);
                        }, () -> {
                            showTestFailed("Dialog close timeout", "Entry Prompt Dialog did not close");
                            onFailure.run();
                        });
                    });
                }, () -> {
                    showTestFailed("No search results", "Entry '" + driverName + "' not found in search (0 results)");
                    onFailure.run();
                });

            } catch (Exception e) {
                showTestFailed("Failed to interact with Entry Prompt Dialog", e.getMessage());
                onFailure.run();
            }
        });
    }

    /**
     * Poll for search results to appear in the entries list.
     */
    private void pollForSearchResults(EntryPromptDialog dialog, int attempt, int maxAttempts, Runnable onFound, Runnable onTimeout) {
        if (attempt >= maxAttempts) {
            onTimeout.run();
            return;
        }

        delay(200, () -> {
            ObservableList<?> searchResults = dialog.getSearchingEntries();
            if (!searchResults.isEmpty()) {
                onFound.run();
            } else {
                pollForSearchResults(dialog, attempt + 1, maxAttempts, onFound, onTimeout);
            }
        });
    }

    /**
     * Poll for the Entry Prompt dialog to close.
     */
    private void pollForDialogClose(EntryPromptDialog dialog, int attempt, int maxAttempts, Runnable onClosed, Runnable onTimeout) {
        if (attempt >= maxAttempts) {
            onTimeout.run();
            return;
        }

        delay(300, () -> {
            if (!dialog.isShowing()) {
                onClosed.run();
            } else {
                pollForDialogClose(dialog, attempt + 1, maxAttempts, onClosed, onTimeout);
            }
        });
    }

    /**
     * Check if "Car Already Queued" alert appeared, and handle it if so.
     *
     * @param onContinue Callback to execute after dismissing the alert (or if
     * no alert)
     */
    private void checkAndHandleAlreadyQueuedAlert(Runnable onContinue) {
        // The 300 ms pause lets the alert, if any, appear before the windows are scanned.
        delay(300, () -> {
            // Look for the alert window
            Stage alertStage = Window.getWindows().stream()
                    .filter(w -> w instanceof Stage)
                    .map(w -> (Stage) w)
                    .filter(s -> s.getTitle() != null && s.getTitle().equals("Car Already Queued"))
                    .filter(Window::isShowing)
                    .findFirst()
                    .orElse(null);

            if (alertStage != null) {
                // Alert found - press Enter to dismiss
                new Thread(() -> {
                    try {
                        Thread.sleep(100); // Brief wait for alert to be ready
                        Robot robot = new Robot();
                        robot.keyPress(java.awt.event.KeyEvent.VK_ENTER);
                        robot.keyRelease(java.awt.event.KeyEvent.VK_ENTER);
                        // Continuing is handed back to the FX thread, since delay() creates a
                        // PauseTransition and the callbacks touch UI state.
                        Platform.runLater(() -> {
                            // Continue after the alert is dismissed
                            delay(300, onContinue);
                        });
                    } catch (Exception e) {
                        Platform.runLater(() -> {
                            showTestFailed("Failed to handle Already Queued alert", e.getMessage());
                            // On a Robot failure the chain still continues, but showTestFailed has
                            // set testAborted, so the next pass stops.
                            onContinue.run(); // Continue anyway
                        });
                    }
                }).start();
            } else {
                // No alert - proceed immediately
                onContinue.run();
            }
        });
    }

    /**
     * Executes vehicle queueing test by repeatedly clicking the queue button
     * and selecting entries in turn.
     *
     * @param numTimes number of vehicles to queue
     * @param onComplete callback to execute when queueing completes
     */
    private void runQueueTimesTest(int numTimes, Runnable onComplete) {
        updateProgress("Running Queue Times test...");
        AtomicInteger count = new AtomicInteger(0);

        Runnable[] steps = new Runnable[1];
        // Each pass queues one car: click Queue, answer the Entry Prompt, then schedule the next
        // pass. Stops on abort, on any failure, or after numTimes cars.
        steps[0] = () -> {
            if (testAborted) {
                updateProgress("Test aborted");
                onComplete.run();
                return;
            }
            if (count.get() >= numTimes) {
                trackRunResults();
                updateProgress("Queue Times test completed: " + numTimes + " times queued");
                delay(500, onComplete);
                return;
            }

            int carNum = count.incrementAndGet();
            updateProgress("Queueing car " + carNum + " of " + numTimes + "...");

            try {
                // Switch to Times tab
                mainWindow.switchToTimesTable();

                delay(300, () -> {
                    try {
                        // Get the TimesTable and click its Queue Car button
                        TimesTable timesTable = mainWindow.getTimesTableForTesting();
                        ImageTextButton queueButton = timesTable.getQueueButton();

                        // A missing queue button ends the test right away rather than firing on
                        // null.
                        if (queueButton == null) {
                            showTestFailed("Queue button not found", "TimesTable.getQueueButton() returned null");
                            onComplete.run();
                            return;
                        }

                        Platform.runLater(() -> queueButton.fire());  // Click without moving mouse

                        // Wait for Entry Prompt dialog to appear, then handle it
                        delay(500, () -> {
                            try {
                                // Get entry number and driver name from tracked entries
                                String driverName;
                                int entryNum;

                                // Tracked test entries are cycled by car number. For example, with
                                // 3 tracked entries, car 5 uses ((5-1) % 3) + 1 = 2, so "Test
                                // Driver 2". The name is rebuilt from the number, so this assumes
                                // the tracked entries are "Test Driver 1" to "Test Driver N" in
                                // order.
                                if (!createdEntries.isEmpty()) {
                                    // Use tracked entry for this car (cycle if needed)
                                    entryNum = ((carNum - 1) % createdEntries.size()) + 1;
                                    driverName = "Test Driver " + entryNum;
                                } else {
                                    // Fallback: get from eventState.entries
                                    if (eventState.entries.isEmpty()) {
                                        showTestFailed("No entries available", "Cannot queue times - no entries exist");
                                        onComplete.run();
                                        return;
                                    }
                                    // With no tracked entries, existing entries are cycled by list
                                    // position. For example, car 4 with 3 entries uses index 0.
                                    // The driver name then comes from the entry itself.
                                    int entryIndex = (carNum - 1) % eventState.entries.size();
                                    UIEventEntry entry = eventState.entries.get(entryIndex);
                                    entryNum = entryIndex + 1;
                                    driverName = entry.getDriverName(eventState);
                                }

                                // Handle the Entry Prompt dialog
                                handleEntryPromptDialog(entryNum, driverName, () -> {
                                    updateProgress("Car " + carNum + " queued successfully (" + driverName + ")");
                                    // A successful queue schedules the next car. A failed one ends
                                    // the loop through onComplete without a further progress
                                    // message.
                                    delay(300, () -> steps[0].run());
                                }, () -> {
                                    onComplete.run();
                                });

                            } catch (Exception e) {
                                showTestFailed("Failed to handle Entry Prompt Dialog", e.getMessage());
                                onComplete.run();
                            }
                        });
                    } catch (Exception e) {
                        showTestFailed("Failed to click Queue button", e.getMessage());
                        onComplete.run();
                    }
                });
            } catch (Exception e) {
                showTestFailed("Failed to switch to Times table", e.getMessage());
                onComplete.run();
            }
        };

        steps[0].run();
    }

    /**
     * Executes manual start/stop timing test. Handles both starting vehicles
     * and simulating finish signals with periodic signal ignoring.
     *
     * @param numRuns number of start/stop cycles to execute
     * @param carsOnCourse maximum simultaneous cars on course
     * @param ignoreEvery signal ignore frequency
     * @param onComplete callback to execute when timing sequence completes
     */
    private void runManualStartStopsTest(int numRuns, int carsOnCourse, int ignoreEvery, Runnable onComplete) {
        // The runs count every start and every finish as one operation. numRuns is therefore a
        // count of button presses, not of whole runs.
        System.out.println("[TEST] Starting Manual Start/Stops test: numStartStops=" + numRuns + ", carsOnCourse=" + carsOnCourse + ", ignoreFrequency=" + ignoreEvery);
        updateProgress("Running Manual Start/Stops test...");

        AtomicInteger runCount = new AtomicInteger(0);
        AtomicInteger startCount = new AtomicInteger(0);

        Runnable[] steps = new Runnable[1];
        // Each pass reads the real queue and on-course counts from eventState.runResults, then
        // does one action: start, finish, or wait.
        steps[0] = () -> {
            if (testAborted) {
                onComplete.run();
                return;
            }

            // Count actual state from runResults (not TimerState!)
            int queuedCars = countQueuedCars();  // Q state
            int startedCars = countStartedCars();  // Started but not finished

            System.out.println("[TEST] State: queued=" + queuedCars + ", started=" + startedCars + ", operations=" + runCount.get() + "/" + numRuns);

            // Check if we should finish cleanly
            if (runCount.get() >= numRuns) {
                if (startedCars > 0) {
                    // Still have cars on course - finish them (don't ignore!)
                    System.out.println("[TEST] Finishing remaining " + startedCars + " cars");
                    finishRemainingCars(() -> {
                        trackRunResults();
                        updateProgress("Manual Start/Stops completed");
                        delay(500, onComplete);
                    });
                } else {
                    trackRunResults();
                    updateProgress("Manual Start/Stops completed");
                    delay(500, onComplete);
                }
                return;
            }

            // Switch to Times tab
            mainWindow.switchToTimesTable();

            delay(300, () -> {
                TimesTable timesTable = mainWindow.getTimesTableForTesting();
                ImageTextButton triggerStartBtn = timesTable.getTriggerStartButton();
                ImageTextButton triggerFinishBtn = timesTable.getTriggerFinishButton();
                ImageTextButton undoLastStartBtn = timesTable.getUndoLastStartButton();

                // Priority: Start queued cars if below limit, then finish cars, then idle
                if (queuedCars > 0 && startedCars < carsOnCourse) {
                    // Start next queued car (below limit and have queued cars)
                    System.out.println("[TEST] Starting car");
                    Platform.runLater(() -> triggerStartBtn.fire());
                    runCount.incrementAndGet();
                    startCount.incrementAndGet();

                    // Check if we should ignore this start
                    if (startCount.get() % ignoreEvery == 0) {
                        System.out.println("[TEST] Will ignore start " + startCount.get());
                        // The undo waits 500 ms so that the start has been recorded before it is
                        // reversed.
                        delay(500, () -> {
                            Platform.runLater(() -> undoLastStartBtn.fire());
                            delay(200, () -> steps[0].run());
                        });
                    } else {
                        delay(200, () -> steps[0].run());
                    }

                } else if (startedCars > 0) {
                    // No more cars to start (queue empty or at limit) - finish cars
                    System.out.println("[TEST] Finishing car");
                    Platform.runLater(() -> triggerFinishBtn.fire());
                    runCount.incrementAndGet();

                    // Track the run result
                    delay(100, () -> {
                        trackRunResults();
                        delay(100, () -> steps[0].run());
                    });

                } else {
                    // No more cars to start, no cars to finish
                    System.out.println("[TEST] No more cars to process");
                    trackRunResults();
                    updateProgress("Manual Start/Stops completed");
                    delay(500, onComplete);
                }
            });
        };

        steps[0].run();
    }

    /**
     * Counts run results with state "Q" (Queued)
     */
    private int countQueuedCars() {
        int count = 0;
        for (UIRunResult runResult : eventState.runResults) {
            // The state is compared with "Q".equals(...), so a null state is not counted as
            // queued.
            if ("Q".equals(runResult.getState())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts run results that have started but not finished. A car counts as
     * started when it has no duration yet and a state other than "Q".
     */
    private int countStartedCars() {
        int count = 0;
        for (UIRunResult runResult : eventState.runResults) {
            // Car is on course if:
            // 1. durationMs is null (not finished yet)
            // 2. state is NOT "Q" (has already passed queue to actually be on course)
            // 3. state field is not null (sanity check)
            if (runResult.getDurationMs() == null && !"Q".equals(runResult.getState()) && runResult.getState() != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finishes all remaining cars on course (without ignoring signals)
     */
    private void finishRemainingCars(Runnable onComplete) {
        int startedCars = countStartedCars();
        System.out.println("[TEST] finishRemainingCars - startedCars=" + startedCars);

        // This is the exit point of the recursion. Each pass re-counts from runResults, so it
        // stops as soon as no car has a missing duration.
        if (startedCars <= 0) {
            System.out.println("[TEST] No more cars to finish, completing");
            onComplete.run();
            return;
        }

        mainWindow.switchToTimesTable();
        delay(200, () -> {
            TimesTable timesTable = mainWindow.getTimesTableForTesting();
            ImageTextButton triggerFinishBtn = timesTable.getTriggerFinishButton();

            System.out.println("[TEST] Finishing remaining car");
            // Each call finishes one car, then recurses after 100 + 200 ms. The loop ends only
            // when countStartedCars reaches 0, so a finish that does not set a duration keeps it
            // going.
            Platform.runLater(() -> triggerFinishBtn.fire());
            
            // Track the run result
            delay(100, () -> {
                trackRunResults();
                delay(200, () -> finishRemainingCars(onComplete));
            });
        });
    }

    /**
     * Executes interleaved queue and timing test with batched operations,
     * alternating between queueing batches and processing timing.
     *
     * @param totalNumTimes total number of vehicles to queue
     * @param totalNumStartStops total number of start/stop operations
     * @param carsOnCourse maximum simultaneous cars on course
     * @param ignoreEvery signal ignore frequency
     * @param onComplete callback to execute when test completes
     */
    private void runInterleavedQueueAndTimingTest(int totalNumTimes, int totalNumStartStops, int carsOnCourse, int ignoreEvery, Runnable onComplete) {
        // Starting tests
        System.out.println("[TEST] Starting Interleaved test: numTimes=" + totalNumTimes + ", numStartStops=" + totalNumStartStops + ", carsOnCourse=" + carsOnCourse + ", ignoreFrequency=" + ignoreEvery);
        updateProgress("Running Interleaved Queue and Timing test...");

        // Batch size: queue a few cars, start some, then finish some
        int batchSize = Math.min(10, Math.max(5, carsOnCourse * 2)); // e.g., 5-10 cars per batch

        AtomicInteger queuedCount = new AtomicInteger(0);
        // processedCount is raised by processTimingBatch on every start and every finish, so it
        // can overtake queuedCount and make the deficit below negative.
        AtomicInteger processedCount = new AtomicInteger(0);
        // Nothing in this method or processTimingBatch changes carsOnCourseCount, so it stays 0
        // and the completion test depends on the deficit alone.
        AtomicInteger carsOnCourseCount = new AtomicInteger(0);

        Runnable[] steps = new Runnable[1];
        steps[0] = () -> {
            System.out.println("[TEST] Interleaved iteration - totalQueued=" + queuedCount.get() + ", totalProcessed=" + processedCount.get() + ", carsStarted=" + carsOnCourseCount.get() + ", aborted=" + testAborted);

            if (testAborted) {
                System.out.println("[TEST] Interleaved aborted");
                updateProgress("Test aborted");
                onComplete.run();
                return;
            }

            // Calculate how many cars are queued but not yet processed
            int queueDeficit = queuedCount.get() - processedCount.get();
            System.out.println("[TEST] Queue deficit: " + queueDeficit + " (queued - processed)");

            // Check completion
            boolean queuedAllCars = queuedCount.get() >= totalNumTimes;
            // The test completes only when every requested car has been queued and the deficit has
            // fallen to zero or below.
            boolean carsAllFinished = (carsOnCourseCount.get() == 0) && (queueDeficit <= 0);
            
            if (queuedAllCars && carsAllFinished) {
                System.out.println("[TEST] Interleaved complete - all queued cars processed");
                // Only track results here; cleanup is triggered separately
                trackRunResults();
                updateProgress("Interleaved test completed: " + queuedCount.get() + " queued, " + processedCount.get() + " processed");
                delay(500, onComplete);
                return;
            }

            // Decision: Queue more cars or process existing?
            if (queuedCount.get() < totalNumTimes && queueDeficit < carsOnCourse) {
                // Queue a batch (only if we're low on queued cars)
                int toQueue = Math.min(batchSize, totalNumTimes - queuedCount.get());
                System.out.println("[TEST] Decision: QUEUE batch of " + toQueue + " cars (deficit too low: " + queueDeficit + " < " + carsOnCourse + ")");
                updateProgress("Queueing batch of " + toQueue + " cars...");

                queueBatch(toQueue, queuedCount, () -> {
                    System.out.println("[TEST] Queue batch complete, processing timing...");
                    // After queueing, process timing for this batch
                    delay(500, () -> processTimingBatch(toQueue, carsOnCourse, ignoreEvery, processedCount, carsOnCourseCount, steps[0]));
                });
            } else if (queueDeficit > 0) {
                // Queue has cars to process - run timing
                System.out.println("[TEST] Decision: PROCESS timing (deficit=" + queueDeficit + ")");
                // Existing backlog is timed without queueing more; the deficit is the finish
                // target.
                processTimingBatch(queueDeficit, carsOnCourse, ignoreEvery, processedCount, carsOnCourseCount, steps[0]);
            } else {
                // Everything queued, everything processed - but not done yet?
                System.out.println("[TEST] Decision: CONTINUE loop");
                // If there is nothing to queue and no positive deficit, but completion is not met,
                // the loop only polls.
                delay(300, () -> steps[0].run());
            }
        };

        steps[0].run();
    }

    /**
     * Queue a batch of cars
     */
    private void queueBatch(int count, AtomicInteger totalQueued, Runnable onComplete) {
        AtomicInteger batchCount = new AtomicInteger(0);

        Runnable[] steps = new Runnable[1];
        steps[0] = () -> {
            // batchCount limits this batch. totalQueued is the shared running total that the
            // caller's deficit uses.
            if (batchCount.get() >= count) {
                updateProgress("Queued " + count + " cars");
                onComplete.run();
                return;
            }

            batchCount.incrementAndGet();
            // The total is incremented before the car is actually queued. A failure later in this
            // pass still leaves it counted.
            totalQueued.incrementAndGet();

            try {
                mainWindow.switchToTimesTable();

                delay(200, () -> {
                    try {
                        ImageTextButton queueBtn = mainWindow.getTimesTableForTesting().getQueueButton();
                        Platform.runLater(() -> queueBtn.fire());

                        delay(500, () -> {
                            // Get entry from tracked entries (cycle through them)
                            String driverName;
                            int entryNum;
                            if (!createdEntries.isEmpty()) {
                                // Entries are cycled by the running total, not the batch index, so
                                // consecutive batches continue the rotation. For example, car 7 of
                                // 3 tracked entries uses ((7-1) % 3) + 1 = 1.
                                entryNum = ((totalQueued.get() - 1) % createdEntries.size()) + 1;
                                driverName = "Test Driver " + entryNum;
                            } else {
                                // Fallback
                                if (eventState.entries.isEmpty()) {
                                    showTestFailed("No entries available", "Cannot queue - no entries exist");
                                    onComplete.run();
                                    return;
                                }
                                int entryIndex = (totalQueued.get() - 1) % eventState.entries.size();
                                UIEventEntry entry = eventState.entries.get(entryIndex);
                                entryNum = entryIndex + 1;
                                driverName = entry.getDriverName(eventState);
                            }

                            handleEntryPromptDialog(entryNum, driverName, () -> {
                                delay(200, () -> steps[0].run());
                            }, () -> {
                                // A failed queue ends the batch through onComplete. The caller's
                                // next step then sees testAborted and stops.
                                onComplete.run();
                            });
                        });
                    } catch (Exception e) {
                        showTestFailed("Failed to queue car in batch", e.getMessage());
                        onComplete.run();
                    }
                });
            } catch (Exception e) {
                showTestFailed("Failed to switch to Times table for queueing", e.getMessage());
                onComplete.run();
            }
        };

        steps[0].run();
    }

    /**
     * Process a batch of timing operations (starts and finishes). Continues
     * until the target number of cars have finished and no car is on course.
     */
    private void processTimingBatch(int targetCount, int carsOnCourse, int ignoreEvery, AtomicInteger totalProcessed, AtomicInteger carsOnCourse_ref, Runnable onComplete) {
        System.out.println("[TEST] processTimingBatch called - will process up to " + targetCount + " cars");
        // batchProcessed counts only finishes, while totalProcessed counts starts and finishes.
        // Both are needed: the first ends this batch, the second feeds the caller's deficit.
        AtomicInteger batchProcessed = new AtomicInteger(0);  // Track how many we've FINISHED in this batch
        AtomicInteger startCount = new AtomicInteger(0);

        Runnable[] steps = new Runnable[1];
        steps[0] = () -> {
            if (testAborted) {
                onComplete.run();
                return;
            }

            int queuedCars = countQueuedCars();
            int startedCars = countStartedCars();  // Local variable - not a field

            System.out.println("[TEST] Batch state: queued=" + queuedCars + ", started=" + startedCars + ", completed=" + batchProcessed.get() + "/" + targetCount);

            // Only count completed (finished) cars for the loop condition
            // batchProcessed increments when we FINISH a car, not when we START it
            // Completion test: we've finished enough cars AND no cars are in progress
            if (batchProcessed.get() >= targetCount && startedCars == 0) {
                System.out.println("[TEST] Batch complete - processed " + batchProcessed.get() + " cars");
                // Only track results - don't cleanup yet (quick loops)
                trackRunResults();
                delay(100, onComplete);
                return;
            }

            mainWindow.switchToTimesTable();
            delay(200, () -> {
                TimesTable timesTable = mainWindow.getTimesTableForTesting();
                ImageTextButton triggerStartBtn = timesTable.getTriggerStartButton();
                ImageTextButton triggerFinishBtn = timesTable.getTriggerFinishButton();
                ImageTextButton undoLastStartBtn = timesTable.getUndoLastStartButton();

                // The same priority as the manual test applies: start while below the course
                // limit, else finish, else wait.
                if (queuedCars > 0 && startedCars < carsOnCourse) {
                    // Start car
                    System.out.println("[TEST] Batch: Starting car");
                    Platform.runLater(() -> triggerStartBtn.fire());
                    totalProcessed.incrementAndGet();
                    startCount.incrementAndGet();

                    // startCount is local to this batch, so the ignore cycle restarts with each
                    // batch. For example, with ignoreEvery 3 and batches of 2 starts, no start is
                    // ever undone. ignoreEvery must not be 0.
                    if (startCount.get() % ignoreEvery == 0) {
                        System.out.println("[TEST] Batch: Will ignore");
                        delay(300, () -> {
                            Platform.runLater(() -> undoLastStartBtn.fire());
                            delay(200, () -> steps[0].run());
                        });
                    } else {
                        delay(200, () -> steps[0].run());
                    }
                } else if (startedCars > 0) {
                    // Finish car
                    System.out.println("[TEST] Batch: Finishing car");
                    Platform.runLater(() -> triggerFinishBtn.fire());
                    totalProcessed.incrementAndGet();

                    // Increment completed count when we finish a car
                    batchProcessed.incrementAndGet();

                    // Track the run result
                    delay(100, () -> {
                        trackRunResults();
                        delay(100, () -> steps[0].run());
                    });
                } else {
                    // No more cars to process
                    System.out.println("[TEST] Batch: No more cars");
                    if (queuedCars == 0) {
                        // Nothing left to start or finish; count the shortfall so the batch can end
                        int shortfall = Math.max(0, targetCount - batchProcessed.get());
                        totalProcessed.addAndGet(shortfall);
                        batchProcessed.addAndGet(shortfall);
                    }
                    delay(100, () -> steps[0].run());
                }
            });
        };

        steps[0].run();
    }

    /**
     * Utility method for scheduling delayed execution.
     *
     * @param ms delay duration in milliseconds
     * @param action runnable to execute after the delay
     */
    private void delay(long ms, Runnable action) {
        // The PauseTransition fires its onFinished handler on the FX thread. That is why every
        // continuation scheduled through delay() may touch controls directly. Chained delays are
        // the only sequencing mechanism here; each step waits a fixed time rather than for a
        // specific UI event.
        PauseTransition pause = new PauseTransition(Duration.millis(ms));
        pause.setOnFinished(e -> action.run());
        pause.play();
    }

    /**
     * Updates the progress display with the specified message. Thread-safe
     * implementation using Platform.runLater.
     *
     * @param message progress message to display
     */
    private void updateProgress(String message) {
        // The text is set through runLater, so the latest message shows only after the FX thread
        // gets to it. Calls made in quick succession appear in call order.
        Platform.runLater(() -> progressLabel.setText(message));
    }

    /**
     * Helper method to capture all run results that have been created since
     * testing began. Called at points where new runs may have been created.
     */
    private void trackRunResults() {
        System.out.println("[TEST] trackRunResults called - eventState has " + eventState.runResults.size() + " total run results, initial was " + initialRunResultCount + ", already tracking " + createdRunResults.size());

        int newTrackedCount = 0;
        // runResults is appended, not inserted, so we can start from initial count
        if (eventState.runResults.size() > initialRunResultCount) {
            // Process from initial count to end to avoid re-tracking old results
            for (int i = initialRunResultCount; i < eventState.runResults.size(); i++) {
                UIRunResult runResult = eventState.runResults.get(i);
                // contains() makes repeated calls idempotent, since this runs after every finish
                // and at each batch end.
                if (!createdRunResults.contains(runResult)) {
                    createdRunResults.add(runResult);
                    newTrackedCount++;
                    UIEventEntry entry = runResult.getEntry(eventState);
                    System.out.println("[TEST] Tracked new run result at index " + i + " for entry: " + (entry != null ? entry.getDriverName(eventState) : "null"));
                }
            }
        }

        System.out.println("[TEST] Tracked " + newTrackedCount + " new results, total tracked: " + createdRunResults.size());
    }

    /**
     * Cleanup all test-created data (entries, run results, and penalties) after
     * automated test execution, identified through eventState.
     *
     * @param onDone callback to execute after cleanup completes (can be null)
     */
    private void cleanupTestData(Runnable onDone) {
        Platform.runLater(() -> {
            System.out.println("[TEST] cleanupTestData - tracked entries: " + createdEntries.size() + ", tracked results: " + createdRunResults.size());

            // If our tracked lists are empty, fall back to searching
            if (createdEntries.isEmpty()) {
                System.out.println("[TEST] No tracked entries, searching for 'Test Driver' entries...");
                List<UIEventEntry> searchedEntries = new ArrayList<>();
                for (UIEventEntry entry : eventState.entries) {
                    String driverName = entry.getDriverName(eventState);
                    if (driverName != null && driverName.startsWith("Test Driver")) {
                        searchedEntries.add(entry);
                        System.out.println("[TEST] Found test entry: " + driverName);
                    }
                }

                // Find run results via entries
                List<UIRunResult> searchedResults = new ArrayList<>();
                for (UIRunResult runResult : eventState.runResults) {
                    UIEventEntry entry = runResult.getEntry(eventState);
                    // Results are linked to test entries through runResult.getEntry. A result
                    // whose entry no longer resolves is not found here.
                    if (entry != null && searchedEntries.contains(entry)) {
                        searchedResults.add(runResult);
                    }
                }

                List<UIPenalty> searchedPenalties = new ArrayList<>();
                for (UIPenalty penalty : eventState.penalties) {
                    // Penalties are deleted only in this search path. When entries were tracked
                    // during the run, their penalties are not collected.
                    if (penalty.getEntryId() != null) {
                        for (UIEventEntry testEntry : searchedEntries) {
                            if (penalty.getEntryId().equals(testEntry.getId())) {
                                searchedPenalties.add(penalty);
                                break;
                            }
                        }
                    }
                }

                System.out.println("[TEST] Found by search - entries: " + searchedEntries.size() + ", results: " + searchedResults.size() + ", penalties: " + searchedPenalties.size());

                createdEntries.addAll(searchedEntries);
                createdRunResults.addAll(searchedResults);
                for (UIPenalty penalty : searchedPenalties) {
                    // Each item is removed from the in-memory list and also passed to AppEvent for
                    // deletion; both steps are needed for it to disappear from the state and its
                    // recorded events.
                    eventState.penalties.remove(penalty);
                    AppEvent.deletePenalty(eventState, penalty, "test cleanup");
                    System.out.println("[TEST] Deleted test penalty");
                }
            }

            // Show cleaning up message
            System.out.println("[TEST] EventState before cleanup - entries: " + eventState.entries.size() + ", runResults: " + eventState.runResults.size());
            updateProgress("Cleaning up test data...");

            // Delete run results first
            int deletedRunResultCount = 0;
            // Run results are deleted before entries, so no result is left pointing at an entry
            // that is already gone.
            for (UIRunResult runResult : createdRunResults) {
                // removed is false if the result had already left eventState, but the delete event
                // is still issued for it.
                boolean removed = eventState.runResults.remove(runResult);
                AppEvent.deleteRunResult(eventState, runResult, "test cleanup");
                deletedRunResultCount++;
                System.out.println("[TEST] Deleting run result " + deletedRunResultCount + ", removed=" + removed);
            }

            // Then delete entries
            int deletedEntryCount = 0;
            for (UIEventEntry entry : createdEntries) {
                boolean removed = eventState.entries.remove(entry);
                AppEvent.deleteEventEntry(eventState, entry);
                deletedEntryCount++;
                System.out.println("[TEST] Deleting entry " + deletedEntryCount + " (" + entry.getDriverName(eventState) + "), removed=" + removed);
            }

            // Store counts before clearing
            int totalEntries = createdEntries.size();
            int totalRunResults = createdRunResults.size();

            System.out.println("[TEST] EventState after cleanup - entries: " + eventState.entries.size() + ", runResults: " + eventState.runResults.size());

            // Clear tracking lists
            createdEntries.clear();
            createdRunResults.clear();

            // Force UI refresh by switching tabs
            mainWindow.switchToEntriesTable();
            delay(300, () -> {
                mainWindow.switchToTimesTable();

                // Show final message after UI refresh completes
                delay(300, () -> {
                    updateProgress("Cleaned up: " + totalEntries + " entries, " + totalRunResults + " run results");

                    // onDone may be null; cleanup still runs and the message still shows.
                    if (onDone != null) {
                        delay(500, onDone);
                    }
                });
            });
        });
    }

    /**
     * Signals that a test operation failed, aborting the test run and showing
     * the error details.
     *
     * @param testName human-readable name of the failing test operation
     * @param message detailed error message or exception information
     */
    private void showTestFailed(String testName, String message) {
        // The flag is set first, so any pending step that runs before the alert appears already
        // sees the abort.
        testAborted = true;
        updateProgress("✗ Test failed: " + testName + " - " + message);

        Platform.runLater(() -> {
            // show() does not block, unlike showAndWait(). Other pending callbacks keep running
            // while the alert is open. The created counts are read when the alert is built, which
            // is slightly after the failure.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Test Failed: " + testName);
            alert.setHeaderText(null);
            alert.setContentText(message + "\n\nCreated: " + createdEntries.size() + " entries, " + createdRunResults.size() + " run results\n\nUse 'Cleanup Test Data' button in the Run Tests dialog to remove test data.");
            alert.show();
        });
    }

    /**
     * Call when all tests complete. Notifies user and executes completion
     * callback.
     */
    private void testComplete() {
        // Test data is left in place on completion; removal happens only when
        // cleanupTestDataPublic is called.
        // A failure already shown by showTestFailed stays shown.
        if (!testAborted) {
            updateProgress("✓ All tests completed! Created: " + createdEntries.size() + " entries, " + createdRunResults.size() + " run results. Click 'Cleanup Test Data' to remove.");
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Call this when user wants to cleanup test data. Can be called from the
     * Run Tests dialog button.
     *
     * @param onDone Callback to execute after cleanup (can be null)
     */
    public void cleanupTestDataPublic(Runnable onDone) {
        // The actual work is queued on the FX thread, so this returns before anything is deleted.
        // Use onDone to run code after cleanup finishes.
        cleanupTestData(onDone);
    }
}
