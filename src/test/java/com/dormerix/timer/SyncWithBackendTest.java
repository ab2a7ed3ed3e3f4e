/*
 * Drives the timer program's own state, request and window classes against a backend that
 * UiFixture starts fresh before each test and stops after it, while the JavaFX toolkit is started
 * once for the whole class. Most tests follow the same path: signIn stores a device code and token
 * in the GlobalState singleton, download returns a filled EventState, AppEvent calls queue edits
 * as unsaved events on that state, and an upload sends them. A second download or a direct API
 * call then checks what the backend kept. GlobalState and the static upload observer list outlive
 * a single test, so tests that change them put them back.
 */
package com.dormerix.timer;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timer.windows.LoginWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.UiFixture.DEVICE;
import static com.dormerix.timer.UiFixture.EVENT_ID;
import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.call;
import static com.dormerix.timer.UiFixture.dialogs;
import static com.dormerix.timer.UiFixture.download;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.get;
import static com.dormerix.timer.UiFixture.signIn;
import static com.dormerix.timer.UiFixture.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sign-in, download, upload, the event-update tail and logout against the stand-in backend (a fresh
 * one per test), through the program's own classes.
 */
class SyncWithBackendTest {
    /**
     * A second device code, so that changes can come from a device other than DEVICE and show up
     * in DEVICE's update tail.
     */
    private static final String OTHER_DEVICE = "DEMO-5678";

    @BeforeAll
    static void startFx() {
        UiFixture.startFx();
    }

    @BeforeEach
    void start() throws Exception {
        UiFixture.startBackend();
    }

    @AfterEach
    void stop() throws Exception {
        UiFixture.stop();
    }

    @Test
    void loginWindowSignsInWithAKnownCodeAndShowsTheErrorForAnUnknownOne() throws Exception {
        // GlobalState is a singleton shared by every test, so the signed-in flag is cleared here
        // to make the login window start from a signed-out state.
        GlobalState.getInstance().isAuthenticated = false;
        AtomicBoolean signedIn = new AtomicBoolean();
        // The window is built on the FX thread through fx; its callback only sets the flag that
        // the last await waits for.
        LoginWindow window = fx(() -> new LoginWindow(null, () -> signedIn.set(true)));

        // An unknown code must raise the "Login Failure" dialog and leave the state
        // unauthenticated.
        signInWith(window, "NOT-A-CODE");
        await(() -> fx(() -> !dialogs("Login Failure").isEmpty()));
        assertFalse(GlobalState.getInstance().isAuthenticated);
        // Closing the error makes its blocked showAndWait return, as the next test checks, before
        // the second attempt.
        fx(() -> { ErrorDialog.hideLast(); return null; });

        signInWith(window, "DEMO-1234");
        await(() -> GlobalState.getInstance().isAuthenticated);
        assertEquals("DEMO-1234", GlobalState.getInstance().deviceCode);
        assertNotNull(GlobalState.getInstance().token);
        // The "You're Logged In" alert waits for the user; closing it hands on to the next step.
        await(() -> fx(() -> !dialogs("You're Logged In").isEmpty()));
        // Hides every open window, including the alert; the list is copied first because hiding a
        // window removes it from the live Window.getWindows() list being walked.
        fx(() -> { new ArrayList<>(Window.getWindows()).forEach(Window::hide); return null; });
        await(signedIn::get);
    }

    @Test
    void anErrorDialogHiddenWhileItWaitsReturnsWithoutError() throws Exception {
        // The login window hides its last error this way before signing in again.
        List<Throwable> thrown = new ArrayList<>();
        // The FX thread's current handler is saved so the finally block can put it back for later
        // tests.
        Thread.UncaughtExceptionHandler handler = fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        // Anything thrown out of a runLater task ends at the FX thread's uncaught handler, so
        // swapping in a collecting handler makes such errors visible to the assertion below.
        fx(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e)));
        try {
            CompletableFuture<Void> returned = new CompletableFuture<>();
            // showAndWait blocks in a nested event loop, so it runs as a queued FX task; the
            // finally completes the future even if the dialog throws, so the get below does not
            // wait for its full timeout.
            Platform.runLater(() -> {
                try {
                    ErrorDialog.showAndWait("Error", "Login Failure", "Check the code.");
                } finally {
                    returned.complete(null);
                }
            });
            await(() -> fx(() -> !dialogs("Login Failure").isEmpty()));
            fx(() -> { ErrorDialog.hideLast(); return null; });
            // Fails after 15 seconds instead of hanging if hiding the dialog never lets
            // showAndWait return.
            returned.get(15, TimeUnit.SECONDS);
            fx(() -> null); // anything thrown out of showAndWait has reached the handler by now
            assertEquals(List.of(), thrown);
        } finally {
            fx(() -> Thread.currentThread().setUncaughtExceptionHandler(handler));
        }
    }

    @Test
    void downloadFillsTheEventStateAndAQueuedRunTimeIsUploaded() throws Exception {
        signIn(DEVICE);
        EventState state = download();
        // The fresh backend's event has 3 entries, classes with short names N, S and ST, 5 run
        // results and 1 penalty.
        assertEquals(3, state.entries.size());
        assertEquals(List.of("N", "S", "ST"), state.compClasses.stream().map(UICompClass::getNameShort).sorted().toList());
        assertEquals(5, state.runResults.size());
        assertEquals(1, state.penalties.size());

        // A typed time, queued the way the Add Time window queues it.
        UIEventEntry entry = state.entries.get(0);
        // The run gets a local id, which the backend does not yet know; after the upload it must
        // hold a backend id instead.
        UIRunResult run = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(EVENT_ID), ID.createLocal());
        run.setRunNumber(3);
        // 47321 ms is looked for below as the stored "duration_ms":47321 in the backend's raw
        // run-result JSON.
        run.setDuration(47321);
        AppEvent.newRunResult(state, run, "manual time");
        assertEquals(1, state.getUnsavedDataEventCount());

        state.upload();
        // upload runs in the background, so the test waits for the unsaved-event count to fall
        // from 1 to 0.
        await(() -> state.getUnsavedDataEventCount() == 0);
        assertFalse(run.getId().isLocal());
        String stored = get("/api/events/" + EVENT_ID + "/run-results");
        assertTrue(stored.contains("\"duration_ms\":47321"), stored);

        // A fresh download sees the uploaded time too.
        assertEquals(6, download().runResults.size());
    }

    @Test
    void aSecondDownloadIntoTheSameStateKeepsEachVehicleOnceAndAClassChangeNotYetUploaded() throws Exception {
        signIn(DEVICE);
        EventState state = download();
        UIEventEntry entry = state.entries.get(0);
        // Any class other than the entry's current one works, so the edit is a real change to the
        // entry's class.
        ID other = state.compClasses.stream().map(UICompClass::getId).filter(c -> !c.equals(entry.getCompClassId())).findFirst().orElseThrow();
        entry.setCompClassId(other);
        AppEvent.editEventEntry(state, entry);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // The fetch is started directly, not through download, so it runs over the queued class
        // change; the callback reports whether it succeeded, with 20 seconds allowed.
        new AppStateFetchRequest(state, new AppRequestCallback() {
            public void success() {
                done.complete(true);
            }

            public void failed() {
                done.complete(false);
            }
        }).fetch();
        assertTrue(done.get(20, TimeUnit.SECONDS));
        List<Long> ids = state.getCompetitorVehicles().stream().map(v -> v.getId().id).toList();
        assertFalse(ids.isEmpty());
        // The list equals its distinct version only if no vehicle id appears twice after the
        // second fetch.
        assertEquals(ids.stream().distinct().toList(), ids);
        // The downloaded entry replaces the edited one, and the edit is replayed onto it.
        assertEquals(other, state.entries.stream().filter(e -> e.getId().equals(entry.getId())).findFirst().orElseThrow().getCompClassId());
    }

    @Test
    void competitorsFetchedByIdReachTheEventStateWithTheirNames() throws Exception {
        signIn(DEVICE);
        EventState state = download();
        // Sam Keller (entry 803) is not among the device's own competitors, so he is fetched by id.
        UIEventEntry entry = state.entries.stream().filter(e -> e.getId().id == 803).findFirst().orElseThrow();
        assertNotNull(entry.getDriver(state));
        assertEquals("Sam Keller", entry.getDriver(state).getName());
    }

    @Test
    void anUploadWithARefusedChangeReportsFailure() throws Exception {
        signIn(DEVICE);
        EventState state = download();
        // An edit of a run deleted on another device is refused (404); a good edit follows it.
        AppEvent.editRunResult(state, new UIRunResult(new GetRunResultSchema().id(999L).entryId(801L).runNumber(9)), "edit");
        AppEvent.editRunResult(state, state.runResults.get(0), "edit");
        CompletableFuture<Boolean> succeeded = new CompletableFuture<>();
        AppRequestCallback observer = new AppRequestCallback() {
            public void success() {
                succeeded.complete(true);
            }

            public void failed() {
                succeeded.complete(false);
            }
        };
        // The observer list is static and sees every upload, so the observer is added on the FX
        // thread and removed in the finally block, keeping it out of later tests.
        fx(() -> AppStateUploadRequest.observers.add(observer));
        try {
            state.upload();
            // false means failed() was called, so one refused change makes the whole upload report
            // failure.
            assertFalse(succeeded.get(15, TimeUnit.SECONDS));
        } finally {
            fx(() -> AppStateUploadRequest.observers.remove(observer));
        }
        // Of the two queued edits, only one is still unsaved after the failed upload.
        assertEquals(1, state.getUnsavedDataEventCount());
    }

    @Test
    void aClearedRunTimeIsClearedOnTheBackendAfterUpload() throws Exception {
        signIn(DEVICE);
        EventState state = download();
        UIRunResult run = state.runResults.get(0);
        // A null duration stands for a cleared time; the re-download must show no duration but the
        // same run number, so the run itself is kept.
        run.setDuration(null);
        AppEvent.editRunResult(state, run, "ignore finish");
        upload(state);
        UIRunResult downloaded = UIRunResult.getById(download(), run.getId());
        assertNull(downloaded.getDurationMs());
        assertEquals(run.getRunNumber(), downloaded.getRunNumber());
    }

    @Test
    void aDeviceGetsTheOtherDevicesChangesInItsTailButNotItsOwn() throws Exception {
        // The other device edits run 1 and uploads first, then DEVICE edits run 0, so each device
        // has exactly one change on the backend.
        signIn(OTHER_DEVICE);
        EventState other = download();
        UIRunResult theirs = other.runResults.get(1);
        theirs.setNote("from the other device");
        AppEvent.editRunResult(other, theirs, "edit");
        upload(other);

        signIn(DEVICE);
        EventState state = download();
        UIRunResult mine = state.runResults.get(0);
        mine.setNote("from this device");
        AppEvent.editRunResult(state, mine, "edit");
        upload(state);

        GlobalState gs = GlobalState.getInstance();
        // call turns the API's callback-style async method into a returned list, read with this
        // device's stored code and token.
        List<GetEventUpdateSchema> tail = call(cb -> API.instance.dormerixApiEventUpdateApiTailEventUpdatesAsync(gs.deviceCode, gs.token, EVENT_ID, null, cb));
        // The tail holds exactly one update, the other device's run; DEVICE's own edit is left
        // out.
        assertEquals(List.of(theirs.getId().id), tail.stream().map(GetEventUpdateSchema::getObjectId).toList());
    }

    @Test
    void aNewEntryStaysInItsRegistrationWhenAnEarlierEditOfItIsInTheSameUpload() throws Exception {
        signIn(DEVICE);
        EventState state = download();
        UIRegistration registration = state.registrations.get(0);
        // Add an existing entry, then a new one, as the Additional Items cell does.
        List<ID> ids = new ArrayList<>(registration.getEntryIds());
        // Adds the first downloaded entry that this registration does not already hold.
        ids.add(state.entries.stream().filter(e -> !registration.hasEntry(e.getId())).findFirst().orElseThrow().getId());
        // A copy is passed, so adding the new entry to ids below does not change the list given
        // with this first edit.
        registration.setEntryIds(new ArrayList<>(ids));
        AppEvent.editRegistration(state, registration);
        // The new entry is created and queued between the two registration edits, so the upload
        // carries an edit, a new entry and a second edit in that order.
        UIEventEntry added = UIEventEntry.createNew(state);
        AppEvent.newEventEntry(state, added);
        ids.add(added.getId());
        registration.setEntryIds(ids);
        AppEvent.editRegistration(state, registration);
        upload(state);

        // The registration must hold three entries after the upload and a fresh download.
        assertEquals(3, download().registrations.get(0).getEntryIds().size());
    }

    @Test
    void anAddOnPaidAtCheckInIsUploadedPaid() throws Exception {
        signIn(DEVICE);
        EventState state = download();
        UIRegistrationAddOn addOn = UIRegistrationAddOn.createNew(state.registrations.get(0).getId(), 203L);
        AppEvent.newRegistrationAddOn(state, addOn);
        // Paid is set after creation and queued as a separate edit, so creation and payment go up
        // in the same upload.
        addOn.setPaid(true);
        AppEvent.editRegistrationAddOn(state, addOn);
        upload(state);

        // The add-on is matched by its numeric id, read after the upload, among the first
        // registration's add-ons.
        assertTrue(download().registrations.get(0).getAddOns().stream()
                .filter(a -> a.getId().id.equals(addOn.getId().id)).findFirst().orElseThrow().getPaid());
    }

    @Test
    void resetAndLogoutClearsTheSavedEventList() throws Exception {
        signIn(DEVICE);
        // Gives the state a saved event list for the logout to clear.
        GlobalState.getInstance().events = List.of(download().event);
        DormeRixApplication.instance = new DormeRixApplication(); // the login window is opened from it
        try {
            Stage mainWindow = fx(() -> new Stage());
            // resetAndLogout is queued on the FX thread; it shows a confirmation dialog and the
            // logout only continues once OK is pressed.
            Platform.runLater(() -> Logout.resetAndLogout(mainWindow));
            await(() -> fx(() -> !dialogs("Reset & Logout").isEmpty()));
            // The confirmation is found as the open window whose scene root is a DialogPane, and
            // its OK button is fired as a user click would.
            fx(() -> {
                Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                        .map(w -> (Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).findFirst().orElseThrow().fire();
                return null;
            });
            // The logout is done only when both the signed-in flag and the token are cleared.
            await(() -> !GlobalState.getInstance().isAuthenticated && GlobalState.getInstance().token == null);
            assertNull(GlobalState.getInstance().events);
        } finally {
            // The application instance is static, so it is set back to null for later tests.
            DormeRixApplication.instance = null;
        }
    }

    /**
     * Types the code into the first text field of the login window's scene and fires the button
     * labelled "Sign in", all in one FX task.
     */
    private static void signInWith(LoginWindow window, String code) throws Exception {
        fx(() -> {
            ((TextField) window.stage.getScene().lookup(".text-field")).setText(code);
            window.stage.getScene().getRoot().lookupAll(".button").stream()
                    .map(Button.class::cast).filter(b -> b.getText().equals("Sign in")).findFirst().orElseThrow().fire();
            return null;
        });
    }
}
