/*
 * Drives the check-in window on the shared fixture's event and checks that what the user does
 * there reaches the state and, after upload, the backend. The window reports each finished entry
 * through a callback, which these tests route into a CompletableFuture. The test thread then waits
 * up to ten seconds for it. The tests cover marking an entry paid, adding an entry with a new
 * vehicle, and ticking an add-on that must leave the paid box alone. They also cover sending a
 * payment link from Charge and replacing a segment's payment option through ChargeExecutor.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.click;
import static com.dormerix.timer.UiFixture.field;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static com.dormerix.timer.UiFixture.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Check-in and charging at check-in on the stand-in's event (entries 801 Alex, 802 Priya, 803 Sam). */
class CheckInWindowTest extends UiFixture.EventTest {
    /**
     * Completed by the window's callback with the entry it finished. JUnit makes a new test
     * instance per test by default, so each test has a future of its own.
     */
    private final CompletableFuture<UIEventEntry> reported = new CompletableFuture<>();

    @Test
    void checkingInAnEntryAsPaidReachesTheBackend() throws Exception {
        UIEventEntry sam = entry(803);
        showDetail(sam);
        fx(() -> { ((CheckBox) field("Paid:")).fire(); return null; });
        // Queued with runLater rather than run through fx, so this thread goes straight to waiting
        // on the future while the FX thread handles Done.
        Platform.runLater(() -> click("Done"));
        assertEquals(sam, reported.get(10, TimeUnit.SECONDS));
        upload(state);
        // Read from the backend's entry list for event 100 after upload, not from the local state.
        assertTrue(backendEntry(803).get("paid").getAsBoolean());
    }

    @Test
    void aNewEntryFromCheckInIsInTheEventAndReachesTheBackend() throws Exception {
        fx(() -> { new CheckInWindow(state, reported::complete); click("New Entry"); return null; });
        fx(() -> {
            ((TextField) field("Name")).setText("Kim Newcomer");
            ((TextField) field("Number")).setText("64");
            ((ComboBox<?>) field("Class")).getSelectionModel().select(0);
            nodes(CheckBox.class, c -> "Add new vehicle".equals(c.getText())).get(0).fire();
            ((TextField) field("Make")).setText("Mini");
            click("Save & Close");
            return null;
        });
        UIEventEntry added = reported.get(10, TimeUnit.SECONDS);
        assertTrue(state.entries.contains(added));
        assertTrue(added.getDisplayVehicle(state).contains("Mini"));
        upload(state);
        // Only the backend's raw entries JSON is searched for the new name.
        assertTrue(UiFixture.get("/api/events/100/entries").contains("Kim Newcomer"));
    }

    @Test
    void tickingAnAddOnKeepsThePaidBoxAsTheUserSetIt() throws Exception {
        showDetail(entry(802));
        fx(() -> {
            ((CheckBox) field("Paid:")).fire();
            nodes(CheckBox.class, c -> c.getText().startsWith("Saturday lunch")).get(0).fire();
            return null;
        });
        // An empty fx call returns only after the tasks queued on the FX thread by the add-on tick
        // have run, so the paid box is read after any reaction to the tick.
        fx(() -> null);
        assertTrue(fx(() -> ((CheckBox) field("Paid:")).isSelected()));
    }

    /** Entry 801 has an unpaid add-on and no deferred payment: Charge offers a payment link. */
    @Test
    void chargingAtCheckInSendsAPaymentLink() throws Exception {
        showDetail(entry(801));
        // Found by its id, then fired through runLater, so the wait below can poll while the FX
        // thread shows what Charge opens.
        Platform.runLater(() -> nodes(Button.class, b -> "checkin-primary-button".equals(b.getId())).get(0).fire());
        await(() -> fx(() -> !nodes(Button.class, b -> "Send".equals(b.getText())).isEmpty()));
        Platform.runLater(() -> click("Send"));
        assertEquals(entry(801), reported.get(10, TimeUnit.SECONDS));
        // Sending the link must leave unsaved changes in the state; waiting for them keeps the
        // upload from running too early.
        await(() -> fx(() -> state.getUnsavedDataEventCount() > 0));
        upload(state);
    }

    @Test
    void aReplacedPaymentOptionIsTheOneTheEntryShows() throws Exception {
        UIEventEntry sam = entry(803);
        UIEventSegment sunday = state.segments.stream().filter(s -> s.getName().equals("Sunday")).findFirst().orElseThrow();
        // Called directly with null for the other three arguments, passing the Sunday segment both
        // in the list and as the id set. Afterwards the entry's only payment option id is 202.
        fx(() -> new ChargeExecutor(state, null, null, null)
                .promptForUncoveredSegmentPaymentOptions(sam, List.of(sunday), Set.of(sunday.getId().id)));
        assertEquals(List.of(202L), sam.getPaymentOptionIds());
    }

    private UIEventEntry entry(long id) {
        // Throws if the fixture has no entry with that id, which fails the test at once.
        return state.entries.stream().filter(e -> e.getId().id == id).findFirst().orElseThrow();
    }

    private void showDetail(UIEventEntry entry) throws Exception {
        fx(() -> { new CheckInWindow(state, entry, reported::complete); click("Select"); return null; });
    }

    private static JsonObject backendEntry(long id) throws Exception {
        for (JsonElement e : JsonParser.parseString(UiFixture.get("/api/events/100/entries")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        // Fails the test when the backend list has no entry with that id.
        throw new AssertionError("no entry " + id);
    }
}
