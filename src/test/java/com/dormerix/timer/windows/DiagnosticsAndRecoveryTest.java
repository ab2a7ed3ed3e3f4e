/*
 * Runs Submit Diagnostics with Sync From Support, and the deleted-data recovery wizard, through
 * the main window's menus against a backend started by the shared fixture. user.home points at a
 * temporary directory, and then at a subdirectory per test, so the event log that recovery reads
 * holds only that test's deletions. Each test downloads a fresh event state and changes it. It
 * then drives the windows by button text and waits for the expected text or entry count. Pending
 * persist tasks are awaited after each deletion and again before user.home is restored.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.API;
import com.dormerix.timer.UiFixture;
import com.dormerix.timer.fs.PersistTaskRunner;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.button;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static com.dormerix.timer.UiFixture.stage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Help > Submit Diagnostics with Sync From Support, and Tools > Recover Deleted Data, against the stand-in backend. */
class DiagnosticsAndRecoveryTest extends UiFixture.WindowTest {
    /**
     * The real home, saved so it can be set back after all tests.
     */
    private static String userHome;
    /** The event log the recovery scans starts empty. */
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        userHome = System.getProperty("user.home");
        // Set before the backend starts and the device signs in, so whatever they write under the
        // home goes to the temporary directory.
        System.setProperty("user.home", home.toString());
        UiFixture.startBackend();
        UiFixture.signIn(UiFixture.DEVICE);
    }

    /** A log of each test's own: an entry recovered in one test stays listed as deleted in its log. */
    @BeforeEach
    void ownLog(TestInfo test) throws Exception {
        // Each test's directory is named after its method, so recovery in one test never sees
        // another test's deletions.
        System.setProperty("user.home", Files.createDirectories(home.resolve(test.getTestMethod().orElseThrow().getName())).toString());
    }

    @AfterAll
    static void stop() throws Exception {
        PersistTaskRunner.getInstance().waitForPending();
        System.setProperty("user.home", userHome);
        UiFixture.stop();
    }

    @Test
    void submittedDiagnosticsComeBackThroughSyncFromSupport() throws Exception {
        EventState state = UiFixture.download();
        UiFixture.openMainWindow(state);
        fx(() -> { UiFixture.menuItem("Help", "Submit Diagnostics").fire(); return null; });
        await(() -> fx(() -> !nodes(stage("Submit Diagnostics").getScene().getRoot(), TextArea.class).isEmpty()));
        // The text area's content is the code that Sync From Support later takes back.
        String code = fx(() -> nodes(stage("Submit Diagnostics").getScene().getRoot(), TextArea.class).get(0).getText());

        // A change made after the diagnostics went out is undone by syncing them back.
        fx(() -> state.entries.remove(0));
        fx(() -> { button(stage("Submit Diagnostics"), "Sync From Support").fire(); return null; });
        fx(() -> {
            Stage sync = stage("Sync From Support");
            nodes(sync.getScene().getRoot(), TextField.class).get(0).setText(code);
            button(sync, "Sync").fire();
            return null;
        });
        // Success is the entry count returning to three after the removal above, so the downloaded
        // state must start with three entries.
        await(() -> fx(() -> state.entries.size() == 3));
    }

    @Test
    void aDeletedEntryIsRecoveredAndSynced() throws Exception {
        EventState state = UiFixture.download();
        UIEventEntry entry = state.entries.get(0);
        String driver = entry.getDriverName(state);
        deleteAndOpenRecovery(state, entry);
        // Select All between the two Next steps picks every deleted item before recovery.
        press("Next >", "Select All", "Next >", "Recover Items");
        await(() -> fx(() -> UiFixture.texts(stage("Data Recovery Wizard")).contains("Recovery and Synchronization Complete")));
        assertEquals(3, state.entries.size());
        assertTrue(state.entries.stream().anyMatch(e -> driver.equals(e.getDriverName(state))), driver);
    }

    @Test
    void retryUploadAfterAFailedUploadSyncsTheRecoveredEntry() throws Exception {
        EventState state = UiFixture.download();
        deleteAndOpenRecovery(state, state.entries.get(0));
        press("Next >", "Select All", "Next >");
        // The live API is saved and swapped for one on a port that was just freed, so the upload
        // cannot connect. The finally block restores it before Retry Upload.
        API api = API.instance;
        try {
            try (ServerSocket unused = new ServerSocket(0)) {
                API.instance = new API("http://localhost:" + unused.getLocalPort());
            }
            press("Recover Items");
            await(() -> fx(() -> UiFixture.texts(stage("Data Recovery Wizard")).contains("Upload Failed")));
        } finally {
            API.instance = api;
        }
        press("Retry Upload");
        await(() -> fx(() -> UiFixture.texts(stage("Data Recovery Wizard")).contains("Recovery and Synchronization Complete")));
        // No unsaved data events remain once the retried upload has completed.
        assertEquals(0, state.getUnsavedDataEventCount());
    }

    /** Deletes the entry as the entries table's delete button does, then opens Tools > Recover Deleted Data. */
    private static void deleteAndOpenRecovery(EventState state, UIEventEntry entry) throws Exception {
        fx(() -> {
            // The entry is removed from the list and also recorded as a deletion event, so the
            // recovery wizard has an item to list.
            state.entries.remove(entry);
            AppEvent.deleteEventEntry(state, entry);
            return null;
        });
        // Waits for the deletion to be written before the wizard reads the log.
        PersistTaskRunner.getInstance().waitForPending();

        UiFixture.openMainWindow(state);
        fx(() -> { UiFixture.menuItem("Tools", "Recover Deleted Data").fire(); return null; });
    }

    /** Presses the wizard's buttons in turn, each once it is enabled. */
    private static void press(String... steps) throws Exception {
        for (String step : steps) {
            // Each button is awaited until it is enabled, since the step it belongs to may still
            // be loading when the previous press returns.
            await(() -> fx(() -> !button(stage("Data Recovery Wizard"), step).isDisabled()));
            fx(() -> { button(stage("Data Recovery Wizard"), step).fire(); return null; });
        }
    }
}
