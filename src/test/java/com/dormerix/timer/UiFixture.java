package com.dormerix.timer;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateTokenSchema;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.ImageAssets;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.StubBackend;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The stand-in backend, a signed-in device, the downloaded event and ways to reach open windows, for UI tests. */
public final class UiFixture {
    public static final long EVENT_ID = 100;
    public static StubBackend backend;

    private UiFixture() {
    }

    /** Starts a backend of the test's own and the toolkit, and signs the device in. */
    public static void start() throws Exception {
        backend = StubBackend.start(0);
        API.instance = new API("http://localhost:" + backend.port());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test in this JVM
        }
        Platform.setImplicitExit(false);
        for (String name : List.of("icon", "add", "magnifying-glass", "racer")) {
            String file = name.equals("icon") ? "ic_launcher" : name;
            ImageAssets.add(name, UiFixture.class.getResourceAsStream("/com/dormerix/timer/" + file + ".png"));
        }
        // Windows open over the program's main window, as they do in the program.
        fx(() -> {
            Stage main = new Stage();
            main.setScene(new Scene(new VBox(), 400, 300));
            StageProvider.addStage(main);
            StageProvider.setPrimaryStage(main);
            main.show();
            return null;
        });
        CompletableFuture<String> token = new CompletableFuture<>();
        API.instance.dormerixApiDeviceApiCreateTokenAsync("DEMO-1234", new ApiCallback<CreateTokenSchema>() {
            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> headers) {
                token.completeExceptionally(e);
            }

            public void onSuccess(CreateTokenSchema result, int statusCode, Map<String, List<String>> headers) {
                token.complete(result.getToken());
            }

            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
            }

            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
            }
        });
        GlobalState.getInstance().deviceCode = "DEMO-1234";
        GlobalState.getInstance().token = token.get(10, TimeUnit.SECONDS);
    }

    public static void stop() throws Exception {
        fx(() -> { new ArrayList<>(Window.getWindows()).forEach(Window::hide); return null; });
        backend.close();
    }

    public static EventState download() throws Exception {
        EventState state = new EventState(EVENT_ID);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        new AppStateFetchRequest(state, new AppRequestCallback() {
            @Override
            public void success() {
                done.complete(true);
            }

            @Override
            public void failed() {
                done.complete(false);
            }
        }).fetch();
        assertTrue(done.get(20, TimeUnit.SECONDS), "download failed");
        return state;
    }

    /** Sends the queued changes and waits until the backend has taken them all. */
    public static void upload(EventState state) throws Exception {
        fx(() -> { state.upload(); return null; });
        await(() -> fx(state::getUnsavedDataEventCount) == 0);
    }

    public static String get(String path) throws Exception {
        GlobalState gs = GlobalState.getInstance();
        URI uri = URI.create("http://localhost:" + backend.port() + path + "?deviceCode=" + gs.deviceCode + "&token=" + gs.token);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** Nodes of the showing windows (FX thread only). */
    @SuppressWarnings("unchecked")
    public static <T extends Node> List<T> nodes(Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null) {
                collect(window.getScene().getRoot(), node -> type.isInstance(node) && test.test((T) node), (List<Node>) found);
            }
        }
        return found;
    }

    private static void collect(Node node, Predicate<Node> test, List<Node> found) {
        if (test.test(node)) {
            found.add(node);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collect(child, test, found);
            }
        }
    }

    /** Fires the button whose text ends with the given text in the newest window that has one (FX thread only). */
    public static void click(String text) {
        List<Button> buttons = nodes(Button.class, b -> b.getText() != null && b.getText().endsWith(text) && !b.isDisabled());
        assertTrue(!buttons.isEmpty(), "no button ending with " + text);
        buttons.get(buttons.size() - 1).fire();
    }

    /** The input after the label with this text in the newest window that has one, as forms lay them out (FX thread only). */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T field(String label) {
        List<Node> labels = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null) {
                // Tab contents join the scene once the tab pane's skin is made.
                window.getScene().getRoot().applyCss();
                collect(window.getScene().getRoot(), n -> n instanceof Labeled l && label.equals(l.getText()), labels);
            }
        }
        Node found = labels.get(labels.size() - 1);
        List<Node> siblings = found.getParent().getChildrenUnmodifiable();
        return (T) siblings.get(siblings.indexOf(found) + 1);
    }

    /** Showing dialogs with this header (FX thread only). */
    public static List<DialogPane> dialogs(String header) {
        return nodes(DialogPane.class, pane -> header.equals(pane.getHeaderText()));
    }

    /** Presses and lets go of a key in the node's scene, as shortcuts are read on release. */
    public static void key(Node node, KeyCode code, boolean control) {
        node.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, control, false, false));
    }
}
