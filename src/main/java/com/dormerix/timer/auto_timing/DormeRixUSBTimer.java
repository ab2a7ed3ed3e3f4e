/*
 * Connects the app to a USB base station over a serial port. handleSerialEvent joins incoming
 * bytes into lines, and processMessage routes each line by its prefix: version replies, button
 * presses, display and split-timer presence, and timer event lines. Timer event lines become
 * start, finish or split TimingEvents after a duplicate check and, for starts and finishes, a
 * debounce check. Every outgoing write, whether a status query, a display time or a clock sync,
 * goes through one writer guarded by a lock. startListening subscribes to the command bus, opens
 * the port and asks for the version; the version reply decides whether a periodic clock sync runs,
 * and close undoes the subscription and the sync.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

public class DormeRixUSBTimer extends com.dormerix.timer.auto_timing.TimingInterface {
    // Timer event line: "Received: <id>:<START|FINISH|SPLIT_n>:<timestamp>:<relative seconds>"
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("Received: (\\d+):(START|FINISH|SPLIT_\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * These are the times in ms of the last accepted start and finish, read by the debounce
     * checks. A value of 0 means none yet, so the first event passes unless the debounce exceeds
     * its own timestamp.
     */
    private long lastStartTime = 0;
    private long lastFinishTime = 0;
    /**
     * Holds keys of the form "<sensor id>:<timestamp>" that are already handled, so a repeated
     * copy of the same event triggers only once. The set grows until a CLEAR_ALL_STARTS command
     * empties it.
     */
    private final java.util.Set<String> processedEvents = new java.util.HashSet<>();
    /**
     * Base stations reporting this protocol version or higher get the wall clock pushed to them;
     * older ones never receive TIMESTAMP commands.
     */
    private static final int MIN_VERSION_FOR_TIME_SYNC = 3;
    /**
     * Sets both the initial delay and the period of the repeating clock sync, in ms (one minute).
     */
    private static final long TIME_SYNC_INTERVAL_MS = 60000;
    
    /**
     * Holds the bytes of the current unterminated line. It survives across serial events because
     * one line can arrive spread over several reads.
     */
    private final List<Byte> serialBytes = new ArrayList<>(256);
    /**
     * Maps each split name, such as SPLIT_1, to its relative time in ms in the current run, so
     * that one split display can show time measured from another split. It is emptied on FINISH.
     */
    private final Map<String, Integer> lastSplitDeltas = new HashMap<>();
    /**
     * The same lambda is kept so it can be unsubscribed on restart or close.
     */
    private Callback<TimingCommand> commandCallback;
    private final Object serialWriteLock = new Object();
    /**
     * Null while no sync is running.
     */
    private Timer timeSyncTimer;


    public DormeRixUSBTimer(AutoTimingConfig config) {
        super(config, 115200);
    }

    @Override
    public boolean startListening() {
        // Set up command bus subscription to handle commands from UI
        if (commandCallback != null) {
            // Dropping the old subscription first keeps a second call from handling every command
            // twice.
            commandBus.unsubscribe(commandCallback);
        }
        
        // Commands come from the UI and, through the BTN lines handled below, from the base
        // station's own buttons. Manual ones are timed with the local clock. IGNORE_PREV_START and
        // IGNORE_PREV_FINISH have no case here, so this class does nothing with them.
        commandCallback = command -> {
            switch (command.type) {
                case CLEAR_ALL_STARTS:
                    // Resetting both debounce references to 0 lets the next start and finish
                    // through at once. Clearing the seen keys lets a reused id:timestamp pair
                    // count again.
                    processedEvents.clear();
                    lastSplitDeltas.clear();
                    lastStartTime = 0;
                    lastFinishTime = 0;
                    handleMessage("All starts cleared");
                    break;
                    
                case MANUAL_START:
                    triggerStart(System.currentTimeMillis());
                    break;
                    
                case MANUAL_FINISH:
                    triggerFinish(System.currentTimeMillis());
                    break;
                    
                case MANUAL_SPLIT:
                    // A manual split with no event or no split id is dropped, because the split
                    // name decides which displays it reaches.
                    if (command.timingEvent != null && command.timingEvent.splitId != null) {
                        triggerSplit(System.currentTimeMillis(), command.timingEvent.splitId);
                    }
                    break;
            }
        };
        commandBus.subscribe(commandCallback);
        
        SerialPort port = openPort();
        if (port == null) {
            return false;
        }
        
        // Reads and writes below look the port up in PortHolder by config.portPath instead of
        // keeping the opened port.
        PortHolder.getInstance().subscribeToPort(config.portPath, this);
        
        // The clock sync task checks this flag and sends nothing while it is false.
        amListening = true;
        // Ask the base station for the current display state.
        sendSerialCommand("QUERY_STATUS");
        // Also ask for the protocol version so we know whether to send timestamps.
        sendSerialCommand("GET_VERSION");
        // Apply the configured "wait time before exiting display mode" setting.
        sendSerialCommand("SET_SIGN_DELAY:" + (config.signDelaySeconds != null ? config.signDelaySeconds.intValue() : 0));
        
        return port != null;
    }

    @Override
    public void queryDeviceStatus() {
        sendSerialCommand("QUERY_STATUS");
    }

    @Override
    public void close() {
        super.close();
        // Cancelling the sync timer stops its thread from attempting further TIMESTAMP writes.
        stopTimeSync();

        // Unsubscribe from command bus before closing
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
            commandCallback = null;
        }
    }

    /**
     * Sends the current wall clock to the base station.
     */
    private void sendTimeSync() {
        // This runs on the sync timer thread as well as the caller's thread, so it relies on the
        // locked writer.
        sendBaseStationCommand("TIMESTAMP:" + System.currentTimeMillis());
    }

    /**
     * Starts periodic time syncing. Called after a >= MIN_VERSION_FOR_TIME_SYNC version response.
     */
    private void startTimeSync() {
        // Cancelling first means repeated version replies never leave two sync timers running.
        stopTimeSync();
        // This is a daemon timer. The caller sends the first sync immediately, so the first
        // scheduled one waits a full interval.
        Timer t = new Timer("usb-timer-clock-sync", true);
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (amListening) {
                    sendTimeSync();
                }
            }
        }, TIME_SYNC_INTERVAL_MS, TIME_SYNC_INTERVAL_MS);
        timeSyncTimer = t;
    }

    private void stopTimeSync() {
        Timer t = timeSyncTimer;
        if (t != null) {
            t.cancel();
            timeSyncTimer = null;
        }
    }

    @Override
    public void handleSerialEvent(SerialPortEvent event) {
        SerialPort port = PortHolder.getInstance().get(config.portPath);
        // A disconnect is checked before the data check and ends handling of the event. The port
        // is looked up again on every event.
        if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
            handleClosed();
            return;
        }
        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
            return;
        }
        
        try {
            // Read all available bytes
            int available = port.bytesAvailable();
            // bytesAvailable reports a negative value on error, and a 1024-byte buffer is then
            // used. readBytes returns the count actually read; if that count is negative, the loop
            // does not run.
            byte[] buffer = new byte[available < 0 ? 1024 : available];
            int bytesRead = port.readBytes(buffer, buffer.length);

            // Process each byte
            for (int i = 0; i < bytesRead; i++) {
                serialBytes.add(buffer[i]);

                // Either CR or LF ends a line. A CRLF pair therefore yields one line plus an empty
                // one, which the isEmpty check below drops. The terminator is the last stored byte
                // and is left out of the copy.
                if (buffer[i] == '\n' || buffer[i] == '\r') {
                    if (!serialBytes.isEmpty()) {
                        // Convert List<Byte> to byte[]
                        byte[] messageBytes = new byte[serialBytes.size() - 1];
                        for (int j = 0; j < serialBytes.size() - 1; j++) {
                            messageBytes[j] = serialBytes.get(j);
                        }
                        // The bytes are decoded with the platform default charset. trim strips
                        // stray whitespace so that the prefix checks and the full-match pattern
                        // line up.
                        String line = new String(messageBytes).trim();
                        if (!line.isEmpty()) {
                            processMessage(line);
                        }
                        serialBytes.clear();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log("DormeRixUSBTimer", "Error processing serial data: " + e.getMessage());
            e.printStackTrace();
            // Any failure discards the partial line, so the next line starts clean.
            serialBytes.clear();
        }
    }

    /**
     * Prefixes are checked in a fixed order and the method returns after the first one that
     * matches. The timer-event pattern comes after all status prefixes and the debug filter comes
     * last, so only lines that match nothing reach the unknown-format log.
     */
    void processMessage(String message) {
        Logger.log("DormeRixUSBTimer", "Received message: " + message);

        // Every line, recognised or not, is first published raw on the JavaFX thread.
        Platform.runLater(() -> rawMessagesEventBus.publish(message));

        // Check for base station version message
        if (message.startsWith("SDBS:VERSION:")) {
            String payload = message.substring("SDBS:VERSION:".length());
            // For example, "SDBS:VERSION:3:DISPLAY" gives version 3 and display true. A
            // non-numeric first field keeps the previous version, but the display flag is still
            // re-evaluated.
            String[] parts = payload.split(":");
            try {
                baseStationProtocolVersion = Integer.parseInt(parts[0].trim());
            } catch (NumberFormatException e) {
                Logger.log("DormeRixUSBTimer", "Bad version line: " + message);
            }
            baseStationHasDisplay = payload.contains("DISPLAY");
            Logger.log("DormeRixUSBTimer", "Base station protocol v" + baseStationProtocolVersion + ", display=" + baseStationHasDisplay);

            Platform.runLater(() -> baseStationDisplayEventBus.publish(baseStationHasDisplay));

            // Push the current wall clock and keep it in sync from here on out.
            if (baseStationProtocolVersion >= MIN_VERSION_FOR_TIME_SYNC) {
                sendTimeSync();
                startTimeSync();
            } else {
                // An older version stops any sync left over from an earlier reply.
                stopTimeSync();
            }
            return;
        }

        // Check for SDBS manual button message
        if (message.startsWith("BTN:")) {
            String payload = message.substring("BTN:".length());
            // Button presses are republished as commands, so START and FINISH return through
            // commandCallback and are timed by the local clock.
            TimingCommand.CommandType commandType = switch (payload) {
                case "START" -> TimingCommand.CommandType.MANUAL_START;
                case "FINISH" -> TimingCommand.CommandType.MANUAL_FINISH;
                case "RESET_START" -> TimingCommand.CommandType.IGNORE_PREV_START;
                case "RESET_FINISH" -> TimingCommand.CommandType.IGNORE_PREV_FINISH;
                default -> null;
            };
            if (commandType != null) {
                Platform.runLater(() -> commandBus.publish(new TimingCommand(commandType)));
            } else {
                Logger.log("DormeRixUSBTimer", "Unknown BTN message: " + message);
            }
            return;
        }

        // Check for SDBS display online message
        if (message.startsWith("DISP_ONLINE:")) {
            String ourDisplayId = message.substring("DISP_ONLINE:".length());
            Logger.log("DormeRixUSBTimer", "Display online: " + ourDisplayId + " (displayStatusEventBus subscribers: " + displayStatusEventBus.size() + ")");
            // Auto-add newly-seen displays to the config.
            if (config.displayConfig == null) config.displayConfig = new DisplayConfig();
            // An unknown display id is appended to the config in place with the FINISH role, so it
            // receives finish times from sendTimeToDisplays straight away.
            boolean known = config.displayConfig.displays.stream().anyMatch(d -> ourDisplayId.equals(d.displayId));
            if (!known) {
                config.displayConfig.displays.add(
                        new DisplayConfig.DisplayEntry(ourDisplayId, DisplayConfig.DisplayRole.FINISH, null, null));
                Logger.log("DormeRixUSBTimer", "Auto-added display " + ourDisplayId + " to config as FINISH");
            }
            Platform.runLater(() -> displayStatusEventBus.publish(
                    new DisplayStatus(ourDisplayId, true, DisplayStatus.StatusType.DISPLAY)));
            return;
        }

        // Check for SDBS display offline message
        if (message.startsWith("DISP_OFFLINE:")) {
            String ourDisplayId = message.substring("DISP_OFFLINE:".length());
            Logger.log("DormeRixUSBTimer", "Display offline: " + ourDisplayId);
            Platform.runLater(() -> displayStatusEventBus.publish(
                    new DisplayStatus(ourDisplayId, false, DisplayStatus.StatusType.DISPLAY)));
            return;
        }

        // Check for split timer online message
        if (message.startsWith("SPLIT_ONLINE:")) {
            String splitId = message.substring("SPLIT_ONLINE:".length());
            Logger.log("DormeRixUSBTimer", "Split timer online: " + splitId);
            Platform.runLater(() -> displayStatusEventBus.publish(
                    new DisplayStatus(splitId, true, DisplayStatus.StatusType.SPLIT_TIMER)));
            return;
        }

        // Check for split timer offline message
        if (message.startsWith("SPLIT_OFFLINE:")) {
            String splitId = message.substring("SPLIT_OFFLINE:".length());
            Logger.log("DormeRixUSBTimer", "Split timer offline: " + splitId);
            Platform.runLater(() -> displayStatusEventBus.publish(
                    new DisplayStatus(splitId, false, DisplayStatus.StatusType.SPLIT_TIMER)));
            return;
        }

        // Check for display acknowledgment
        if (message.startsWith("DISP_ACK")) {
            Logger.log("DormeRixUSBTimer", "Display ACK: " + message);
            return;
        }

        // Check for display timeout error
        if (message.startsWith("DISP_TIMEOUT:")) {
            String ourDisplayId = message.substring("DISP_TIMEOUT:".length());
            Logger.log("DormeRixUSBTimer", "WARNING: Display command timed out for " + ourDisplayId);
            Platform.runLater(() -> messagesEventBus.publish("Display " + ourDisplayId + " command timed out"));
            return;
        }

        // Check for timer event message
        Matcher matcher = MESSAGE_PATTERN.matcher(message);
        if (matcher.matches()) {
            String sensorId = matcher.group(1);
            String eventType = matcher.group(2);
            String detectedTime = matcher.group(3);
            String relativeTimeStr = matcher.group(4);
            try {
                long id = Long.parseLong(sensorId);
                long timestamp = Long.parseLong(detectedTime);
                double relativeTime = Double.parseDouble(relativeTimeStr);
                // Relative seconds become whole ms, so 12.5 gives 12500. This value is used only
                // in the finish log line.
                int relativeTimeInt = (int) (relativeTime * 1000);

                // Duplicates are keyed on sensor id and device timestamp only, not on event type.
                String eventId = id + ":" + timestamp;
                if (processedEvents.contains(eventId)) {
                    Logger.log("DormeRixUSBTimer", "Ignoring duplicate event: " + eventId);
                    return;
                }
                processedEvents.add(eventId);

                // The device timestamp, not the local clock, becomes whenMs, so the debounce
                // compares device times.
                switch (eventType) {
                    case "START" -> {
                        Logger.log("DormeRixUSBTimer", "Start event received at " + timestamp + " for id " + id);
                        triggerStart(timestamp);
                    }
                    case "FINISH" -> {
                        Logger.log("DormeRixUSBTimer", "Finish event received: " + relativeTimeInt + "ms (" + relativeTime + "s) for id " + id);
                        triggerFinish(timestamp);
                    }
                    default -> {
                        if (eventType.startsWith("SPLIT_")) {
                            Logger.log("DormeRixUSBTimer", "Split event received: " + eventType + " at " + timestamp + " for id " + id);
                            triggerSplit(timestamp, eventType);
                        }
                    }
                }
                return;
            } catch (NumberFormatException e) {
                Logger.log("DormeRixUSBTimer", "Error parsing values from message: " + message);
                return;
            }
        }

        // Ignore known debug messages
        if (message.startsWith("Received: ") || message.startsWith("Broadcasting: ") ||
            message.startsWith("TX result: ") || message.startsWith("Sending ACK: ") ||
            message.startsWith("ACK transmit result: ") || message.startsWith("TX display cmd") ||
            message.startsWith("Queued display") || message.startsWith("Replaced pending")) {
            return;
        }

        // Unknown message format
        Logger.log("DormeRixUSBTimer", "Unknown message format: " + message);
    }

    private void triggerStart(long whenMs) {
        // Example with a 500 ms debounce: the last start was at 10000, so a new one at 10300 has a
        // gap of 300, below 500, and is ignored. One at 10600 is accepted. With no debounce
        // configured, every start passes.
        if (config.debounceTimeMS != null && config.debounceTimeMS > (whenMs - lastStartTime)) {
            handleMessage("Extra start ignored - less than debounce.");
        } else {
            TimingEvent event = TimingEvent.createStarted();
            event.whenMs = whenMs;
            handleNewTimingEvent(event);
            // The reference moves only on acceptance, so ignored presses do not extend the window.
            lastStartTime = whenMs;
            Platform.runLater(() -> playSound(1.0));
        }
    }

    private void triggerFinish(long whenMs) {
        if (config.debounceTimeMS != null && config.debounceTimeMS > (whenMs - lastFinishTime)) {
            handleMessage("Extra finish ignored - less than debounce.");
        } else {
            // The Integer constructor makes a FINISH event with no duration; the time travels in
            // whenMs.
            TimingEvent event = new TimingEvent((Integer) null);
            event.whenMs = whenMs;
            handleNewTimingEvent(event);
            lastFinishTime = whenMs;
            Platform.runLater(() -> playSound(0.6));
        }
    }

    private void triggerSplit(long whenMs, String splitType) {
        // Splits have no debounce. The event carries ms 0, and the split name identifies it.
        TimingEvent event = TimingEvent.createSplit(0, splitType);
        event.whenMs = whenMs;
        handleNewTimingEvent(event);
        Platform.runLater(() -> playSound(0.8));
    }

    /**
     * A time goes to finish-role displays when the message is "FINISH", and to split-role displays
     * whose splitTimerId equals the message. Example: SPLIT_1 arrives at 12000 ms and is stored;
     * then SPLIT_2 arrives at 30000 ms on a display based on SPLIT_1, which shows 18000 ms. If the
     * base split has not occurred in this run, the full time is sent.
     */
    @Override
    public void sendTimeToDisplays(int relativeTimeMs, String message) {
        DisplayConfig displayConfig = config.displayConfig;
        if (displayConfig == null || displayConfig.displays == null) {
            return;
        }

        // Send to displays configured for this timer event
        for (DisplayConfig.DisplayEntry entry : displayConfig.displays) {
            boolean shouldSend = false;
            int timeToSend = relativeTimeMs;

            if ("FINISH".equals(message) && entry.role == DisplayConfig.DisplayRole.FINISH) {
                shouldSend = true;
            } else if (entry.role == DisplayConfig.DisplayRole.SPLIT && message.equals(entry.splitTimerId)) {
                shouldSend = true;
                // If this split display is based on another event, use relative time
                if (entry.basedOn != null && !entry.basedOn.equals("START")) {
                    Integer referenceTime = lastSplitDeltas.get(entry.basedOn);
                    if (referenceTime != null) {
                        timeToSend = relativeTimeMs - referenceTime;
                    }
                }
            }

            if (shouldSend) {
                // Send via serial to the base station
                String command = "DIS:" + entry.displayId + ":" + formatTimeForDisplay(timeToSend);
                Logger.log("DormeRixUSBTimer", "Sending display command: " + command);
                sendSerialCommand(command);
            }
        }

        // Store this split time for future "based on" calculations
        if ("FINISH".equals(message)) {
            // Clearing on FINISH keeps one run's splits from serving as bases in the next run.
            lastSplitDeltas.clear(); // Clear split times for next run
        } else {
            // A repeated split name overwrites its earlier value.
            lastSplitDeltas.put(message, relativeTimeMs);
        }
    }

    /**
     * Builds the digits as MMSSCC: 83456 ms gives 1 min, 23 s and 45 cs, so "012345". Negative
     * input shows "000000". Minutes are not wrapped, so 100 minutes or more give more than six
     * characters.
     */
    static String formatTimeForDisplay(int timeMs) {
        if (timeMs < 0) timeMs = 0;
        int centiseconds = (timeMs / 10) % 100;
        int seconds = (timeMs / 1000) % 60;
        int minutes = timeMs / 60000;

        return String.format("%02d%02d%02d", minutes, seconds, centiseconds);
    }

    /**
     * Each command gets a trailing newline and is encoded with the platform default charset. A
     * closed port or a write failure is only logged, never thrown to the caller.
     */
    private void sendSerialCommand(String command) {
        // Serialize writes coming from different threads (e.g. the time sync timer thread).
        synchronized (serialWriteLock) {
            try {
                var port = PortHolder.getInstance().get(config.portPath);
                if (port != null && port.isOpen()) {
                    byte[] commandBytes = (command + "\n").getBytes();
                    port.writeBytes(commandBytes, commandBytes.length);
                } else {
                    Logger.log("DormeRixUSBTimer", "Cannot send display command - port not open");
                }
            } catch (Exception e) {
                Logger.log("DormeRixUSBTimer", "Error sending serial command: " + e.getMessage());
            }
        }
    }

    @Override
    public void sendBaseStationCommand(String command) {
        sendSerialCommand(command);
    }
}
