/*
 * Starts the UI test harness server on a free port and talks to it over HTTP. It checks that a
 * find by id returns only the matching node and that a click action reaches that node's handler.
 * The harness reads its port from a system property, so the property is set before start. Two
 * windows are shown, one holding only a menu bar, so the id lookup has more than one scene to
 * search.
 */
package com.dormerix.timer.testharness;

import com.dormerix.timer.UiFixture;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The test harness over HTTP, on windows of the test's own. */
class TestHarnessServerTest {

    @Test
    void anIdSelectorFindsAndClicksOnlyTheNodeWithThatId() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed at once so the harness
        // can bind that port.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("dormerix.testharness.port", String.valueOf(port));
        new TestHarnessServer().start();
        UiFixture.startFx();
        // Counted on the FX thread and read from the test thread, hence an atomic counter.
        AtomicInteger clicks = new AtomicInteger();
        fx(() -> {
            // A window with a menu bar, as the main window has, and one with the button.
            Stage menus = new Stage();
            menus.setScene(new Scene(new VBox(new MenuBar(new Menu("Options", null, new MenuItem("Reset & Logout"))))));
            menus.show();
            Button button = new Button("Check In");
            button.setId("checkin-button");
            button.setOnAction(e -> clicks.incrementAndGet());
            Stage checkIn = new Stage();
            checkIn.setScene(new Scene(new VBox(button)));
            checkIn.show();
            return null;
        });

        // The response holds one "type" key per node found. Splitting on that key gives one part
        // more than the number of keys, so subtracting one gives the match count, which must be 1.
        String found = post(port, "/find", "{\"id\":\"checkin-button\"}");
        assertEquals(1, found.split("\"type\"").length - 1, found);
        assertTrue(found.contains("\"text\":\"Check In\""), found);
        post(port, "/action", "{\"selector\":{\"id\":\"checkin-button\"},\"action\":\"click\"}");
        // The counter is awaited rather than read at once, because the handler runs on the FX
        // thread.
        await(() -> clicks.get() == 1);
        // Closes the windows shown here through the shared fixture.
        UiFixture.closeAll();
    }

    private static String post(int port, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        // Returns the body whatever the status, so callers check the content and not the code.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
