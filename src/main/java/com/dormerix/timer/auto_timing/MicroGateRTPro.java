/*
 * Decodes fixed-column "R" records from a serial timer into device timestamps, treating bib 000000
 * as a start and any other bib as a finish. Starts queue up, and each accepted finish is paired
 * with the oldest queued start to publish a duration, with stats reporting how many starts remain.
 * Manual start, finish, ignore-previous-start and clear commands arrive through commandBus and use
 * the same start and finish paths with the local clock. Debounce and minimum time from the config
 * filter out extra starts and finishes.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javafx.application.Platform;

public class MicroGateRTPro extends TimingInterface {
    /**
     * Start times in epoch ms, newest at the tail: finishes take from the head and
     * IGNORE_PREV_START drops from the tail.
     */
    private final LinkedList<Long> startTimes = new LinkedList<>();

    /**
     * Local clock time of the last finish that passed the debounce check; starting at 0 lets the
     * first finish through.
     */
    private long lastFinishMS = 0L;

    /**
     * Held so close and a repeated startListening can unsubscribe it from commandBus.
     */
    private Callback<TimingCommand> commandCallback;

    public MicroGateRTPro(AutoTimingConfig config) {
        super(config, 2400);
    }

    @Override
    public boolean startListening() {
        if (openPort() == null) return false;
        if (amListening) {
            Logger.log("MicroGateRTPro", "Warning! Tried to start listening when already listening.");
            return true;
        }
        // Dropping an earlier callback before making a new one keeps each command from being
        // handled twice.
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
        }
        commandCallback = (command) -> {
            switch (command.type) {
                case MANUAL_START:
                    triggerStart(System.currentTimeMillis());
                    break;
                case MANUAL_FINISH:
                    // A manual finish uses the current time as both arrival and finish time, so
                    // its duration runs from the oldest queued start to now.
                    triggerFinish(System.currentTimeMillis(), System.currentTimeMillis());
                    break;

                case IGNORE_PREV_START:
                    // pollLast returns null on an empty queue instead of throwing, so ignoring
                    // with no starts only resends a zero count. Command types not listed in this
                    // switch do nothing.
                    startTimes.pollLast();
                    updateStats(new TimingStats(startTimes.size()));
                    break;

                case CLEAR_ALL_STARTS:
                    startTimes.clear();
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

    private final List<Byte> bytes = new ArrayList<>(20);
    private int totalRead;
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

            totalRead += numRead;
            for(int i = 0; i < numRead; i++) {
                bytes.add(newDataBytes[i]);
                if(newDataBytes[i] == 0x0D) {

                    byte[] byteArray1 = new byte[bytes.size()];
                    for (int b = 0; b < bytes.size(); b++) {
                        byteArray1[b] = bytes.get(b);
                    }
                    // Only trim is applied here; it strips the trailing carriage return along with
                    // other edge whitespace.
                    String str = new String(byteArray1).trim();
                    System.out.println("Timer says:" + str);
                    Platform.runLater(() -> rawMessagesEventBus.publish(str));
                    if(str.startsWith("R")) {
                        // Columns are fixed: six bib characters at 23, time as hhmmssffff at 29
                        // and date as ddMMyyyy at 39; a shorter line makes substring throw and the
                        // outer catch clears the buffer. For example a time of "1405302500" reads
                        // as 14:05:30.2500.
                        String bibNumber = str.substring(23,29);
                        String time = str.substring(29,39);
                        String day = str.substring(39,47);
                        int hour= Integer.parseInt(time.substring(0,2));
                        int min = Integer.parseInt(time.substring(2,4));
                        int sec = Integer.parseInt(time.substring(4,6));
                        int fraction = Integer.parseInt(time.substring(6,10));
                        int d = Integer.parseInt(day.substring(0,2));
                        int month = Integer.parseInt(day.substring(2,4));
                        int year = Integer.parseInt(day.substring(4,8));
                        // The fraction is ten-thousandths of a second, for example 1234 becomes
                        // 123,400,000 ns. The device clock is read as local time.
                        long timestamp = (LocalDateTime
                                .of(year,month, d, hour, min, sec, (int)((fraction / 10000.0)* 1000000000))
                                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                        // Debounce and minimum time use this arrival time, while the duration uses
                        // the device timestamp.
                        long now = System.currentTimeMillis();
                        if(bibNumber.equals("000000")) {
                            // A start is compared with the newest queued start's device timestamp,
                            // or with 0 when none is queued; with a 500 ms debounce, a start
                            // arriving 300 ms after the last one is dropped.
                            if(config.debounceTimeMS == null || config.debounceTimeMS <= now - getLastStartMS()) {
                                triggerStart(timestamp);
                            }else {
                                handleMessage("Extra start ignored - less than debounce.");
                            }
                        }else {
                            if(config.debounceTimeMS == null || config.debounceTimeMS <= now - lastFinishMS) {
                                try {
                                    triggerFinish(now, timestamp);
                                }catch (NoSuchElementException ex) {
                                    handleMessage("Finish ignored - no corresponding start.");
                                }
                                // Set after every attempt that passed debounce, even one
                                // triggerFinish rejected, so a rejected finish still opens a new
                                // debounce window.
                                lastFinishMS = now;
                            } else {
                                handleMessage("Extra finish ignored - less than debounce.");
                            }
                        }
                    }
                    bytes.clear();
                    totalRead = 0;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            bytes.clear();
            totalRead = 0;
        }
    }

    private void triggerStart(long startTime) {
        startTimes.add(startTime);
        handleNewTimingEvent(TimingEvent.createStarted());
        updateStats(new TimingStats(startTimes.size()));
    }

    private void triggerFinish(long now, long finishTime) {
        // The head is only peeked and is removed once the minimum-time check passes, so a finish
        // rejected for minimum time leaves its start queued for the next finish.
        Long startTime = startTimes.peekFirst();
        if(startTime != null) {
            // For example a start at 1,000 ms and a finish at 46,123 ms give 45,123 ms.
            int durationMS = (int) (finishTime - startTime);
            // Measured against the start being paired with this finish.
            if(config.minTimeMS == null || config.minTimeMS <= now - startTime) {
                startTimes.pop();
                handleNewTimingEvent(new TimingEvent(durationMS));
                updateStats(new TimingStats(startTimes.size()));
            } else {
                handleMessage("Finish ignored - less than min time.");
            }
        }else {
            handleMessage("Finish ignored - no corresponding start.");
        }
    }

    private long getLastStartMS() {
        // An empty queue reads as 0, which makes the start debounce check pass.
        Long ms = startTimes.peekLast();
        return ms != null ? ms : 0;
    }
}
