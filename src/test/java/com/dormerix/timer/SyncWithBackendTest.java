package com.dormerix.timer;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.CreateTokenSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timer.windows.LoginWindow;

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
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubBackend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sign-in, download and upload against the stand-in backend, through the program's own classes. */
class SyncWithBackendTest {
    private static final long EVENT_ID = 100;
    private static StubBackend backend;

    @BeforeAll
    static void start() throws Exception {
        backend = StubBackend.start(0);
        API.instance = new API("http://localhost:" + backend.port());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test in this JVM
        }
        Platform.setImplicitExit(false);
        // Windows take their icon from the assets the application loads at start.
        ImageAssets.add("icon", SyncWithBackendTest.class.getResourceAsStream("/com/dormerix/timer/ic_launcher.png"));
    }

    @AfterAll
    static void stop() {
        backend.close();
    }

    @Test
    void loginWindowSignsInWithAKnownCodeAndShowsTheErrorForAnUnknownOne() throws Exception {
        GlobalState.getInstance().isAuthenticated = false;
        AtomicBoolean signedIn = new AtomicBoolean();
        LoginWindow window = fx(() -> new LoginWindow(null, () -> signedIn.set(true)));

        signIn(window, "NOT-A-CODE");
        await(() -> fx(() -> dialogWithHeader("Login Failure")));
        assertFalse(GlobalState.getInstance().isAuthenticated);
        fx(() -> { ErrorDialog.hideLast(); return null; });

        signIn(window, "DEMO-1234");
        await(() -> GlobalState.getInstance().isAuthenticated);
        assertEquals("DEMO-1234", GlobalState.getInstance().deviceCode);
        assertNotNull(GlobalState.getInstance().token);
        // The "You're Logged In" alert waits for the user; closing it hands on to the next step.
        await(() -> fx(() -> dialogWithHeader("You're Logged In")));
        fx(() -> { new ArrayList<>(Window.getWindows()).forEach(Window::hide); return null; });
        await(signedIn::get);
    }

    @Test
    void downloadFillsTheEventStateAndAQueuedRunTimeIsUploaded() throws Exception {
        useToken();
        EventState state = download();
        assertEquals(3, state.entries.size());
        assertEquals(List.of("N", "S", "ST"), state.compClasses.stream().map(UICompClass::getNameShort).sorted().toList());
        assertEquals(5, state.runResults.size());
        assertEquals(1, state.penalties.size());

        // A typed time, queued the way the Add Time window queues it.
        UIEventEntry entry = state.entries.get(0);
        UIRunResult run = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(EVENT_ID), ID.createLocal());
        run.setRunNumber(3);
        run.setDuration(47321);
        AppEvent.newRunResult(state, run, "manual time");
        assertEquals(1, state.getUnsavedDataEventCount());

        state.upload();
        await(() -> state.getUnsavedDataEventCount() == 0);
        assertFalse(run.getId().isLocal());
        String stored = get("/api/events/" + EVENT_ID + "/run-results");
        assertTrue(stored.contains("\"duration_ms\":47321"), stored);

        // A fresh download sees the uploaded time too.
        assertEquals(6, download().runResults.size());
    }

    private static EventState download() throws Exception {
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

    private static void useToken() throws Exception {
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

    private static String get(String path) throws Exception {
        GlobalState gs = GlobalState.getInstance();
        URI uri = URI.create("http://localhost:" + backend.port() + path + "?deviceCode=" + gs.deviceCode + "&token=" + gs.token);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static void signIn(LoginWindow window, String code) throws Exception {
        fx(() -> {
            ((TextField) window.stage.getScene().lookup(".text-field")).setText(code);
            window.stage.getScene().getRoot().lookupAll(".button").stream()
                    .map(Button.class::cast).filter(b -> b.getText().equals("Sign in")).findFirst().orElseThrow().fire();
            return null;
        });
    }

    private static boolean dialogWithHeader(String header) {
        return Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene() != null
                && w.getScene().getRoot() instanceof DialogPane pane && header.equals(pane.getHeaderText()));
    }

    private static <T> T fx(Callable<T> task) throws Exception {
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

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
