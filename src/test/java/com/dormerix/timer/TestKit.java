package com.dormerix.timer;

import com.dormerix.model.EventSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.google.gson.Gson;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;

/** A small event in memory and answers to the prompts of its windows, shared by the times and results tests. */
public final class TestKit {
    private static final Gson gson = new Gson();

    private TestKit() {
    }

    /** Event 7 ("Spring" today, class SS with id 1) with entries 12 (Alice, #12) and 7 (Bob, #7), no runs yet. */
    public static EventState event(String scoringType) {
        EventState state = new EventState();
        state.eventId = 7;
        // Midnight of the current day in the local offset, so withHour gives 08:00 and 18:00 of
        // that day.
        OffsetDateTime day = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
        state.event = new UIEvent(gson.fromJson("{\"id\":7,\"name\":\"Spring\",\"start_date\":\"" + day.withHour(8)
                + "\",\"end_date\":\"" + day.withHour(18) + "\",\"type\":{\"name\":\"Autocross\","
                + "\"run_result_format\":\"Run [number]\",\"allows_co_driver\":false,\"scoring_type\":\"" + scoringType + "\","
                + "\"scoring_enable_cones\":true,\"scoring_cones_prompt_note\":true,"
                + "\"classes\":[{\"id\":1,\"name\":\"Street\",\"name_short\":\"SS\"}]}}", EventSchema.class));
        state.entries = new ArrayList<>();
        entry(state, 12, "Alice");
        entry(state, 7, "Bob");
        state.runResults = new ArrayList<>();
        state.penalties = new ArrayList<>();
        state.setDefaults();
        return state;
    }

    /** An entry in class SS whose car number is its id. */
    public static void entry(EventState state, long id, String driver) {
        // The driver name is pasted into the JSON as is. A name holding a quote or backslash would
        // break the parse.
        state.entries.add(new UIEventEntry(gson.fromJson("{\"id\":" + id + ",\"event_id\":7,\"entry_class_id\":1,"
                + "\"driver_name\":\"" + driver + "\",\"vehicle_number\":" + id + "}", GetEventEntrySchema.class)));
    }

    /** A stored run of entry 12 or 7 made minutes after 10:00 today. */
    public static UIRunResult run(EventState state, long id, long entryId, int number, Integer durationMs, int minute) {
        // Seconds and nanos are zeroed so the time is exactly 10:mm. withMinute throws
        // DateTimeException outside 0–59.
        String when = Dates.formatForServer(LocalDateTime.now().withHour(10).withMinute(minute).withSecond(0).withNano(0));
        // When durationMs is null the key is left out, and the run has no time.
        UIRunResult run = new UIRunResult(gson.fromJson("{\"id\":" + id + ",\"entry_id\":" + entryId + ",\"run_number\":" + number
                + (durationMs != null ? ",\"duration_ms\":" + durationMs : "") + ",\"when\":\"" + when + "\"}", GetRunResultSchema.class));
        state.runResults.add(run);
        return run;
    }

    /** Run numbers of an entry's runs, in the order they were added to the state (not by time: runs made here are dated 10:mm today). */
    public static List<Integer> numbers(EventState state, long entryId) {
        // Entry ids are compared as text against the decimal form of entryId.
        return state.runResults.stream().filter(r -> r.getEntryId().toString().equals(String.valueOf(entryId)))
                .map(UIRunResult::getRunNumber).toList();
    }

    /** Ids of the runs the state would send as edits. */
    public static List<String> sentEdits(EventState state) {
        // Only EditRunResult events count. New runs and other changes are left out.
        return state.getUnsavedDataEvents().stream().filter(e -> e.type == AppEvent.AppEventType.EditRunResult)
                .map(e -> e.uiRunResult.getId().toString()).toList();
    }

    /** Fires the shown button whose text has the given text (shortcut buttons add their key), once it is shown. */
    public static void click(String text) throws Exception {
        await(() -> fx(() -> button(text) != null));
        fx(() -> button(text).fire());
    }

    private static ButtonBase button(String text) {
        // Returns null rather than throwing, so click() can keep polling until the button shows.
        // The first match in window order wins.
        return nodes(ButtonBase.class, b -> b.getText() != null && b.getText().contains(text)).stream().findFirst().orElse(null);
    }

    /**
     * Answers the next dialog from another thread, so a dialog that waits on the JavaFX thread
     * gets its answer: types the text, if any, then presses the button.
     */
    public static CompletableFuture<Void> answer(String text, String button) {
        // Runs on the common pool, not the JavaFX thread. Any failure is wrapped, so the returned
        // future completes exceptionally and the caller must join it to see the failure.
        return CompletableFuture.runAsync(() -> {
            try {
                await(() -> fx(() -> !nodes(DialogPane.class, p -> true).isEmpty()));
                fx(() -> {
                    // The first dialog pane in window order is the one answered.
                    DialogPane pane = nodes(DialogPane.class, p -> true).get(0);
                    if (text != null) {
                        // Only the pane's first text field is filled.
                        nodes(pane, TextField.class).get(0).setText(text);
                    }
                    // The button type's text must match exactly. orElseThrow fails when no button
                    // has that text.
                    pane.getButtonTypes().stream().filter(t -> t.getText().equals(button)).findFirst()
                            .map(t -> (Button) pane.lookupButton(t)).orElseThrow().fire();
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Picks the first entry the entry prompt finds for the search text. */
    public static void pickEntry(String search) throws Exception {
        await(() -> fx(() -> !nodes(ListView.class, l -> true).isEmpty()));
        fx(() -> {
            // The search field is a text field whose scene also holds a list view.
            TextField field = nodes(TextField.class, f -> f.getScene().lookup(".list-view") != null).get(0);
            field.setText(search);
            // setText raises no key events, so one KEY_TYPED is fired for handlers that listen for
            // typing.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, KeyEvent.CHAR_UNDEFINED, "", KeyCode.UNDEFINED, false, false, false, false));
            ListView<?> list = (ListView<?>) field.getScene().lookup(".list-view");
            // Selecting row 0 of an empty list selects nothing, and the Select click then acts on
            // no entry.
            list.getSelectionModel().select(0);
        });
        click("Select");
    }
}
