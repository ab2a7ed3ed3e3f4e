package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.state.EventBus;
import com.dormerix.timer.ui.forms.SimpleForm;
import com.dormerix.timing_core.lib.TimeFormat;

import java.awt.Toolkit;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * Base class for interfacing with different types of automatic timing equipment.
 *
 * Supervisor-based serial port connection handling:
 * - Serial port handles are obtained and released through PortHolder.
 * - A daemon java.util.Timer ("supervisor") attempts to (re)connect at a fixed
 *   cadence (1 second) while disconnected. Once connected, no attempts are made until the link drops.
 * - On disconnect, the interface keeps the configured port path and will retry on that path first.
 */
public abstract class TimingInterface {
    /**
     * OFF means no supervisor is scheduled, CONNECTING means the supervisor is retrying, and
     * CONNECTED means a port is open and the supervisor has been stopped.
     */
    private enum LinkState { OFF, CONNECTING, CONNECTED }

    public final AutoTimingConfig config;

    // Publishes true when connected, false when disconnected
    public EventBus<Boolean> connectionEventBus = new EventBus<Boolean>();
    // Event that happens when a new time has been recorded
    public EventBus<TimingEvent> timesEventBus = new EventBus<>();
    // When the little timer events happen to ignore the last time
    public EventBus<Void> ignoreLastTimeEventBus = new EventBus<>();
    // Human-readable message variant of the serial messages
    public EventBus<String> messagesEventBus = new EventBus<>();
    // Commands sent to the base station
    public EventBus<TimingCommand> commandBus = new EventBus<>();
    // Timing stats
    public EventBus<TimingStats> timingStatsEventBus = new EventBus<>();
    // Raw messages from the base station
    public EventBus<String> rawMessagesEventBus = new EventBus<>();
    // Detailed display status from the base station
    public EventBus<DisplayStatus> displayStatusEventBus = new EventBus<>();
    // Base station protocol version
    public volatile int baseStationProtocolVersion = 1;
    // Whether the base station has a display attached
    public volatile boolean baseStationHasDisplay = false;
    // Event fired when base station reports display attachment status changed
    public EventBus<Boolean> baseStationDisplayEventBus = new EventBus<>();

    public final int baudRate;

    public volatile boolean amListening = false;

    // Indicates whether the user has explicitly closed/disconnected this interface
    volatile boolean explicitlyClosed = false;

    // === Supervisor connection management ===
    private final ReentrantLock connectionLock = new ReentrantLock();

    // Current state and port path
    private volatile LinkState linkState = LinkState.OFF;
    private volatile String connectedPortPath; // Port path we are currently connected to

    // Supervisor timer (JDK java.util.Timer) that attempts connection at a fixed cadence while disconnected.
    private java.util.Timer supervisorTimer;

    private MediaPlayer mediaPlayer;
    private boolean audioAvailable = true; // Track if audio is available

    public TimingInterface(AutoTimingConfig config, int baudRate) {
        this.config = config;
        this.baudRate = baudRate;
    }

    public void connect() {
        connectionLock.lock();
        try {
            explicitlyClosed = false;
            // Calling connect again on the port already in use is a no-op. Clearing
            // explicitlyClosed first still undoes an earlier close.
            if (linkState == LinkState.CONNECTED && Objects.equals(connectedPortPath, config.portPath)) {
                return;
            }
            // The configured path changed while connected, so the old port is fully released
            // before the supervisor looks for the new one.
            if (linkState == LinkState.CONNECTED) {
                releaseConnectedPort(true);
                linkState = LinkState.OFF;
            }
            ensureSupervisorRunning();
        } finally {
            connectionLock.unlock();
        }
    }

    public void disconnect() {
        // Treated the same as close
        close();
    }

    /**
     * This must be called with connectionLock held. The null check keeps repeated calls from
     * starting a second timer, so at most one supervisor runs at a time.
     */
    private void ensureSupervisorRunning() {
        if (supervisorTimer != null) return;
        linkState = LinkState.CONNECTING;
        // The timer is a daemon so that a pending retry never keeps the JVM alive on shutdown.
        // With a zero delay and a 1000 ms period, the first attempt runs at once and later ones
        // follow every second.
        supervisorTimer = new java.util.Timer(true);
        supervisorTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                supervisorTick();
            }
        }, 0L, 1000L);
    }

    private void stopSupervisor() {
        if (supervisorTimer != null) {
            supervisorTimer.cancel();
            supervisorTimer = null;
        }
    }

    /**
     * This runs on the timer thread, not the UI thread. The connection attempt runs without the
     * lock, so close() can run at the same moment, and explicitlyClosed is checked again after a
     * success.
     */
    private void supervisorTick() {
        if (explicitlyClosed) {
            // Honor explicit close: ensure disconnected state and stop the supervisor.
            connectionLock.lock();
            try {
                stopSupervisor();
                linkState = LinkState.OFF;
            } finally {
                connectionLock.unlock();
            }
            return;
        }

        // Try to connect
        Logger.log(TimingInterface.class.getSimpleName(), String.format("Connecting to serial port... %s %s", config.portPath, this.baudRate));
        // An exception thrown while connecting counts as a failed attempt. The supervisor stays
        // scheduled and tries again on the next tick.
        boolean connected = false;
        try {
            connected = selectOpenNewPort();
        } catch (Throwable t) {
            Logger.log(TimingInterface.class.getSimpleName(), "Connection attempt failed: " + t.getMessage());
            t.printStackTrace();
        }

        if (!connected) {
            return;
        }

        // Success: mark connected and stop supervisor
        connectionLock.lock();
        try {
            // close() ran during the attempt and had no port path to release yet, so the port that
            // was just opened is released here and the disconnect is published again.
            if (explicitlyClosed) {
                // close() happened while we were connecting
                releaseConnectedPort(true);
                linkState = LinkState.OFF;
                Platform.runLater(() -> connectionEventBus.publish(false));
            } else {
                linkState = LinkState.CONNECTED;
            }
            stopSupervisor();
        } finally {
            connectionLock.unlock();
        }
    }

    /**
     * fullRelease=true hands the handle back through releasePort. fullRelease=false only detaches
     * and forgets it, so a dropped link can be reopened later. If no connected path was recorded,
     * the configured path is used.
     */
    private void releaseConnectedPort(boolean fullRelease) {
        String p = connectedPortPath != null ? connectedPortPath : config.portPath;
        if (p != null) {
            if (fullRelease) {
                PortHolder.getInstance().releasePort(p);
            } else {
                PortHolder.getInstance().detachAndForget(p);
            }
        }
        connectedPortPath = null;
        amListening = false;
        // Reset base station status when disconnecting
        baseStationHasDisplay = false;
        // The base station status goes back to its defaults, which the next connection must report
        // again.
        baseStationProtocolVersion = 1;
    }

    /**
     * Opens serial port and configures reader.
     *
     * @return opened port, or null if connection failed
     */
    public SerialPort openPort() {
        String path = config.portPath;
        SerialPort port;
        try {
            port = PortHolder.getInstance().getOrCreate(path);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        // PortHolder may return a handle that is already open. It is reused as is, and the baud
        // rate is not reapplied.
        if (port.isOpen()) {
            // Ensure our state reflects a usable port
            connectedPortPath = path;
            Platform.runLater(() -> connectionEventBus.publish(true));
            return port;
        }

        // The baud rate has to be set before openPort so the port opens at the configured speed.
        port.setBaudRate(baudRate);

        if (port.openPort()) {
            connectedPortPath = path;
            Platform.runLater(() -> connectionEventBus.publish(true));
            Logger.log(TimingInterface.class.getSimpleName(), config.type.getDeviceName() + ": " + "Port " + port.getSystemPortPath() + " opened successfully at baud " + port.getBaudRate());
            return port;
        } else {
            Logger.log(TimingInterface.class.getSimpleName(), config.type.getDeviceName() + ": " + "Port " + port.getSystemPortPath() + " failed to connect at baud " + port.getBaudRate());
            return null;
        }
    }

    /**
     * Shared cleanup when the serial port closes unexpectedly.
     * Releases the port and re-arms the supervisor so it retries connecting.
     */
    public void handleClosed() {
        amListening = false;
        // tryLock is used so that a close event arriving while connect, close or the supervisor
        // holds the lock is dropped rather than blocked. The holder already owns the state change.
        if (!connectionLock.tryLock()) {
            // Another thread is handling disconnect
            return;
        }
        try {
            if (explicitlyClosed) {
                return;
            }
            // Detach and forget the port handle so it will be reopened later.
            Logger.log(TimingInterface.class.getSimpleName(), "Lost serial connection, releasing port and re-arming supervisor....");
            // The handle is detached rather than fully released, so the next supervisor attempt
            // opens a fresh handle.
            releaseConnectedPort(false);
            linkState = LinkState.OFF;
            // Re-arm supervisor to retry
            ensureSupervisorRunning();
        } finally {
            connectionLock.unlock();
        }
        // This is published outside the lock, on the UI thread. An explicit close returns before
        // this line and publishes its own false.
        Platform.runLater(() -> connectionEventBus.publish(false));
    }


    /**
     * Opens a port based on the config that is connected to the timing equipment. Can either reuse same port or select a new one.
     *
     * @return true if successful, false otherwise
     */
    private boolean selectOpenNewPort() {
        // Try to open the port
        if (startListening()) {
            Logger.log(TimingInterface.class.getSimpleName(), "Port opened successfully to same port path.");
            return true;
        }

        // Try to open a different port
        String originalPortPath = config.portPath;
        // Devices often reappear under a new trailing number. For example, /dev/ttyUSB0 and
        // /dev/ttyUSB3 both reduce to /dev/ttyUSB.
        String originalPortPathWithoutNumbers = getPortPathWithoutNumbers(originalPortPath);

        // Find a port with the same path but with different number
        for (SerialPort port : SerialPort.getCommPorts()) {
            String thisPortPath = port.getSystemPortPath();
            if (Objects.equals(thisPortPath, originalPortPath)) {
                continue;
            }

            String currentPortPathWithoutNumbers = getPortPathWithoutNumbers(thisPortPath);
            if (currentPortPathWithoutNumbers.equals(originalPortPathWithoutNumbers)) {
                // Try to connect to it
                try {
                    Logger.log(TimingInterface.class.getSimpleName(), String.format("Trying to connect to port path %s.", thisPortPath));
                    // Release any existing client for the old path
                    PortHolder.getInstance().releasePort(originalPortPath);
                    config.portPath = thisPortPath;

                    if (startListening()) {
                        Logger.log(TimingInterface.class.getSimpleName(), String.format("Port opened successfully to new port path %s.", thisPortPath));
                        return true;
                    }
                } catch (Throwable t) {
                    Logger.log(TimingInterface.class.getSimpleName(), String.format("Failed to try port path %s.", thisPortPath));
                    t.printStackTrace();
                }
            }
        }

        // Reset back to the original port path if nothing else worked
        config.portPath = originalPortPath;
        return false;
    }

    private static String getPortPathWithoutNumbers(String portPath) {
        // Only a trailing run of digits is removed. A path with no trailing digits is returned
        // unchanged.
        return portPath.replaceAll("\\d+$", "");
    }

    /**
     * Handle a new timing event. To be called by subclass when it receives data over the serial port.
     */
    public void handleNewTimingEvent(TimingEvent e) {
        Logger.log(TimingInterface.class.getSimpleName(), "handleNewTimingEvent called on " + this.getClass().getSimpleName() + " (identity: " + System.identityHashCode(this) + "): type=" + e.type + ", ms=" + e.ms + ", eventId=" + e.eventId + ", remoteId=" + e.remoteId);

        // Check min time condition
        if (e.type == TimingEvent.TimingEventType.FINISH) {
            // A missing minimum or a missing time never filters a finish. The comparison is
            // inclusive, so a time equal to minTimeMS is kept.
            boolean isAboveMinTime = config.minTimeMS == null || e.ms == null || config.minTimeMS <= e.ms;
            if (isAboveMinTime) {
                Logger.log(TimingInterface.class.getSimpleName(), "New time: " + e.ms);
                Logger.log(TimingInterface.class.getSimpleName(), "Publishing FINISH event to " + timesEventBus.size() + " subscribers on timesEventBus (identity: " + System.identityHashCode(timesEventBus) + ")");
                // Subscribers are notified on the JavaFX thread. This method itself is called from
                // the serial reader thread.
                Platform.runLater(() -> {
                    Logger.log(TimingInterface.class.getSimpleName(), "In UI thread, publishing event to timesEventBus (identity: " + System.identityHashCode(timesEventBus) + ")");
                    timesEventBus.publish(e);
                    Logger.log(TimingInterface.class.getSimpleName(), "Event published");
                });

            } else {
                Logger.log(TimingInterface.class.getSimpleName(), "Ignored time: " + e.ms);
                this.handleMessage(String.format("Time %s ignored - below configured min time.", TimeFormat.toSeconds(e.ms)));
            }
        } else {
            // Non-FINISH events are always published
            Logger.log(TimingInterface.class.getSimpleName(), "Publishing " + e.type + " event to " + timesEventBus.size() + " subscribers");
            Platform.runLater(() -> {
                Logger.log(TimingInterface.class.getSimpleName(), "In UI thread, publishing non-FINISH event to timesEventBus");
                timesEventBus.publish(e);
                Logger.log(TimingInterface.class.getSimpleName(), "Event published");
            });
        }
    }

    /**
     * Update the timer with the timing stats. To be called by subclass if available.
     */
    public void updateStats(TimingStats stats) {
        // Unlike the other buses, stats are published on the caller's thread, not through
        // Platform.runLater.
        timingStatsEventBus.publish(stats);
    }

    /**
     * Handle a message.
     */
    public void handleMessage(String s) {
        Platform.runLater(() -> messagesEventBus.publish(s));
    }

    /**
     * Subclasses open the port, usually through openPort, and start reading. They return false if
     * the port could not be opened, which makes the supervisor try other port paths.
     */
    public abstract boolean startListening();

    /**
     * Handle a serial event. To be implemented by subclass.
     */
    public void handleSerialEvent(SerialPortEvent serialPortEvent) {
    }

    public void getConfigUI(Callback<SimpleForm> c) {
        // Do nothing by default
    }

    public void saveState() {
        // no-op by default
    }

    public void queryDeviceStatus() {
        // no-op by default
    }

    /**
     * Send a command to the base station. To be implemented by subclass.
     */
    public void sendBaseStationCommand(String command) {
        // default no-op
    }

    /**
     * Send time to displays. To be implemented by subclass.
     *
     * @param displayFlags Selects the target displays
     * @param timeText The time string to display
     */
    public void sendTimeToDisplays(int displayFlags, String timeText) {
        // default no-op
    }

    public void close() {
        connectionLock.lock();
        try {
            // The flag is set first so that a supervisor tick or handleClosed running at the same
            // time sees it and does not re-arm or mark the link connected.
            explicitlyClosed = true;
            stopSupervisor();
            releaseConnectedPort(true);
            linkState = LinkState.OFF;
        } finally {
            connectionLock.unlock();
        }
        Platform.runLater(() -> connectionEventBus.publish(false));
    }

    /**
     * Checks if this interface has been explicitly closed (e.g., clicked "Disconnect").
     */
    public boolean isExplicitlyClosed() {
        return explicitlyClosed;
    }


    /**
     * Once any audio error occurs, JavaFX audio is turned off for this instance and later calls
     * return at once without sound.
     */
    protected void playSound(double volume) {
        // Skip audio if we already determined it's not available
        if (!audioAvailable) {
            return;
        }

        try {
            if (mediaPlayer == null && DormeRixApplication.dingSound != null) {
                mediaPlayer = new MediaPlayer(DormeRixApplication.dingSound);
                // Add error handling
                mediaPlayer.setOnError(() -> {
                    Logger.log(TimingInterface.class.getSimpleName(), "MediaPlayer error: " + mediaPlayer.getError());
                    audioAvailable = false;
                });
            }
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume);
                // Stopping and seeking to zero restarts the clip from the beginning even if it is
                // still playing.
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.seek(Duration.ZERO);
                mediaPlayer.play();
            } else {
                // No sound file available, use system beep as fallback
                trySystemBeep();
            }
        } catch (Exception e) {
            Logger.log(TimingInterface.class.getSimpleName(), "JavaFX audio failed: " + e.getMessage() + " - trying system beep");
            audioAvailable = false;
            mediaPlayer = null;
            trySystemBeep();
        }
    }

    private void trySystemBeep() {
        try {
            // Use Java AWT Toolkit for system sound (cross-platform)
            Toolkit.getDefaultToolkit().beep();
        } catch (Exception e) {
            // If system beep also fails, just log and continue silently
            Logger.log(TimingInterface.class.getSimpleName(), "System beep also failed: " + e.getMessage());
        }
    }


    /**
     * Only subscribers are removed. The port and supervisor state are left as they are.
     */
    public void clearListeners() {
        connectionEventBus.clear();
        timesEventBus.clear();
        ignoreLastTimeEventBus.clear();
        messagesEventBus.clear();
        commandBus.clear();
        timingStatsEventBus.clear();
        rawMessagesEventBus.clear();
        displayStatusEventBus.clear();
        baseStationDisplayEventBus.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimingInterface that = (TimingInterface) o;
        // Two interfaces are equal when they are the same class and have equal configs. hashCode
        // is not overridden alongside this.
        return this.config.equals(that.config);
    }
}
