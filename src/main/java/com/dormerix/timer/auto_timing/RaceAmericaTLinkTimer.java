/*
 * Turns "A" and "B" lines from a serial timer into starts and finishes, and also handles manual
 * start, finish, undo and clear commands from commandBus. Each accepted start or finish publishes
 * a timing event and a stats update with the pending start count, then plays a sound on the JavaFX
 * thread. A finish with no pending start produces nothing at all.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javafx.application.Platform;

/**
 * Pairs "A" start and "B" finish device timestamps in FIFO order and keeps used starts so an
 * ignored finish can be undone. Device times are moved onto the local clock, so manual starts and
 * finishes pair with them.
 */
public class RaceAmericaTLinkTimer extends TimingInterface {
    /**
     * Pending starts on the local clock, oldest at the head, which is where finishes take from.
     */
    private final LinkedList<Long> startTimes = new LinkedList<>();
    /**
     * Starts already paired with a finish or dropped by IGNORE_PREV_START, newest at the tail.
     */
    private final LinkedList<Long> usedStartTimes = new LinkedList<>();
    /**
     * Arrival time, on the local clock, of the last finish line that passed debounce.
     */
    private long lastFinishMS = 0L;
    /** Device clock minus local clock, taken from the first device line. */
    private Long deviceOffsetMS;
    private Callback<TimingCommand> commandCallback;

    public RaceAmericaTLinkTimer(AutoTimingConfig config) {
        super(config, 9600);
    }

    @Override
    public boolean startListening() {
        if (openPort() == null) return false;
        if (amListening) {
            Logger.log("RaceAmericaTLinkTimer", "Warning! Tried to start listening when already listening.");
            return true;
        }
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
        }
        commandCallback = (command) -> {
            switch (command.type) {
                case MANUAL_START:
                    triggerStart(System.currentTimeMillis());
                    break;
                case MANUAL_FINISH:
                    triggerFinish(System.currentTimeMillis());
                    break;

                case IGNORE_PREV_START:
                    // The newest pending start is moved into the used list rather than discarded,
                    // so IGNORE_PREV_FINISH can bring it back.
                    Long ms = startTimes.pollLast();
                    if(ms != null)
                        usedStartTimes.add(ms);
                    updateStats(new TimingStats(startTimes.size()));
                    break;
                case IGNORE_PREV_FINISH:
                    ms = usedStartTimes.pollLast();
                    if(ms != null)
                        startTimes.add(ms);
                    updateStats(new TimingStats(startTimes.size()));
                    break;
                case CLEAR_ALL_STARTS:
                    startTimes.clear();
                    // Clearing both lists means nothing can be restored afterwards.
                    usedStartTimes.clear();
                    updateStats(new TimingStats(0));
                    break;
            }
        };
        commandBus.subscribe(commandCallback);
        PortHolder.getInstance().subscribeToPort(config.portPath, this);
        amListening = true;
        return true;
    }

    @Override
    public void close() {
        super.close();
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
            commandCallback = null;
        }
    }

    private final List<Byte> bytes = new ArrayList<>();

    @Override
    public void handleSerialEvent(SerialPortEvent event) {
        SerialPort port = PortHolder.getInstance().get(config.portPath);
        if(event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
            handleClosed();
            return;
        }
        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
            return;

        try {
            int newData = port.bytesAvailable(); // Get Bytes Count
            byte[] newDataBytes = new byte[newData < 0 ? 1024 : newData]; // Create a byte array to hold the incoming data
            int numRead = port.readBytes(newDataBytes, newDataBytes.length); // Read data from serial port

            for(int i = 0; i < numRead; i++) {
                bytes.add(newDataBytes[i]);
                if(newDataBytes[i] == 0x0D) {

                    byte[] byteArray1 = new byte[bytes.size()];
                    for (int b = 0; b < bytes.size(); b++) {
                        byteArray1[b] = bytes.get(b);
                    }
                    String str = new String(byteArray1).replaceAll("\\r", "").trim();
                    // A lone carriage return yields an empty string and is skipped without
                    // publishing.
                    if(!str.isEmpty()) {
                        Platform.runLater(() -> rawMessagesEventBus.publish(str));
                        long now = System.currentTimeMillis();
                        System.out.println("GOT MESSAGE " + str);
                        // The number after the letter is a device time in milliseconds; replace
                        // removes every "A" in the line, not just the first.
                        if(str.startsWith("A")) {
                            // Text that is not an integer after removing "A" makes parseInt throw,
                            // and the outer catch drops the line along with the rest of this read.
                            long startMS = toLocalMS(Integer.parseInt(str.replace("A", "")), now);
                            // Start debounce compares device-derived times: the new start against
                            // the newest pending one, or against 0 when none is pending.
                            if(config.debounceTimeMS == null || config.debounceTimeMS <= startMS - getLastStartMS()) {
                                triggerStart(startMS);
                            }else {
                                handleMessage("Extra start ignored - less than debounce.");
                            }

                        } else if(str.startsWith("B")) {
                            // Finish debounce instead uses arrival time on the local clock.
                            if(config.debounceTimeMS == null || config.debounceTimeMS <= now - lastFinishMS) {
                                try {
                                    triggerFinish(toLocalMS(Integer.parseInt(str.replace("B", "")), now));
                                }catch (NoSuchElementException ex) {
                                    handleMessage("Finish ignored - no corresponding start.");
                                }
                                // Set whether or not a start was waiting, because triggerFinish
                                // absorbs the empty-queue case itself.
                                lastFinishMS = now;
                            }else {
                                handleMessage("Extra finish ignored - less than debounce.");
                            }
                        }
                    }
                    bytes.clear();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            bytes.clear();
        }
    }

    private void triggerStart(long startTime) {
        startTimes.add(startTime);
        handleNewTimingEvent(TimingEvent.createStarted());
        updateStats(new TimingStats(startTimes.size()));
        Platform.runLater(() -> playSound(1.0));
    }

    private void triggerFinish(long finishTime) {
        try {
            // pop throws on an empty queue, and the empty catch turns that into a no-op with no
            // event, stats or sound.
            long startTime = startTimes.pop();
            int durationMS = (int) (finishTime - startTime);
            handleNewTimingEvent(new TimingEvent(durationMS));
            updateStats(new TimingStats(startTimes.size()));
            // Kept after pairing so IGNORE_PREV_FINISH can put it back.
            usedStartTimes.add(startTime);
            Platform.runLater(() -> playSound(0.6));
        }catch (NoSuchElementException ex) {
        }
    }

    private long toLocalMS(long deviceMS, long now) {
        // The offset is fixed by whichever A or B line is parsed first and is never updated;
        // manual commands don't set it. For example "A5000" arriving at local 1,000,000 gives an
        // offset of -995,000 and a start of 1,000,000; a later "B50123" maps to 1,045,123, a
        // 45,123 ms duration.
        if (deviceOffsetMS == null)
            deviceOffsetMS = deviceMS - now;
        return deviceMS - deviceOffsetMS;
    }

    private long getLastStartMS() {
        // Returns 0 when nothing is pending, which lets any start pass debounce.
        Long ms = startTimes.peekLast();
        return ms != null ? ms : 0;
    }
}
