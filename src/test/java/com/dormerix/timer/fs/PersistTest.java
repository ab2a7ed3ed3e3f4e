package com.dormerix.timer.fs;

import com.dormerix.invoker.JSON;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.GenericEvent;
import com.dormerix.timer.state.WindowState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Test
    void loadAfterSaveReadsLastSave() {
        assertFalse(WindowState.exists(7));
        WindowState state = new WindowState(7);
        state.addOrUpdateWindow(new WindowState.WindowInfo(WindowState.WindowType.RESULTS, 1, 2, 300, 200, false, false, "s"));
        state.save();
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
        String lines = JSON.getGson().toJson(new GenericEvent("cleared-unsaved-events", List.of(added))) + "\n"
                + JSON.getGson().toJson(added) + "\n";
        Files.writeString(FileSystem.getFile("log-9.jsonl").toPath(), lines);

        List<AppEvent> read = new ArrayList<>();
        new LogReader("log-9").processEvents(read::add);
        assertEquals(2, read.size());
        assertNull(read.get(0).type);
        assertEquals(AppEvent.AppEventType.AddEntry, read.get(1).type);
    }
}
