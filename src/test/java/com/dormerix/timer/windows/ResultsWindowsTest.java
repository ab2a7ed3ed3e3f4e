/*
 * Builds a small raced event with TestKit and opens each results window on the JavaFX thread,
 * reading back what it shows. Depending on the window, that is label text, table cells, tree rows
 * or log records. The shared raced fixture gives two cars three timed runs, so fastest time,
 * best-run placing and per-run-number placing give different answers. Windows that fill their
 * tables later are polled with await before reading. The last two tests clear GlobalState's
 * auto-timing config first, then check event-bus listeners and the raw timing log.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.UiFixture;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.RawTimeEventDisposition;
import com.dormerix.timer.auto_timing.RawTimeEventRecord;
import com.dormerix.timer.auto_timing.TimingDeviceType;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.AnnouncerTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timing_core.lib.Cell;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.TestKit.event;
import static com.dormerix.timer.TestKit.run;
import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The windows that show times and results: last time, results, announcer, fun stats, timing log. */
class ResultsWindowsTest extends UiFixture.WindowTest {
    /** Alice's first run (50.0s) is slower than Bob's (45.0s); her second (40.0s) is the fastest. */
    private static EventState raced() {
        // Car 12 runs twice and car 7 once, so run 103 at 40000 ms is the fastest while run 101 at
        // 50000 ms is the slowest.
        EventState state = event("FT");
        run(state, 101, 12, 1, 50000, 0);
        run(state, 102, 7, 1, 45000, 1);
        run(state, 103, 12, 2, 40000, 2);
        return state;
    }

    private static List<String> texts(Stage stage) throws Exception {
        // Walks every node under the stage's root and keeps the text of each labeled control, so
        // the checks do not depend on layout.
        return fx(() -> nodes(stage.getScene().getRoot()).filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText()).toList());
    }

    @Test
    void lastTimeShowsEachNewRunWithTheFastestTime() throws Exception {
        EventState state = raced();
        LastTimeWindow window = fx(() -> new LastTimeWindow(state));
        assertTrue(texts(window.getStage()).containsAll(List.of("Alice #12", "40.0s", "FTOD 40.0s")));

        fx(() -> {
            // A new 39.0s run for the second entry, car #7, which beats the 40.0s best; posting it
            // through AppEvent is what updates the open window.
            UIRunResult run = new UIRunResult(state.entries.get(1).getId(), new CreateRunResultSchema().eventId(7L), ID.createLocal());
            run.setRunNumber(2);
            run.setDuration(39000);
            run.setWhenToNow();
            AppEvent.newRunResult(state, run, "manual time");
        });
        // The window now shows the new run, and the fastest time moves from 40.0s to 39.0s.
        assertTrue(texts(window.getStage()).containsAll(List.of("Bob #7", "39.0s", "FTOD 39.0s")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void resultsPlaceEachEntryByItsBestRun() throws Exception {
        EventState state = raced();
        // The table may not exist right after the window is built, so the test waits for one
        // before reading rows.
        ResultsWindow window = fx(() -> new ResultsWindow(null, state));
        await(() -> fx(() -> nodes(window.getStage().getScene().getRoot()).anyMatch(n -> n instanceof TableView)));
        List<String> rows = fx(() -> {
            TableView<Object> table = (TableView<Object>) nodes(window.getStage().getScene().getRoot())
                    .filter(n -> n instanceof TableView).findFirst().orElseThrow();
            return table.getItems().stream().map(row -> cell(table, "Driver", row) + " " + cell(table, "Place", row)
                    + " " + cell(table, "Best", row)).toList();
        });
        // Each car is placed by its best run: car 12's 40.0s beats car 7's 45.0s, even though car
        // 12's first run was the slower.
        assertEquals(List.of("Alice 1 40.0s", "Bob 2 45.0s"), rows);
    }

    private static String cell(TableView<Object> table, String column, Object row) {
        // Finds the column by its header text and casts its value to Cell, whose content is the
        // string shown.
        return ((Cell) table.getColumns().stream().filter(c -> c.getText().equals(column)).findFirst().orElseThrow()
                .getCellData(row)).content;
    }

    @Test
    @SuppressWarnings("unchecked")
    void announcerPlacesRunOneByRunOneTimesOnly() throws Exception {
        EventState state = raced();
        AnnouncerWindow window = fx(() -> new AnnouncerWindow(state));
        // Waits until all three runs are rows before reading their places.
        await(() -> fx(() -> nodes(window.getStage().getScene().getRoot()).anyMatch(n -> n instanceof TableView<?> t && t.getItems().size() == 3)));
        List<String> places = fx(() -> ((TableView<AnnouncerTable.AnnouncerRowData>) nodes(window.getStage().getScene().getRoot())
                .filter(n -> n instanceof TableView).findFirst().orElseThrow()).getItems().stream()
                .map(row -> row.runResult.getId() + ":" + row.standings.placeForRunNumber).toList());
        // Alice's 50.0s run 1 is second to Bob's 45.0s run 1, though her later run is the fastest.
        assertEquals(List.of("101:2", "102:1", "103:1"), places);
    }

    @Test
    @SuppressWarnings("unchecked")
    void funStatsNameTheFastestAndMostConsistent() throws Exception {
        EventState state = raced();
        fx(() -> new FunStatsWindow(state));
        List<String> stats = new ArrayList<>();
        fx(() -> {
            // Each child of the root is a group whose children are single stats; column 0 holds
            // the stat's name and column 1 its value.
            TreeTableView<Object> tree = nodes(TreeTableView.class, t -> true).get(0);
            tree.getRoot().getChildren().forEach(group -> group.getChildren().forEach(stat ->
                    stats.add(tree.getColumns().get(0).getCellData(stat) + ": " + tree.getColumns().get(1).getCellData(stat))));
        });
        // 5.0s deviation comes from car 12's runs of 50.0s and 40.0s, each 5.0s from their 45.0s
        // mean.
        assertTrue(stats.containsAll(List.of("Fastest Time of Day: Alice with 40.0s.", "SS: Alice with 40.0s.",
                "Most Consistent Racer: Alice with 5.0s deviation.")), stats.toString());
    }

    /** Closing a window by its title bar stops it listening for changes, as its Close button does. */
    @Test
    void windowsClosedByTheTitleBarLeaveTheEventBus() throws Exception {
        EventState state = raced();
        // Cleared before any TimingManager is built, so no device config left in the shared global
        // state is picked up.
        GlobalState.getInstance().autoTimingConfig = null;
        int before = fx(() -> GlobalState.getInstance().eventBus.size());
        List<Stage> stages = fx(() -> List.of(new AnnouncerWindow(state).getStage(), new LastTimeWindow(state).getStage(),
                new TimesListWindow(new TimingManager(state), state).getStage()));
        // Each of the three windows adds exactly one listener to the bus when built.
        assertEquals(before + 3, fx(() -> GlobalState.getInstance().eventBus.size()));
        fx(() -> stages.forEach(s -> s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST))));
        // Returning to the starting count shows that each close request removed its window's
        // listener.
        assertEquals(before, fx(() -> GlobalState.getInstance().eventBus.size()));
    }

    private static TableView<?> shownTable() {
        return nodes(TableView.class, t -> true).get(0);
    }

    @Test
    void timingLogListsEachTripWithWhatBecameOfIt() throws Exception {
        EventState state = event("FT");
        // The log is kept on disk per event, so this event is new.
        state.eventId = System.currentTimeMillis();
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
        // A port that does not exist; only the manual start path is exercised, not a working
        // device.
        config.portPath = "no-such-port";
        GlobalState.getInstance().autoTimingConfig = null;
        TimingManager manager = fx(() -> new TimingManager(state));
        fx(() -> manager.handleConfigChange(config));
        try {
            fx(() -> new RawTimeEventsWindow(state));
            // A manual start with no car queued is still logged as a trip, marked IGNORED_NO_CAR.
            fx(manager::requestManualStart);
            await(() -> fx(() -> shownTable().getItems().size() == 1));
            RawTimeEventRecord record = (RawTimeEventRecord) fx(() -> shownTable().getItems().get(0));
            assertEquals(RawTimeEventDisposition.IGNORED_NO_CAR, record.disposition);
        } finally {
            // Closes the config's timing interface even when an assertion fails.
            config.getTimingInterface().close();
        }
    }
}
