/*
 * Runs single items of the in-app self-test dialog against a backend that is started once for the
 * class and signed in as a device. Each test downloads a fresh event state. The run helper opens
 * the main window and opens Run Tests from the Help menu. It then ticks one test, sets every count
 * spinner to 1, starts the run, waits until the Run Tests button is enabled again and reads the
 * progress label. The tests check the progress text for success or failure and, where an entry is
 * created, which payment option it got.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.button;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static com.dormerix.timer.UiFixture.stage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Help > Advanced > Run Tests on the stand-in's event, whose first payment option is paid online. */
class TestRunnerTest extends UiFixture.WindowTest {
    @BeforeAll
    static void start() throws Exception {
        UiFixture.startBackend();
        UiFixture.signIn(UiFixture.DEVICE);
    }

    @AfterAll
    static void stop() throws Exception {
        UiFixture.stop();
    }

    @Test
    void addEntriesSavesTheEntryAndReportsAllPassed() throws Exception {
        EventState state = UiFixture.download();
        String progress = run(state, "Add Entries");

        // With every spinner at 1, exactly one entry is created.
        assertTrue(progress.startsWith("✓ All tests completed! Created: 1 entries"), progress);
        UIEventEntry added = state.entries.stream().filter(e -> "Test Driver 1".equals(e.getDriverName(state))).findFirst().orElseThrow();
        // The stand-in's cash option: the first one that needs no payment link.
        assertEquals(202L, added.getPaymentOptionId());
    }

    @Test
    void aFailureStaysReported() throws Exception {
        EventState state = UiFixture.download();
        // An event no one has entered yet: there is nothing to queue.
        state.entries.clear();
        String progress = run(state, "Queue Times");

        assertTrue(progress.startsWith("✗ Test failed: No entries available"), progress);
    }

    @Test
    void manualStartStopsWithNothingQueuedCompletes() throws Exception {
        EventState state = UiFixture.download();
        String progress = run(state, "Manual Start/Stops");

        // With nothing queued, manual start/stops create nothing, yet the run still reports
        // success.
        assertTrue(progress.startsWith("✓ All tests completed! Created: 0 entries, 0 run results"), progress);
    }

    /** Opens the event's main window, runs one test of one item from Help > Advanced > Run Tests and gives back its progress line. */
    private static String run(EventState state, String test) throws Exception {
        UiFixture.openMainWindow(state);
        fx(() -> { UiFixture.menuItem("Help", "Advanced", "Run Tests").fire(); return null; });
        Stage dialog = fx(() -> stage("Run Tests"));
        fx(() -> {
            CheckBox box = nodes(dialog.getScene().getRoot(), CheckBox.class).stream().filter(c -> test.equals(c.getText())).findFirst().orElseThrow();
            box.setSelected(true);
            // Every spinner, not only the chosen test's, is set to 1, so the counts in the
            // progress line are predictable.
            nodes(dialog.getScene().getRoot(), Spinner.class).forEach(s -> s.getValueFactory().setValue(1));
            button(dialog, "Run Tests").fire();
            return null;
        });
        // The button is disabled while the run is in progress; waiting until it is enabled again
        // means the run has finished.
        await(() -> fx(() -> !button(dialog, "Run Tests").isDisabled()));
        // The progress line is read as the dialog's seventh Label, so reordering the dialog's
        // labels breaks this helper.
        return fx(() -> nodes(dialog.getScene().getRoot(), Label.class).get(6).getText());
    }
}
