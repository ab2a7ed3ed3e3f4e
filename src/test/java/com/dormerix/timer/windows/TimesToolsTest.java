/*
 * Exercises the Tools-menu windows that bulk-queue, trim, de-duplicate and finalize runs, plus the
 * penalty window's cone button, on small events built with TestKit. Each window is opened on the
 * JavaFX thread and driven through TestKit's click, answer and pickEntry helpers. Each answer is
 * registered before the action that opens its dialog, so the reply is ready when the dialog
 * appears. Results are read back as per-car run numbers and, through sentEdits, as the ids of runs
 * whose edits were sent.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.DNFFiller;
import com.dormerix.timer.state.EventState;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.TestKit.answer;
import static com.dormerix.timer.TestKit.click;
import static com.dormerix.timer.TestKit.entry;
import static com.dormerix.timer.TestKit.event;
import static com.dormerix.timer.TestKit.numbers;
import static com.dormerix.timer.TestKit.pickEntry;
import static com.dormerix.timer.TestKit.run;
import static com.dormerix.timer.TestKit.sentEdits;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Tools menu's jobs on times: bulk queue, trim runs, clean duplicates, finalize DNFs; and cone penalties. */
class TimesToolsTest extends UiFixture.WindowTest {
    /** Sets the spinner that follows the given label. */
    @SuppressWarnings("unchecked")
    private static void spin(String label, int to) throws Exception {
        // Finds the spinner whose parent also holds a Label with exactly that text, then sets its
        // value directly.
        fx(() -> ((Spinner<Integer>) nodes(Spinner.class, n -> n.getParent().getChildrenUnmodifiable().stream()
                .anyMatch(l -> l instanceof Label t && t.getText().equals(label))).get(0)).getValueFactory().setValue(to));
    }

    private static void addCar(String number, String times) throws Exception {
        click("Add Car");
        // Registered before pickEntry because picking the car opens the prompt for how many times
        // it runs.
        CompletableFuture<Void> count = answer(times, "OK");
        pickEntry(number);
        count.get(15, TimeUnit.SECONDS);
    }

    @Test
    void bulkQueueNumbersEachCarsRunsFromItsOwnCount() throws Exception {
        EventState state = event("FT");
        run(state, 101, 7, 1, 45000, 0);
        fx(() -> new BulkQueueWindow(state).showWindow());
        addCar("12", "2");
        addCar("7", "1");
        spin("Pattern Repeat Count:", 2);
        // Queue All opens two OK dialogs in turn; the second answer is registered only after the
        // first completes.
        CompletableFuture<Void> confirmed = answer(null, "OK").thenCompose(v -> answer(null, "OK"));
        click("Queue All");
        confirmed.get(15, TimeUnit.SECONDS);

        // Car 12 had no runs: 2 per pattern, repeated twice, gives 1 to 4. Car 7 already had run
        // 1, so its 1 per pattern, repeated twice, gives 1, 2, 3.
        assertEquals(List.of(1, 2, 3, 4), numbers(state, 12));
        assertEquals(List.of(1, 2, 3), numbers(state, 7));
        // Every run without a duration is a queued one, in state Q.
        assertTrue(state.runResults.stream().filter(r -> r.getDurationMs() == null).allMatch(r -> "Q".equals(r.getState())));
    }

    /** #12 has runs numbered 1 and 3 (run 2 was deleted); #7's runs 1 and 2 come between them. */
    private static EventState gappedRuns() {
        EventState state = event("FT");
        run(state, 101, 12, 1, 45000, 0);
        run(state, 102, 7, 1, 46000, 1);
        run(state, 103, 12, 3, 44000, 2);
        run(state, 104, 7, 2, 45500, 3);
        return state;
    }

    @Test
    void trimRunsRenumbersOnlyTheTrimmedCarAndSendsItsChangedRuns() throws Exception {
        EventState state = gappedRuns();
        // Car 12 now has runs 1, 3 and 4, which is one over the limit of 2 set below.
        run(state, 105, 12, 4, 43000, 4);
        fx(() -> new TrimRunsWindow(state).showWindow());
        spin("Maximum runs per entry per day:", 2);
        click("Preview Changes");
        click("Apply Changes");

        assertEquals(List.of(1, 2), numbers(state, 12));
        assertEquals(List.of(1, 2), numbers(state, 7));
        // Only run 103 is sent as an edit, because its number drops from 3 to 2, while car 7's
        // runs already read 1 and 2.
        assertEquals(List.of("103"), sentEdits(state));
    }

    @Test
    void cleanDuplicatesDeletesTheDuplicateAndRenumbersOnlyTheKeptCar() throws Exception {
        EventState state = gappedRuns();
        // Entry 13 repeats the driver name of entry 12, making it a duplicate by name.
        entry(state, 13, "Alice");
        run(state, 106, 13, 1, 50000, 5);
        fx(() -> new CleanDuplicateEntriesWindow(state).showWindow());
        click("Scan for Duplicates");
        click("Apply Changes");

        // Entry 13 is gone, and entry 12's gapped runs close to 1 and 2, with only run 103 sent as
        // an edit.
        assertEquals(List.of("12", "7"), state.entries.stream().map(e -> e.getId().toString()).toList());
        assertEquals(List.of(1, 2), numbers(state, 12));
        assertEquals(List.of(1, 2), numbers(state, 7));
        assertEquals(List.of("103"), sentEdits(state));
    }

    @Test
    void finalizeAddsTheMissingDnfRuns() throws Exception {
        EventState state = event("CM");
        entry(state, 13, "Carl");
        run(state, 101, 12, 1, 45000, 0);
        run(state, 102, 12, 2, 44000, 2);
        run(state, 103, 13, 1, 47000, 3);
        run(state, 104, 13, 2, 46500, 4);
        run(state, 105, 7, 1, 46000, 1);
        // As the main window's Finalize Results item joins them.
        fx(() -> new DNFSummaryWindow(state, DNFFiller.fill(state, true), true, () -> DNFFiller.fill(state, false)));
        click("Apply Changes");

        // Cars 12 and 13 have two runs but car 7 only one, so the one DNF run appended, at index
        // 5, becomes car 7's run 2.
        UIRunResult added = state.runResults.get(5);
        assertEquals(List.of(1, 2), numbers(state, 7));
        assertEquals(List.of("dnf"), added.getPenalties(state).stream().map(UIPenalty::getType).toList());
    }

    @Test
    void cancellingTheConeNumberPromptAddsNoCone() throws Exception {
        EventState state = event("FT");
        UIRunResult run = run(state, 101, 12, 1, 45000, 0);
        fx(() -> new PenaltyWindowManager().open(state, run, changes -> { }));
        // The cone button asks for a cone number; answering Cancel must leave the run with no
        // penalty, even after Apply.
        CompletableFuture<Void> cancelled = answer(null, "Cancel");
        click("+ Cone");
        cancelled.get(15, TimeUnit.SECONDS);
        click("Apply");
        assertTrue(run.getPenalties(state).isEmpty());
    }
}
