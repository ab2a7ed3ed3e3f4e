/*
 * UI tests for the times table inside a TimesListWindow: adding times by hand, queueing a car for
 * auto timing, editing raw times, tossing, deleting and moving runs, blank rows, and clearing a
 * time. open clears the global auto-timing config, builds a TimingManager and the window for the
 * given event, and returns the TimesTable found inside it. The helpers reach toolbar buttons by
 * node id and the first row's cells and Options menu by walking the scene graph on the FX thread.
 * Tests then check the run objects in the event state and the edits that were queued.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.TimingDeviceType;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.windows.TimesListWindow;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.TestKit.answer;
import static com.dormerix.timer.TestKit.click;
import static com.dormerix.timer.TestKit.event;
import static com.dormerix.timer.TestKit.pickEntry;
import static com.dormerix.timer.TestKit.run;
import static com.dormerix.timer.TestKit.sentEdits;
import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static com.dormerix.timer.UiFixture.stage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The times table as the times list window shows it, with its toolbar's buttons. */
class TimesTableTest extends UiFixture.WindowTest {
    /**
     * Set by open and used later by the auto-timing test to start and finish a run by hand.
     */
    private TimingManager timingManager;

    private TimesTable open(EventState state) throws Exception {
        // Cleared so each window starts without an auto-timing device left over from another test.
        GlobalState.getInstance().autoTimingConfig = null;
        return fx(() -> {
            timingManager = new TimingManager(state);
            TimesListWindow window = new TimesListWindow(timingManager, state);
            // The window's scene is searched for its TimesTable. This throws if the window holds
            // none.
            TimesTable table = (TimesTable) nodes(window.getStage().getScene().getRoot())
                    .filter(n -> n instanceof TimesTable).findFirst().orElseThrow();
            return table;
        });
    }

    private static void toolbar(TimesTable table, String id) throws Exception {
        // Looks the button up by CSS id within the toolbar.
        fx(() -> ((Button) table.getToolbar().lookup("#" + id)).fire());
    }

    /** Types into the Raw Time cell of the first row and presses Enter. */
    private static void editRawTime(TimesTable table, String text) throws Exception {
        fx(() -> {
            TableColumn<UIRunResult, ?> raw = table.tableView.getColumns().stream()
                    .filter(c -> c.getText().equals("Raw Time")).findFirst().orElseThrow();
            table.tableView.layout();
            table.tableView.edit(0, raw);
            // The first TextField in the table is the one the edit just opened.
            TextField field = (TextField) nodes(table.tableView).filter(n -> n instanceof TextField).findFirst().orElseThrow();
            field.setText(text);
            // Enter commits the typed text.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /** Picks an item of the first row's Options menu, once the row is shown. */
    private static void option(TimesTable table, String item) throws Exception {
        // Row cells only show after a layout pulse, so the menu is waited for, not assumed.
        await(() -> fx(() -> firstRowMenu(table) != null));
        fx(() -> firstRowMenu(table).getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire());
    }

    private static MenuButton firstRowMenu(TimesTable table) {
        // Searches the cells of row index 0 and their descendants for the first MenuButton.
        // Returns null until one exists.
        return (MenuButton) nodes(table.tableView).filter(n -> n instanceof TableCell<?, ?> c && c.getIndex() == 0)
                .flatMap(UiFixture::nodes).filter(n -> n instanceof MenuButton).findFirst().orElse(null);
    }

    @Test
    void addTimeRejectsTextWithNoNumberAndStoresATypedTime() throws Exception {
        EventState state = event("FT");
        TimesTable table = open(state);
        toolbar(table, "btn-add-time");
        pickEntry("12");
        typeTime("abc");
        // The answer for the error dialog is set up before Save, because that dialog appears while
        // Save is handled.
        CompletableFuture<Void> error = answer(null, "OK");
        click("Save");
        error.get(15, TimeUnit.SECONDS);
        assertTrue(state.runResults.isEmpty(), "a time with no number is not stored");
        // After the rejected save the window must stay open and keep the typed entry.
        assertTrue(fx(() -> stage("Add Time For").isShowing()), "the window stays open, so nothing typed is lost");

        typeTime("45.2");
        click("Save");
        assertEquals(1, state.runResults.size());
        UIRunResult added = state.runResults.get(0);
        // "45.2" seconds is stored as 45200 milliseconds. It is the entry's first run, so its run
        // number is 1.
        assertEquals(45200, added.getDurationMs());
        assertEquals(1, added.getRunNumber());
        assertTrue(fx(() -> table.tableView.getItems().contains(added)));
    }

    private static void typeTime(String text) throws Exception {
        // Picks the first editable text field in the Add Time For window.
        fx(() -> nodes(stage("Add Time For").getScene().getRoot(), TextField.class).stream().filter(TextField::isEditable)
                .findFirst().orElseThrow().setText(text));
    }

    @Test
    void queuedCarIsTimedByTheStartAndFinishTriggers() throws Exception {
        EventState state = event("FT");
        TimesTable table = open(state);
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
        // A port that doesn't exist. The start and finish below are requested by hand, so timing
        // goes on without a device.
        config.portPath = "no-such-port";
        // The manager gets the config on the FX thread. GlobalState gets it too, so the queue
        // button sees auto timing as on.
        fx(() -> timingManager.handleConfigChange(config));
        GlobalState.getInstance().autoTimingConfig = config;
        try {
            toolbar(table, "btn-queue-next-car");
            pickEntry("7");
            UIRunResult car = state.runResults.get(0);
            // After queueing, the run is in state "Q". Manual start moves it to "S", and manual
            // finish moves it to "C" with a duration.
            assertEquals("Q", car.getState());
            fx(timingManager::requestManualStart);
            await(() -> "S".equals(car.getState()));
            fx(timingManager::requestManualFinish);
            await(() -> "C".equals(car.getState()));
            assertTrue(car.getDurationMs() != null && car.getDurationMs() >= 0);
        } finally {
            GlobalState.getInstance().autoTimingConfig = null;
            // Closes the interface this config opened, so later tests find no open port.
            config.getTimingInterface().close();
        }
    }

    @Test
    void editTossAndDeleteARun() throws Exception {
        EventState state = event("FT");
        UIRunResult run = run(state, 101, 12, 1, 45100, 0);
        UIRunResult other = run(state, 102, 7, 1, 47000, 1);
        TimesTable table = open(state);
        // "44.9" becomes 44900 ms on the run in row 0.
        editRawTime(table, "44.9");
        assertEquals(44900, run.getDurationMs());

        option(table, "Toss Out");
        assertTrue(run.isTossed());
        // The table hides tossed runs, so the other run is the first row now.
        CompletableFuture<Void> confirmed = answer(null, "OK");
        option(table, "Delete");
        confirmed.get(15, TimeUnit.SECONDS);
        assertEquals(List.of(run), state.runResults);
        // The newest queued event must be the delete of the other run.
        AppEvent sent = state.getUnsavedDataEvents().get(state.getUnsavedDataEventCount() - 1);
        assertEquals(AppEvent.AppEventType.DeleteRunResult, sent.type);
        assertEquals(other, sent.uiRunResult);
    }

    @Test
    void rawTimeThatIsNotATimeChangesNothing() throws Exception {
        EventState state = event("FT");
        UIRunResult run = run(state, 101, 12, 1, 45100, 0);
        TimesTable table = open(state);
        // Two dots make the text not a time. Duration and queued edits must both stay unchanged.
        editRawTime(table, "1..2");
        assertEquals(45100, run.getDurationMs());
        assertEquals(List.of(), sentEdits(state));
    }

    /** Moving Bob's run to Alice, whose tossed run the table hides, renumbers her runs and queues the move. */
    @Test
    @SuppressWarnings("unchecked")
    void changingARunsEntryWhileTheEntryHasAHiddenRunQueuesTheMove() throws Exception {
        EventState state = event("FT");
        // State "T" hides this run, so the run being moved becomes the first visible row.
        run(state, 101, 12, 1, 45100, 0).setState("T");
        UIRunResult moved = run(state, 102, 7, 1, 47000, 1);
        TimesTable table = open(state);
        fx(() -> {
            TableColumn<UIRunResult, ?> entry = table.tableView.getColumns().stream()
                    .filter(c -> c.getText().equals("Entry")).findFirst().orElseThrow();
            table.tableView.layout();
            table.tableView.edit(0, entry);
            ComboBox<UIEventEntry> box = (ComboBox<UIEventEntry>) nodes(table.tableView).filter(n -> n instanceof ComboBox).findFirst().orElseThrow();
            // Picks the entry with id 12 among the combo items; null items are skipped.
            box.getSelectionModel().select(box.getItems().stream().filter(e -> e != null && e.getId().id == 12).findFirst().orElseThrow());
            // Releasing Enter on the combo box commits the new entry.
            box.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        assertEquals(12L, moved.getEntryId().id);
        // The hidden run keeps run number 1, so the moved run becomes the second.
        assertEquals(2, moved.getRunNumber());
        assertTrue(sentEdits(state).contains("102"), sentEdits(state).toString());
    }

    /** The rows below the last run are blank: no penalty buttons to click on a run that is not there. */
    @Test
    void blankRowsShowNoPenaltyButtons() throws Exception {
        EventState state = event("FT");
        run(state, 101, 12, 1, 45100, 0);
        TimesTable table = open(state);
        // Whether each blank cell of the Penalties column has a graphic.
        List<Boolean> blankHasGraphic = fx(() -> {
            // layout creates the cells; cells from index 1 on lie below the only run.
            table.tableView.layout();
            return nodes(table.tableView).filter(n -> n instanceof TableCell<?, ?> c && c.getTableColumn() != null
                    && "Penalties".equals(c.getTableColumn().getText()) && c.getIndex() >= 1)
                    .map(n -> ((TableCell<?, ?>) n).getGraphic() != null).toList();
        });
        // Without this check, an empty list would let the next assertion pass without testing
        // anything.
        assertTrue(!blankHasGraphic.isEmpty(), "the table shows blank rows");
        assertTrue(!blankHasGraphic.contains(true), blankHasGraphic.toString());
    }

    @Test
    void aClearedRawTimeCommitsAsNoTimeWithoutThrowing() throws Exception {
        EventState state = event("FT");
        UIRunResult run = run(state, 101, 12, 1, 45100, 0);
        TimesTable table = open(state);
        // An empty raw time must commit without an exception and leave "dnf" as the run's only
        // penalty.
        editRawTime(table, "");
        assertEquals(List.of("dnf"), run.getPenalties(state).stream().map(UIPenalty::getType).toList());
    }
}
