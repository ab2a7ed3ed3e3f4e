/*
 * JavaFX entry point for the desktop client: start loads icons, a font and a sound from the
 * classpath, then sets up persistence, the version and the API client, and opens either event
 * selection or login depending on the saved authentication flag. The login window's success
 * callback leads to event selection, whose callback opens the main window and closes the login
 * stage. A daemon timer checks for newer releases every 12 hours until the primary stage closes.
 * The static instance and loginWindow fields link the static doLogin entry point to the instance
 * methods.
 */
package com.dormerix.timer;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.ReleaseSchema;
import com.dormerix.timer.fs.PersistTaskRunner;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.VersionProvider;
import com.dormerix.timer.testharness.TestHarnessServer;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.windows.LoginWindow;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timer.windows.NewVersionAvailableDialog;
import com.dormerix.timer.windows.SelectEventWindow;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class DormeRixApplication extends Application {
    /**
     * Set by doLogin and cleared once an event has been chosen, so a null here means there is no
     * login stage left to close.
     */
    private static LoginWindow loginWindow;
    /**
     * Assigned first thing in start; doLogin passes it to the login window, so doLogin must not be
     * called before start has run.
     */
    public static DormeRixApplication instance;
    public static Media dingSound;

    /**
     * Version seen on the previous successful check; while it is null, the first non-empty result
     * always counts as a new release.
     */
    private ReleaseSchema lastLatestReleaseSchema = null;

    @Override
    public void start(Stage stage) throws IOException {
        instance = this;

        // Exits the JVM once every stage tracked by StageProvider has closed, since background
        // threads could otherwise keep the process running.
        StageProvider.setAllClosedCallback(() -> System.exit(0));
        Platform.setImplicitExit(true);
        // Prints each live thread's name, daemon flag and state as the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("Shutdown hook is running. Active threads:");
            Thread.getAllStackTraces().keySet().forEach(t -> System.out.println(t.getName() + " (Daemon: " + t.isDaemon() + ", State: " + t.getState() + ")"));
        }));

        // requireNonNull makes a missing resource fail start immediately instead of surfacing
        // later when the image is used.
        ImageAssets.add("icon", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/ic_launcher.png")));
        ImageAssets.add("add", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/add.png")));
        ImageAssets.add("undo", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/undo.png")));
        ImageAssets.add("download", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/download.png")));
        ImageAssets.add("upload", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/upload.png")));
        ImageAssets.add("event", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/event.png")));
        ImageAssets.add("racer", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/racer.png")));
        ImageAssets.add("chronometer", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/chronometer.png")));
        ImageAssets.add("racing-flag", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/racing-flag.png")));
        ImageAssets.add("open-window-with-timer", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/open-window-with-timer.png")));
        ImageAssets.add("open-window-with-timer-table", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/open-window-with-timer-table.png")));
        ImageAssets.add("table-column", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/table-column.png")));
        ImageAssets.add("megaphone", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/megaphone.png")));
        ImageAssets.add("magnifying-glass", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/magnifying-glass.png")));
        ImageAssets.add("broom", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/broom.png")));
        ImageAssets.add("voice", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/voice.png")));
        ImageAssets.add("mute", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/mute.png")));
        ImageAssets.add("ai-chat", Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/ai-chat.png")));

        Font.loadFont(Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/DSEG14Modern-Regular.ttf")), 12);

        dingSound = new Media(Objects.requireNonNull(getClass().getResource("/com/dormerix/timer/ding.mp3")).toExternalForm());

        // Stages added through StageProvider also fall back to this "icon" entry, so it must be
        // registered before any of them open.
        stage.getIcons().add(ImageAssets.get("icon"));
        stage.setTitle("Sideways Data");

        // Initialize persistence
        PersistTaskRunner.getInstance();
        // Set the version from the version file
        VersionProvider.setup(Objects.requireNonNull(getClass().getResourceAsStream("/com/dormerix/timer/version")));

        // Build the API client
        API.setup();

        // The choice uses only the persisted flag; Logout clears it, which sends the next launch
        // to the login window.
        if (GlobalState.getInstance().isAuthenticated) {
            showEventSelection();
        }
        else {
            doLogin();
        }

        if (TestHarnessServer.isEnabled()) {
            TestHarnessServer server = new TestHarnessServer();
            server.start();
        }

        // A daemon timer thread does not keep the JVM alive, and the initial delay of 0 runs the
        // first check at startup; 12 hours is 43,200,000 ms between runs.
        var releaseChecker = new Timer(true);
        releaseChecker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkForNewVersion();
            }
        }, 0, Duration.ofHours(12).toMillis());
        // Only closing this primary stage stops the checks; other windows closing leave the timer
        // running.
        StageCloseManager.addCloseListener(stage, s -> releaseChecker.cancel());
    }

    /**
     * Reads the whole resource and decodes it with the platform default charset; a missing name
     * makes the stream null and throws NullPointerException.
     */
    public static String getResource(String name) throws IOException {
        return new String(DormeRixApplication.class.getResourceAsStream("/com/dormerix/timer/" + name).readAllBytes());
    }

    public static void doLogin() {
        // The constructor receives showEventSelection as its success callback, so the login flow
        // continues into event selection.
        loginWindow = new LoginWindow(instance, instance::showEventSelection);
    }

    private void showEventSelection() {
        // After the user picks an event, its main window is started before the login stage is
        // closed, so at least one stage stays open and the all-closed exit does not fire.
        var selectEventWindow = new SelectEventWindow((EventState eventState) -> {
            new MainWindow(eventState).start();
            if (loginWindow != null) {
                StageCloseManager.close(loginWindow.stage);
                loginWindow = null;
            }
        });
        selectEventWindow.showWindow();
    }

    private void checkForNewVersion() {
        try {
            // The request is asynchronous and the callbacks run off the FX thread, which is why
            // the dialog is shown through Platform.runLater.
            API.instance.dormerixApiReleaseApiListReleasesAsync(
                    VersionProvider.getVersion().trim(),
                    new ApiCallback<List<ReleaseSchema>>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    Logger.log("ReleaseChecker", "Failed to check for new version.");
                }

                @Override
                public void onSuccess(List<ReleaseSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                    var newReleaseAvailable = true;
                    if (!result.isEmpty()) {
                        // The first entry is taken as the latest release. For example, if the
                        // first check returns X, the dialog is shown; if a later check returns X
                        // again, it is not; if a later check returns Y, the dialog is shown again.
                        var latestReleaseSchema = result.get(0);

                        if (lastLatestReleaseSchema != null && Objects.equals(lastLatestReleaseSchema.getVersion(), latestReleaseSchema.getVersion())) {
                            newReleaseAvailable = false;
                        }

                        lastLatestReleaseSchema = latestReleaseSchema;
                        if (newReleaseAvailable) {
                            Platform.runLater(() -> NewVersionAvailableDialog.show(DormeRixApplication.this, result));
                        }
                    }
                    Logger.log("ReleaseChecker", "Checked for new version...");
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            // This catch handles errors raised while the request is being built or sent, before
            // any callback can run.
            Logger.log("ReleaseChecker", "Failed to check for new version.");
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // launch constructs this Application and calls start on the JavaFX application thread.
        launch();
    }

}
