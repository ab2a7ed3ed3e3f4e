/*
 * Runs the AI chat window against an in-process HTTP server that picks its reply from words in the
 * request body. Each test opens a fresh chat window on a small event, types into its first text
 * area and presses Send. It then waits for Send to be enabled again, taken as the sign that the
 * reply has ended, and reads all the window's text. Replies are server-sent event lines: content
 * pieces, a done event, an error event, or an approval request that raises a dialog. One reply is
 * instead a plain 500 status. The server starts once for the class and stops after all tests.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventSchema;
import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.EventState;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.button;
import static com.dormerix.timer.UiFixture.dialogs;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static com.dormerix.timer.UiFixture.stage;
import static com.dormerix.timer.UiFixture.texts;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The AI chat against a small chat server of the test's own, which answers by the message sent. */
class ChatWindowTest extends UiFixture.WindowTest {
    /**
     * Shared by all tests and bound to one fixed port for the whole class.
     */
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // Outside production the chat talks to localhost:8080.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        // The body is read in full before any header is sent. The reply depends only on which
        // trigger phrase the user's message contains.
        server.createContext("/api/ai/chat", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // try-with-resources closes the exchange as well as the body stream, ending the
            // response on every path, the early return included.
            try (exchange; OutputStream out = exchange.getResponseBody()) {
                if (request.contains("status please")) {
                    // A response length of 0 makes the body chunked, of any size.
                    exchange.sendResponseHeaders(500, 0);
                    out.write("boom".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                exchange.sendResponseHeaders(200, 0);
                // Each event is a data line followed by a blank line. The rename reply streams
                // text, then asks for approval of one tool call, and sends no done. The default
                // reply ends with a bare done event, which must not show up as text.
                out.write((request.contains("event please")
                        ? "data: {\"type\":\"error\",\"message\":\"Model unavailable\"}\n\n"
                        : request.contains("rename please")
                        ? "data: {\"type\":\"content\",\"content\":\"I will rename it.\"}\n\n"
                                + "data: {\"type\":\"approval_required\",\"tool_calls\":[{\"id\":\"t1\",\"name\":\"rename_event\",\"description\":\"Rename Spring to Summer\"}]}\n\n"
                        : "data: {\"type\":\"content\",\"content\":\"Hello there\"}\n\ndata: {\"type\":\"done\"}\n\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void aReplyEndingInABareDoneShowsItsTextAndNoJson() throws Exception {
        Stage chat = open();
        String shown = send(chat, "hello");
        assertTrue(shown.contains("Hello there"), shown);
        assertFalse(shown.contains("done"), shown);
    }

    @Test
    void anErrorStatusAndAnErrorEventStayShown() throws Exception {
        Stage chat = open();
        // Both messages go to the same window, so the second text also holds the first reply; only
        // the error event's message is checked there.
        assertTrue(send(chat, "status please").contains("Error: boom"));
        assertTrue(send(chat, "event please").contains("Model unavailable"));
    }

    @Test
    void aCancelledApprovalKeepsTheStreamedTextWithTheCancelNote() throws Exception {
        Stage chat = open();
        fx(() -> {
            nodes(chat.getScene().getRoot(), TextArea.class).get(0).setText("rename please");
            button(chat, "Send").fire();
            return null;
        });
        // The approval dialog is found by its header text. Cancelling it must end the reply and
        // re-enable Send without dropping the text already streamed.
        await(() -> fx(() -> dialogs("The AI wants to make changes:").size() == 1));
        fx(() -> {
            ((Button) dialogs("The AI wants to make changes:").get(0).lookupButton(ButtonType.CANCEL)).fire();
            return null;
        });
        await(() -> fx(() -> !button(chat, "Send").isDisabled()));
        String shown = fx(() -> texts(chat));
        assertTrue(shown.contains("I will rename it.") && shown.contains("(Action cancelled by user)"), shown);
    }

    private static Stage open() throws Exception {
        EventState state = new EventState();
        state.eventId = 7;
        // Only the event id and name are set; nothing else of the state is filled in.
        state.event = new UIEvent(new Gson().fromJson("{\"id\":7,\"name\":\"Spring\"}", EventSchema.class));
        return fx(() -> {
            // The window is made on the FX thread and then found among the open stages by its
            // title, because the constructed object is not kept.
            new ChatWindow(state);
            return stage("AI Assistant");
        });
    }

    /** Sends a message as the user does and gives back the window's text once the reply has ended. */
    private static String send(Stage chat, String message) throws Exception {
        fx(() -> {
            nodes(chat.getScene().getRoot(), TextArea.class).get(0).setText(message);
            button(chat, "Send").fire();
            return null;
        });
        await(() -> fx(() -> !button(chat, "Send").isDisabled()));
        return fx(() -> texts(chat));
    }
}
