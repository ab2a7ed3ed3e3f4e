/*
 * Tests CSV export and file-name cleaning in Exporter. The first test builds tables on the JavaFX
 * thread and passes the result back through a CompletableFuture. It then checks the exact CSV
 * text: visible headers only, quoting of commas and quotes, CRLF line ends and a blank line
 * between tables. The second test checks that slashes in an offered file name are removed.
 */
package com.dormerix.timer;

import com.dormerix.model.EventSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.mainwindow_components.columns.EventEntryPenaltiesColumn;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.PenaltyWindowManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExporterTest {
    private static final Gson gson = new Gson();

    /**
     * Runs once before the tests, which post work to the JavaFX thread with Platform.runLater.
     */
    @BeforeAll
    static void startToolkit() {
        UiFixture.startFx();
    }

    @Test
    void csvHoldsVisibleHeadersAndTheTextTheCellsShow() throws Exception {
        EventState state = new EventState();
        state.eventId = 7;
        state.event = new UIEvent(gson.fromJson("{\"id\":7,\"name\":\"Spring\",\"type\":{\"name\":\"Autocross\"}}", EventSchema.class));
        UIEventEntry doe = entry(11, "Doe, Jane");
        UIEventEntry roe = entry(12, "Roe \"RJ\"");
        state.entries = new ArrayList<>(List.of(doe, roe));
        // Both penalties belong to entry 11, so only that entry's row has penalties and entry 12's
        // cell stays empty.
        state.penalties = new ArrayList<>(List.of(
                new UIPenalty(gson.fromJson("{\"id\":1,\"entry_id\":11,\"run_result_id\":5,\"type\":\"cone\",\"duration_ms\":2000}", GetPenaltySchema.class)),
                new UIPenalty(gson.fromJson("{\"id\":2,\"entry_id\":11,\"run_result_id\":5,\"type\":\"dnf\"}", GetPenaltySchema.class))));
        state.setDefaults();

        CompletableFuture<String> csv = new CompletableFuture<>();
        // Controls are built and read on the FX thread; any throw is passed to the future, so the
        // test fails with it instead of waiting out the timeout.
        Platform.runLater(() -> {
            try {
                TableView<UIEventEntry> entries = new TableView<>(FXCollections.observableArrayList(doe, roe));
                TableColumn<UIEventEntry, String> driver = new TableColumn<>("Driver");
                driver.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDriverName(state)));
                TableColumn<UIEventEntry, String> hidden = new TableColumn<>("Hidden");
                // A hidden column must be left out of both the header and the rows.
                hidden.setVisible(false);
                // The penalties column shows its text in a label graphic, not as the cell's text.
                entries.getColumns().addAll(List.of(driver, hidden, new EventEntryPenaltiesColumn(state, new PenaltyWindowManager())));

                TableView<String> other = new TableView<>(FXCollections.observableArrayList("STR"));
                TableColumn<String, String> compClass = new TableColumn<>("Class");
                compClass.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()));
                other.getColumns().add(compClass);

                csv.complete(Exporter.toCsv(List.of(entries, other)));
            } catch (Throwable t) {
                csv.completeExceptionally(t);
            }
        });

        // Built from both penalties, which all belong to entry 11.
        String doePenalties = UIPenalty.humanReadableFormat(state.penalties);
        // A comma or quote forces quoting and quotes are doubled, e.g. Roe "RJ" becomes "Roe
        // ""RJ""". The empty penalties cell leaves a trailing comma, rows end in CRLF, and one
        // empty line separates the two tables.
        assertEquals("Driver,Penalties\r\n"
                + "\"Doe, Jane\"," + doePenalties + "\r\n"
                + "\"Roe \"\"RJ\"\"\",\r\n"
                + "\r\n"
                + "Class\r\n"
                + "STR\r\n", csv.get(10, TimeUnit.SECONDS));
    }

    @Test
    void theOfferedFileNameHoldsNoSlashFromTheEventsDates() {
        UIEvent event = new UIEvent(gson.fromJson("{\"id\":7,\"name\":\"Spring\",\"start_date\":\"2026-06-13T08:00:00-05:00\","
                + "\"end_date\":\"2026-06-14T17:00:00-05:00\",\"type\":{\"name\":\"Autocross\"}}", EventSchema.class));
        String offered = String.format("entries-%s.csv", event);
        // Precondition: the event's string form puts a slash into the offered name, so the check
        // below tests real cleaning.
        assertTrue(offered.contains("/"), offered);
        // The slash must go while the prefix and the .csv extension stay.
        String name = Exporter.fileName(offered);
        assertFalse(name.contains("/"), name);
        assertTrue(name.startsWith("entries-Spring") && name.endsWith(".csv"), name);
    }

    /**
     * Double quotes in the driver name are backslash-escaped so the JSON stays valid.
     */
    private static UIEventEntry entry(long id, String driver) {
        return new UIEventEntry(gson.fromJson("{\"id\":" + id + ",\"event_id\":7,\"driver_name\":\"" + driver.replace("\"", "\\\"") + "\"}", GetEventEntrySchema.class));
    }
}
