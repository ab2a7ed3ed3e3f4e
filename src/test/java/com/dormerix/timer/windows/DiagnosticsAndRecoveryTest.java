package com.dormerix.timer.windows;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.fs.PersistTaskRunner;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.nio.file.Path;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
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
    private static String userHome;
    /** The event log the recovery scans starts empty. */
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        UiFixture.startBackend();
        UiFixture.signIn(UiFixture.DEVICE);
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
        await(() -> fx(() -> state.entries.size() == 3));
    }

    @Test
    void aDeletedEntryIsRecoveredAndSynced() throws Exception {
        EventState state = UiFixture.download();
        UIEventEntry entry = state.entries.get(0);
        String driver = entry.getDriverName(state);
        // Deleted as the entries table's delete button does.
        fx(() -> {
            state.entries.remove(entry);
            AppEvent.deleteEventEntry(state, entry);
            return null;
        });
        PersistTaskRunner.getInstance().waitForPending();

        UiFixture.openMainWindow(state);
        fx(() -> { UiFixture.menuItem("Tools", "Recover Deleted Data").fire(); return null; });
        for (String step : new String[] {"Next >", "Select All", "Next >", "Recover Items"}) {
            await(() -> fx(() -> !button(stage("Data Recovery Wizard"), step).isDisabled()));
            fx(() -> { button(stage("Data Recovery Wizard"), step).fire(); return null; });
        }
        await(() -> fx(() -> UiFixture.texts(stage("Data Recovery Wizard")).contains("Recovery and Synchronization Complete")));
        assertEquals(3, state.entries.size());
        assertTrue(state.entries.stream().anyMatch(e -> driver.equals(e.getDriverName(state))), driver);
    }
}
