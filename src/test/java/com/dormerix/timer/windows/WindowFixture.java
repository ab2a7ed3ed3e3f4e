package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateTokenSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.ImageAssets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.StubBackend;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Toolkit, stand-in backend and window lookups shared by the window tests. */
public final class WindowFixture {
    /** The stand-in's event. */
    static final long EVENT_ID = 100;
    /** Start of the main window's title. */
    private static final String MAIN = "Sideways Data";

    private WindowFixture() {
    }

    public static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test in this JVM
        }
        // The windows here are the only ones open; closing them must not stop the toolkit.
        Platform.setImplicitExit(false);
        // Windows take their icon from the assets the application loads at start.
        ImageAssets.add("icon", WindowFixture.class.getResourceAsStream("/com/dormerix/timer/ic_launcher.png"));
    }

    /** Starts the stand-in backend, points the program at it and signs in with its device code. */
    static StubBackend signedInBackend() throws Exception {
        StubBackend backend = StubBackend.start(0);
        API.instance = new API("http://localhost:" + backend.port());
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
        return backend;
    }

    /** The stand-in's event, downloaded as the event selection window downloads it. */
    static EventState download() throws Exception {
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

    /** Opens the event's main window as Load Event does, skipping the offer to restore an earlier layout. */
    static void openMainWindow(EventState state) throws Exception {
        Platform.runLater(() -> new MainWindow(state).start());
        await(() -> fx(() -> {
            Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
                    .ifPresent(w -> nodes(w.getScene().getRoot(), Button.class).stream().filter(b -> "Skip".equals(b.getText())).forEach(Button::fire));
            return Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && s.getTitle() != null && s.getTitle().startsWith(MAIN));
        }), 15000);
    }

    /** The main window's menu item at the given path of menu texts. */
    static MenuItem menuItem(String... path) {
        List<MenuItem> items = new ArrayList<>(nodes(stage(MAIN).getScene().getRoot(), MenuBar.class).get(0).getMenus());
        MenuItem item = null;
        for (String text : path) {
            item = items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError("no menu item " + text));
            items = item instanceof Menu menu ? menu.getItems() : List.of();
        }
        return item;
    }

    /** The open window whose title starts with the given text. */
    static Stage stage(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.isShowing()
                && s.getTitle() != null && s.getTitle().startsWith(title)).map(Stage.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no open window " + title));
    }

    static Button button(Stage stage, String text) {
        return nodes(stage.getScene().getRoot(), Button.class).stream().filter(b -> text.equals(b.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** All text shown in the window, one line per text node. */
    static String texts(Stage stage) {
        return nodes(stage.getScene().getRoot(), Text.class).stream().map(Text::getText).collect(Collectors.joining("\n"));
    }

    static <T> List<T> nodes(Node node, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(child -> found.addAll(nodes(child, type)));
        }
        return found;
    }

    public static void closeAll() throws Exception {
        // Closed as the program closes its windows, so a main window's timers stop too.
        fx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(w -> {
                if (w instanceof Stage s) {
                    StageCloseManager.close(s);
                } else {
                    w.hide();
                }
            });
            return null;
        });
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

    public static void await(Check check, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
