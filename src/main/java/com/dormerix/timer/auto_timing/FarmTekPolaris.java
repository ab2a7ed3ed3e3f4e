/*
 * Turns carriage-return-terminated text lines from a serial timer into timing events: each line is
 * published raw, a "Start" line goes no further, "^ IGNORE TIME ^" fires the ignore-last-time bus,
 * and any other non-empty line is read as seconds and sent on as milliseconds. Bytes build up in a
 * list kept across serial events until a 0x0D arrives, so a line split over several reads is
 * joined before it is parsed.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class FarmTekPolaris extends TimingInterface {

    public FarmTekPolaris(AutoTimingConfig config) {
        super(config, 1200);
    }

    @Override
    public boolean startListening() {
        if (openPort() == null) return false;
            // A repeat call returns true early and skips subscribing again.
            if (amListening) {
                Logger.log("FarmTekPolaris", "Warning! Tried to start listening when already listening.");
                return true;
            }
            PortHolder.getInstance().subscribeToPort(config.portPath, this);
            // PortHolder's listener forwards events only to observers whose amListening is true,
            // so this instance starts receiving data once the flag is set.
            amListening = true;
            return true;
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
            // A negative count from bytesAvailable falls back to a 1024-byte buffer, and readBytes
            // reports how many bytes were actually filled.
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
                    // The whole buffered line, including the 0x0D, is decoded with the platform
                    // charset, then the carriage return is removed and edge whitespace trimmed.
                    String str = new String(byteArray1).replaceAll("\\r", "").trim();
                    System.out.println("Timer Message: " + str);
                    // Bus publishes go through Platform.runLater so subscribers run on the JavaFX
                    // thread, while handleNewTimingEvent below is called directly on the serial
                    // listener's thread.
                    Platform.runLater(() -> rawMessagesEventBus.publish(str));
                    if (!str.equals("Start")) {
                        if(str.equals("^ IGNORE TIME ^")) {
                            Platform.runLater(() -> ignoreLastTimeEventBus.publish(null));
                        }else {
                            // A "(M)" tag anywhere in the line is dropped before parsing, so
                            // "45.123(M)" is timed as 45.123 seconds.
                            String timeStr = str.replace("(M)", "");
                            if (!timeStr.isEmpty()) {
                                // The value is seconds as text, for example "45.123" gives 45123
                                // ms; digits past the milliseconds are dropped, so "45.1239" also gives 45123.
                                int ms = new java.math.BigDecimal(timeStr.trim()).movePointRight(3).intValue();
                                handleNewTimingEvent(new TimingEvent(ms));
                            }
                        }
                    }
                    bytes.clear();
                    totalRead = 0;
                }
            }
        } catch (Throwable ex) {
            // A line BigDecimal cannot parse lands here; the partial line and any bytes left in
            // this read are discarded, since the loop is not resumed.
            ex.printStackTrace();
            bytes.clear();
            totalRead = 0;
        }
    }
}
