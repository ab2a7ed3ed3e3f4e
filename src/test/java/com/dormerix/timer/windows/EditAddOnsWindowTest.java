/*
 * Drives the registration add-ons window for entry 801 on the JavaFX thread and makes its
 * registration also pay for entry 802. It then checks the result in three places: the local state,
 * the window's close callback and the backend. The steps must run in order: build the window and
 * type the search inside one fx call, then queue Select with runLater, then wait for the
 * payment-option dialog and confirm it, and only then close and upload.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRegistration;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.click;
import static com.dormerix.timer.UiFixture.dialogs;
import static com.dormerix.timer.UiFixture.field;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Edit Add-ons (the registration window) on the stand-in's event. */
class EditAddOnsWindowTest extends UiFixture.EventTest {
    /** Alex's registration pays for Priya's entry with the weekend entry (201) instead of her gate option (202). */
    @Test
    void payingForAnotherEntryChangesTheOptionItShowsAndReachesTheBackend() throws Exception {
        UIEventEntry alex = state.entries.stream().filter(e -> e.getId().id == 801).findFirst().orElseThrow();
        UIEventEntry priya = state.entries.stream().filter(e -> e.getId().id == 802).findFirst().orElseThrow();
        UIRegistration registration = state.getOwningRegistrationForEntry(alex);
        // Completed by the window's close callback; the test requires it to be true within ten
        // seconds of clicking Close.
        CompletableFuture<Boolean> changed = new CompletableFuture<>();
        fx(() -> {
            new EditAddOnsWindow(state, registration, alex.getId(), "Alex", changed::complete);
            ComboBox<?> options = field("Payment Option:");
            // Index 0 must be the weekend option 201, or the later check on entry 802's payment
            // options fails.
            options.getSelectionModel().select(0);
            click("Pay For Existing Entry");
            TextField search = nodes(TextField.class, t -> t.getPromptText() != null && t.getPromptText().startsWith("Enter car #")).get(0);
            search.setText("Shah");
            // Setting the text fires no key event, so a KEY_TYPED event is sent by hand to make
            // the search run.
            search.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "", "", KeyCode.UNDEFINED, false, false, false, false));
            return null;
        });
        // Queued without waiting, because Select leads to a dialog that the test thread has to see
        // and answer itself.
        Platform.runLater(() -> click("Select"));
        await(() -> fx(() -> dialogs("Entry has different payment option").size() == 1));
        fx(() -> { click("OK"); return null; });
        // The registration holds both 801 and 802 only after the confirmed choice is applied, so
        // this wait also covers the OK click taking effect.
        await(() -> fx(() -> registration.getEntryIds().size() == 2));

        assertEquals(List.of(201L), priya.getPaymentOptionIds());
        fx(() -> { click("Close"); return null; });
        assertTrue(changed.get(10, TimeUnit.SECONDS));
        UiFixture.upload(state);
        // Spaces are removed so the id list matches however the JSON is spaced.
        assertTrue(UiFixture.get("/api/events/100/registrations").replace(" ", "").contains("[801,802]"));
    }
}
