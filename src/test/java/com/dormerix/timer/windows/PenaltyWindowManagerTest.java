/*
 * Tests the penalty editor for a single run or for a whole entry, on an in-memory event built from
 * JSON with cones and gates enabled. Each test opens a window on the JavaFX thread and presses its
 * buttons by CSS id through the local click and button helpers. It then checks what the callback
 * reports, what ends up in state.penalties and how many unsaved changes were queued. Apply commits
 * the window's pending changes, while Cancel and a title-bar close report null or false. user.home
 * points at a temporary folder for the whole class and is restored only after pending persistence
 * tasks finish.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.UiFixture;
import com.dormerix.timer.fs.PersistTaskRunner;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.dormerix.timer.UiFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class PenaltyWindowManagerTest {
    /**
     * Parses the JSON fixtures into the API schema classes that the UI objects wrap.
     */
    private static final Gson gson = new Gson();
    /**
     * The real home directory, kept so the AfterAll hook can put it back.
     */
    private static String userHome;
    @TempDir
    static Path home;

    @BeforeAll
    static void startToolkit() {
        // Applied changes are saved and logged under the user's home.
        userHome = System.getProperty("user.home");
        // Set before the toolkit starts and before any window opens, so files written when changes
        // are applied go to the temporary folder.
        System.setProperty("user.home", home.toString());
        UiFixture.startFx();
    }

    @AfterAll
    static void restoreHome() {
        // Waits for queued saves first, so none of them writes under the real home after it is
        // restored.
        PersistTaskRunner.getInstance().waitForPending();
        System.setProperty("user.home", userHome);
    }

    /** Entry 11 with run 101, which has one cone. Cones and gates are enabled. */
    private static EventState event() {
        EventState state = new EventState();
        state.eventId = 7;
        // Both scoring flags are on so the window offers the cone and gate buttons that these
        // tests press.
        state.event = new UIEvent(gson.fromJson("{\"id\":7,\"name\":\"Spring\",\"type\":{\"name\":\"Autocross\","
                + "\"scoring_enable_cones\":true,\"scoring_enable_gates\":true}}", EventSchema.class));
        state.entries = new ArrayList<>(List.of(new UIEventEntry(gson.fromJson(
                "{\"id\":11,\"event_id\":7,\"driver_name\":\"Alice\",\"vehicle_number\":5}", GetEventEntrySchema.class))));
        state.runResults = new ArrayList<>(List.of(new UIRunResult(gson.fromJson(
                "{\"id\":101,\"entry_id\":11,\"run_number\":1,\"duration_ms\":45100}", GetRunResultSchema.class))));
        state.penalties = new ArrayList<>(List.of(new UIPenalty(gson.fromJson(
                "{\"id\":501,\"entry_id\":11,\"run_result_id\":101,\"type\":\"cone\",\"duration_ms\":2000}", GetPenaltySchema.class))));
        state.setDefaults();
        return state;
    }

    @Test
    void applySendsTheRunsChangesAndReportsItsPenalties() throws Exception {
        EventState state = event();
        UIRunResult run = state.runResults.get(0);
        CompletableFuture<List<UIPenalty>> reported = new CompletableFuture<>();
        // Opened on a run result, so only that run's penalties are edited; the callback receives
        // the final list on Apply.
        fx(() -> { new PenaltyWindowManager().open(state, run, reported::complete); return null; });
        // Removing the one cone and adding a gate are both held in the window until Apply, as the
        // next two checks show.
        click("penalties-remove-cone-button");
        click("penalties-add-gate-button");
        assertFalse(reported.isDone());
        assertEquals(List.of("cone"), types(state.penalties), "nothing is sent before Apply");
        click("penalties-apply-button");

        assertEquals(List.of("gate"), types(reported.get(5, TimeUnit.SECONDS)));
        assertEquals(List.of("gate"), types(state.penalties));
        assertEquals(run.getId(), state.penalties.get(0).getRunResultId());
        // Two queued changes: one for removing penalty 501 and one for adding the gate.
        assertEquals(2, state.getUnsavedDataEventCount());
    }

    @Test
    void applyForAnEntryAddsPenaltiesToTheEntryAndReportsAllOfIt() throws Exception {
        EventState state = event();
        CompletableFuture<List<UIPenalty>> reported = new CompletableFuture<>();
        // Opened on the entry rather than a run, so any added penalty belongs to the entry.
        fx(() -> { new PenaltyWindowManager().open(state, state.entries.get(0), reported::complete); return null; });
        click("penalties-add-cone-button");
        click("penalties-apply-button");

        // The report holds the run's existing cone 501 as well as the new cone, which is the
        // entry's whole list.
        assertEquals(List.of("cone", "cone"), types(reported.get(5, TimeUnit.SECONDS)));
        // The new penalty is appended after 501, so it sits at index 1; a null run result id marks
        // it as belonging to the entry alone.
        UIPenalty added = state.penalties.get(1);
        assertNull(added.getRunResultId());
        assertEquals(state.entries.get(0).getId(), added.getEntryId());
    }

    @Test
    void cancelSendsNothingAndReportsNull() throws Exception {
        EventState state = event();
        CompletableFuture<List<UIPenalty>> reported = new CompletableFuture<>();
        fx(() -> { new PenaltyWindowManager().open(state, state.runResults.get(0), reported::complete); return null; });
        click("penalties-add-gate-button");
        click("penalties-cancel-button");

        // Cancel completes the callback with null, not an empty list, and queues no change.
        assertNull(reported.get(5, TimeUnit.SECONDS));
        assertEquals(List.of("cone"), types(state.penalties));
        assertEquals(0, state.getUnsavedDataEventCount());
    }

    /** Shift held down while C is pressed twice removes a cone each time. */
    @Test
    void holdingShiftAndPressingCTwiceRemovesTwoCones() throws Exception {
        EventState state = event();
        UIRunResult run = state.runResults.get(0);
        // A second cone on run 101, so that each of the two removals has a cone to take.
        state.penalties.add(new UIPenalty(gson.fromJson(
                "{\"id\":502,\"entry_id\":11,\"run_result_id\":101,\"type\":\"cone\",\"duration_ms\":2000}", GetPenaltySchema.class)));
        CompletableFuture<List<UIPenalty>> reported = new CompletableFuture<>();
        fx(() -> { new PenaltyWindowManager().open(state, run, reported::complete); return null; });
        fx(() -> {
            Scene scene = button("penalties-apply-button").getScene();
            // Shift is pressed once and never released, and both C releases carry the shift flag,
            // so each release counts as a shift-C removal.
            Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.SHIFT, true, false, false, false));
            Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_RELEASED, "C", "C", KeyCode.C, true, false, false, false));
            Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_RELEASED, "C", "C", KeyCode.C, true, false, false, false));
            return null;
        });
        click("penalties-apply-button");

        // Both cones are gone, so the reported list and the state's list are both empty.
        assertEquals(List.of(), reported.get(5, TimeUnit.SECONDS));
        assertEquals(List.of(), types(state.penalties));
    }

    /** A manager kept across windows (as the add-time window does) loses only this window's changes. */
    @Test
    void closingTheWindowReportsFalseAndPutsTheManagerBack() throws Exception {
        EventState state = event();
        UIRunResult run = state.runResults.get(0);
        // Built outside any window and given a gate before a window opens, so that gate predates
        // the window and has to survive the close.
        PenaltyManager manager = new PenaltyManager(state, false, run.getEntryId(), run, run.getPenalties(state));
        manager.addGate();
        CompletableFuture<Boolean> reported = new CompletableFuture<>();
        // The window is built straight on the manager; its callback reports a Boolean rather than
        // a penalty list.
        fx(() -> { new PenaltiesWindow(manager, reported::complete); return null; });
        click("penalties-remove-cone-button");
        click("penalties-add-cone-button");
        fx(() -> {
            Stage stage = (Stage) button("penalties-apply-button").getScene().getWindow();
            // Fires the same close request that the title bar sends.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });

        // Closing reports false and undoes only this window's cone removal and cone addition, so
        // the list is the original cone plus the earlier gate.
        assertFalse(reported.get(5, TimeUnit.SECONDS));
        assertEquals(List.of("cone", "gate"), types(manager.getFinalPenalties()));
        assertEquals(List.of(), manager.removedPenalties);
    }

    /**
     * Reduces penalties to their type strings so that kind and order can be compared as one list.
     */
    private static List<String> types(List<UIPenalty> penalties) {
        return penalties.stream().map(UIPenalty::getType).toList();
    }

    /**
     * Fires the button on the JavaFX thread and waits for it, so state can be checked right after.
     */
    private static void click(String id) throws Exception {
        fx(() -> { button(id).fire(); return null; });
    }

    private static Button button(String id) {
        // Searches every open window, because the penalty editor is its own stage; the first
        // window with a Button under that id wins.
        for (Window window : Window.getWindows()) {
            Node node = window.getScene() == null ? null : window.getScene().lookup("#" + id);
            if (node instanceof Button button) {
                return button;
            }
        }
        throw new AssertionError("no open window has #" + id);
    }
}
