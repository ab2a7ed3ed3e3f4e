/*
 * Tests reading and writing on-disk state: window layouts, the JSONL event log, event files
 * without lists, and the scanners that rebuild history from the log. The whole class points the
 * user.home property at a JUnit temporary directory and restores it afterwards. Each test writes
 * its files through FileSystem.getFile. The logged and writeLog helpers write AppEvents the same
 * way the log holds them, one JSON object per line, so the scanners can be fed a chosen sequence
 * of events.
 */
package com.dormerix.timer.fs;

import com.dormerix.invoker.JSON;
import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.timer.TestKit;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppEvent.AppEventType;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GenericEvent;
import com.dormerix.timer.state.WindowState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PersistTest {
    @TempDir
    static Path home;
    private static String realHome;

    @BeforeAll
    static void useTempHome() {
        // Saved so @AfterAll can put the real home back for later test classes.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Test
    void loadAfterSaveReadsLastSave() {
        // Event id 7 must have no saved layout yet, or the test would be reading an older file.
        assertFalse(WindowState.exists(7));
        WindowState state = new WindowState(7);
        state.addOrUpdateWindow(new WindowState.WindowInfo(WindowState.WindowType.RESULTS, 1, 2, 300, 200, false, false, "s"));
        state.save();
        // Same window type with x moved from 1 to 5. The assertions below expect this to replace
        // the first entry, not add a second one.
        state.addOrUpdateWindow(new WindowState.WindowInfo(WindowState.WindowType.RESULTS, 5, 2, 300, 200, false, false, "s"));
        state.save();

        assertTrue(WindowState.exists(7));
        List<WindowState.WindowInfo> windows = WindowState.load(7).getWindows();
        assertEquals(1, windows.size());
        assertEquals(5, windows.get(0).x);
    }

    @Test
    void logReaderKeepsReadingPastGenericEvents() throws Exception {
        AppEvent added = new AppEvent();
        added.type = AppEvent.AppEventType.AddEntry;
        // A GenericEvent line comes before a plain AppEvent line. The reader must turn the first
        // into an AppEvent with a null type and still go on to the second.
        String lines = JSON.getGson().toJson(new GenericEvent("cleared-unsaved-events", List.of(added))) + "\n"
                + JSON.getGson().toJson(added) + "\n";
        Files.writeString(FileSystem.getFile("log-9.jsonl").toPath(), lines);

        List<AppEvent> read = new ArrayList<>();
        new LogReader("log-9").processEvents(read::add);
        assertEquals(2, read.size());
        assertNull(read.get(0).type);
        assertEquals(AppEvent.AppEventType.AddEntry, read.get(1).type);
    }

    @Test
    void eventFileWithoutEntriesPenaltiesOrRunsLoadsWithEmptyLists() throws Exception {
        // A file holding only eventId. The assertions require the missing lists to load as empty
        // lists, not as null.
        Files.writeString(FileSystem.getFile("dormerix-event-8.json").toPath(), "{\"eventId\":8}");
        EventState state = EventState.loadFromDisk(8);
        assertEquals(List.of(), state.entries);
        assertEquals(List.of(), state.penalties);
        assertEquals(List.of(), state.runResults);
    }

    @Test
    void itemsDeletedAfterTheirAddAreListedForRecoveryUnlessAddedAgain() throws Exception {
        EventState state = TestKit.event("FT");
        UIRunResult deleted = TestKit.run(state, 31, 12, 1, 50000, 1);
        UIRunResult undone = TestKit.run(state, 32, 12, 2, 49000, 2);
        UIEventEntry bob = state.entries.get(1);
        // Run 31 is deleted and stays deleted. Run 32 is deleted and then added again. The entry
        // is added and then deleted. Only the items still deleted at the end of the log may be
        // listed.
        writeLog(state, logged(AppEventType.AddRunResult, deleted), logged(AppEventType.AddRunResult, undone),
                logged(AppEventType.AddEntry, bob), logged(AppEventType.DeleteRunResult, deleted),
                logged(AppEventType.DeleteRunResult, undone), logged(AppEventType.AddRunResult, undone),
                logged(AppEventType.DeleteEntry, bob));

        List<DeletedItemScanner.DeletedItem> items = new DeletedItemScanner(state).scanForDeletedItems();
        // Each item becomes "type id", with the id taken from the run or the entry in its delete
        // event. The list is sorted so the order the scanner returns doesn't matter.
        assertEquals(List.of("Entry 7", "Run Result 31"), items.stream().map(i -> i.getItemType() + " "
                + (i.getDeleteEvent().uiRunResult != null ? i.getDeleteEvent().uiRunResult.getId() : i.getDeleteEvent().uiEventEntry.getId()))
                .sorted().toList());
    }

    @Test
    void entryEventsKeepEveryEventOfAPenaltyTiedOnlyThroughARun() throws Exception {
        EventState state = TestKit.event("FT");
        UIRunResult run = TestKit.run(state, 31, 12, 1, 50000, 1);
        // The penalty points only at the run (entry id argument is null). Collecting by the run's
        // entry must still find it through the run.
        UIPenalty cone = new UIPenalty(ID.createLocal(), new CreatePenaltySchema().eventId(7L).type("cone").durationMs(2000), run.getId(), null);
        AppEvent added = logged(AppEventType.AddPenalty, cone);
        AppEvent edited = logged(AppEventType.EditPenalty, cone);
        writeLog(state, logged(AppEventType.AddRunResult, run), added, edited);

        List<AppEvent> events = new RelatedEventCollector(state).collectEntryEvents(run.getEntryId()).getAllEvents();
        assertEquals(List.of(AppEventType.AddRunResult, AppEventType.AddPenalty, AppEventType.EditPenalty),
                events.stream().map(e -> e.type).toList());
    }

    /**
     * Anything that is not a run or an entry is cast to UIPenalty, so any other type throws
     * ClassCastException.
     */
    private static AppEvent logged(AppEventType type, Object item) {
        AppEvent event = new AppEvent();
        event.type = type;
        if (item instanceof UIRunResult run) {
            event.uiRunResult = run;
        } else if (item instanceof UIEventEntry entry) {
            event.uiEventEntry = entry;
        } else {
            event.uiPenalty = (UIPenalty) item;
        }
        return event;
    }

    /** The event's log as LogWriter writes it: one event per line of JSON. */
    private static void writeLog(EventState state, AppEvent... events) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (AppEvent event : events) {
            lines.append(JSON.getGson().toJson(event)).append('\n');
        }
        // Named log-<eventId>.jsonl, the same pattern the log reader test uses with "log-9".
        Files.writeString(FileSystem.getFile("log-" + state.eventId + ".jsonl").toPath(), lines);
    }
}
