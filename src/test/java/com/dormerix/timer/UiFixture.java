package com.dormerix.timer;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateTokenSchema;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.windows.MainWindow;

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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import stubs.StubBackend;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JavaFX toolkit, the stand-in backend with a signed-in device, the downloaded event and ways to reach
 * and close open windows, shared by the UI tests.
 */
public final class UiFixture {
    /** The stand-in's event. */
    public static final long EVENT_ID = 100;
    /** A device code the stand-in knows. */
    public static final String DEVICE = "DEMO-1234";
    /** Start of the main window's title. */
    private static final String MAIN = "Sideways Data";
    /**
     * One backend at a time. Each startBackend replaces it, and stop() closes the current one.
     */
    private static StubBackend backend;

    private UiFixture() {
    }

    /** For tests on windows of their own: the toolkit is started first and the windows are closed after each test. */
    public abstract static class WindowTest {
        @BeforeAll
        public static void startToolkit() {
            startFx();
        }

        @AfterEach
        public void closeWindows() throws Exception {
            closeAll();
        }
    }

    /** For tests on the stand-in's event: a backend, signed-in device and download of its own for each test. */
    public abstract static class EventTest {
        protected EventState state;

        @BeforeEach
        public void startOnEvent() throws Exception {
            start();
            state = download();
        }

        @AfterEach
        public void stopOnEvent() throws Exception {
            stop();
        }
    }

    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit has started. That
            // lets every test class call this in one JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test in this JVM
        }
        // The windows here are the only ones open; closing them must not stop the toolkit.
        Platform.setImplicitExit(false);
        // Windows and buttons take their images from the assets the application loads at start.
        for (String name : List.of("icon", "add", "undo", "broom", "megaphone", "magnifying-glass", "racer")) {
            // "icon" is read from ic_launcher.png. Every other asset is read from a file of its
            // own name.
            String file = name.equals("icon") ? "ic_launcher" : name;
            ImageAssets.add(name, UiFixture.class.getResourceAsStream("/com/dormerix/timer/" + file + ".png"));
        }
    }

    /** Starts a stand-in backend of the caller's own and points the program at it. */
    public static StubBackend startBackend() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reports.
        backend = StubBackend.start(0);
        // API.instance is static, so every later call in the program goes to this test's backend.
        API.instance = new API("http://localhost:" + backend.port());
        return backend;
    }

    /** Signs the device in with the given device code, as the login window does. */
    public static void signIn(String deviceCode) throws Exception {
        // An unknown device code makes call() throw, so no token or code is set.
        GlobalState.getInstance().token = UiFixture.<CreateTokenSchema>call(cb -> API.instance.dormerixApiDeviceApiCreateTokenAsync(deviceCode, cb)).getToken();
        GlobalState.getInstance().deviceCode = deviceCode;
    }

    /** Starts the toolkit and a backend of the test's own, signs the device in and shows a main window. */
    public static void start() throws Exception {
        startFx();
        startBackend();
        signIn(DEVICE);
        // Windows open over the program's main window, as they do in the program.
        fx(() -> {
            Stage main = new Stage();
            main.setScene(new Scene(new VBox(), 400, 300));
            // Registered as the primary stage so windows opened later have an owner.
            StageProvider.addStage(main);
            StageProvider.setPrimaryStage(main);
            main.show();
            return null;
        });
    }

    public static void stop() throws Exception {
        closeAll();
        backend.close();
    }

    /** The stand-in's event, downloaded as the event selection window downloads it. */
    public static EventState download() throws Exception {
        // A new EventState on every call, so two downloads never share lists.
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
        // Fails on failed() as well as on no answer within 20 seconds.
        assertTrue(done.get(20, TimeUnit.SECONDS), "download failed");
        return state;
    }

    /** Sends the queued changes and waits until the backend has taken them all. */
    public static void upload(EventState state) throws Exception {
        // Upload starts on the JavaFX thread, and the count is read there too.
        fx(() -> { state.upload(); return null; });
        await(() -> fx(state::getUnsavedDataEventCount) == 0);
    }

    public static String get(String path) throws Exception {
        GlobalState gs = GlobalState.getInstance();
        // The device code and token go into the query without encoding, so they must be URL-safe.
        URI uri = URI.create("http://localhost:" + backend.port() + path + "?deviceCode=" + gs.deviceCode + "&token=" + gs.token);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public interface ApiCall<T> {
        void start(ApiCallback<T> callback) throws ApiException;
    }

    /** Calls the API and waits for its answer. */
    public static <T> T call(ApiCall<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.start(new ApiCallback<T>() {
            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> headers) {
                // get() below then throws an ExecutionException that wraps this ApiException.
                result.completeExceptionally(e);
            }

            public void onSuccess(T value, int statusCode, Map<String, List<String>> headers) {
                result.complete(value);
            }

            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
            }

            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the task on the JavaFX thread and waits up to 15 seconds. It must not be called from
     * the JavaFX thread itself, because the queued task would wait behind the caller until the
     * timeout.
     */
    public static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                // Catches Throwable, so AssertionErrors raised on the JavaFX thread also reach the
                // caller.
                result.completeExceptionally(t);
            }
        });
        return result.get(15, TimeUnit.SECONDS);
    }

    public static void fx(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void await(Check check) throws Exception {
        // 30 seconds polled every 50 ms is about 600 checks. A check that throws ends the wait at
        // once.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** Closes every open window as the program closes its windows, so a window's timers and listeners stop too. */
    public static void closeAll() throws Exception {
        // Works on a copy because closing a window removes it from Window.getWindows() during the
        // loop.
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(w -> {
            if (w instanceof Stage s) {
                StageCloseManager.close(s);
            } else {
                w.hide();
            }
        }));
    }

    /** Opens the event's main window as Load Event does, skipping the offer to restore an earlier layout. */
    public static void openMainWindow(EventState state) throws Exception {
        // Uses runLater so the polling below can press Skip if a dialog opens first.
        Platform.runLater(() -> new MainWindow(state).start());
        await(() -> fx(() -> {
            // Each poll presses Skip in whichever dialog pane window is found first.
            Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
                    .ifPresent(w -> nodes(w.getScene().getRoot(), Button.class).stream().filter(b -> "Skip".equals(b.getText())).forEach(Button::fire));
            return Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && s.getTitle() != null && s.getTitle().startsWith(MAIN));
        }));
    }

    /** The main window's menu item at the given path of menu texts. */
    public static MenuItem menuItem(String... path) {
        List<MenuItem> items = new ArrayList<>(nodes(stage(MAIN).getScene().getRoot(), MenuBar.class).get(0).getMenus());
        MenuItem item = null;
        for (String text : path) {
            item = items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError("no menu item " + text));
            // A plain item ends the path, so any further text fails with "no menu item".
            items = item instanceof Menu menu ? menu.getItems() : List.of();
        }
        return item;
    }

    /** The open window whose title starts with the given text. */
    public static Stage stage(String title) {
        // Matches on the title prefix. The first showing stage in window order wins.
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.isShowing()
                && s.getTitle() != null && s.getTitle().startsWith(title)).map(Stage.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no open window " + title));
    }

    public static Button button(Stage stage, String text) {
        return nodes(stage.getScene().getRoot(), Button.class).stream().filter(b -> text.equals(b.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** All text shown in the window, one line per text node. */
    public static String texts(Stage stage) {
        return nodes(stage.getScene().getRoot(), Text.class).stream().map(Text::getText).collect(Collectors.joining("\n"));
    }

    /** The node and all nodes below it. */
    public static Stream<Node> nodes(Node node) {
        // Depth first, each parent before its children. Only children lists are followed, so
        // content not yet in the scene is missed.
        return Stream.concat(Stream.of(node), node instanceof Parent p
                ? p.getChildrenUnmodifiable().stream().flatMap(UiFixture::nodes) : Stream.empty());
    }

    public static <T> List<T> nodes(Node node, Class<T> type) {
        return nodes(node).filter(type::isInstance).map(type::cast).toList();
    }

    /** Nodes of the showing windows (FX thread only). */
    public static <T extends Node> List<T> nodes(Class<T> type, Predicate<T> test) {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
                .flatMap(w -> nodes(w.getScene().getRoot(), type).stream()).filter(test).toList();
    }

    /** Fires the button whose text ends with the given text in the newest window that has one (FX thread only). */
    public static void click(String text) {
        List<Button> buttons = nodes(Button.class, b -> b.getText() != null && b.getText().endsWith(text) && !b.isDisabled());
        assertTrue(!buttons.isEmpty(), "no button ending with " + text);
        // The last match counts as the newest window's button.
        buttons.get(buttons.size() - 1).fire();
    }

    /** The input after the label with this text in the newest window that has one, as forms lay them out (FX thread only). */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T field(String label) {
        // Tab contents join the scene once the tab pane's skin is made.
        Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null).forEach(w -> w.getScene().getRoot().applyCss());
        List<Labeled> labels = nodes(Labeled.class, l -> label.equals(l.getText()));
        // Throws IndexOutOfBoundsException when no label has this text.
        Node found = labels.get(labels.size() - 1);
        List<Node> siblings = found.getParent().getChildrenUnmodifiable();
        // The input is taken to be the label's next sibling. A label that is the last child
        // throws.
        return (T) siblings.get(siblings.indexOf(found) + 1);
    }

    /** Showing dialogs with this header (FX thread only). */
    public static List<DialogPane> dialogs(String header) {
        // Headers are compared with equals, so a pane without a header never matches.
        return nodes(DialogPane.class, pane -> header.equals(pane.getHeaderText()));
    }
}
