/*
 * Reads timer lines ending in 0x0D, keeps only the characters after the last 0x80 byte, and reads
 * the reversed digit string as a duration in milliseconds. Lines containing "Performance" are
 * published raw but produce no timing event. Listening starts by opening the port, subscribing
 * through PortHolder, then setting amListening, which PortHolder checks before forwarding events.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class JACircuits extends TimingInterface {

    public JACircuits(AutoTimingConfig config) {
        super(config, 9600);
    }

    @Override
    public boolean startListening() {
        if (openPort() == null) return false;
            if (amListening) {
                Logger.log("JACircuits", "Warning! Tried to start listening when already listening.");
                return true;
            }
            PortHolder.getInstance().subscribeToPort(config.portPath, this);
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
            byte[] newDataBytes = new byte[newData < 0 ? 1024 : newData]; // Create a byte array to hold the incoming data
            int numRead = port.readBytes(newDataBytes, newDataBytes.length); // Read data from serial port

            totalRead += numRead;
            for(int i = 0; i < numRead; i++) {
                bytes.add(newDataBytes[i]);
                if(newDataBytes[i] == 0x0D) {

                    byte[] byteArray1 = new byte[bytes.size()];
                    // Copy only the bytes after the last 0x80 marker
                    int copyStartIndex = 0;
                    for (int b = 0; b < bytes.size(); b++) {
                        // The list holds boxed bytes; 0x80 read as a signed Java byte is -128, and
                        // the scan keeps the last match.
                        if(bytes.get(b) == -128)
                            copyStartIndex = b;
                    }
                    // Positions up to and including the marker stay zero in byteArray1; they
                    // decode to NUL characters, which trim removes because they are below U+0020.
                    for (int b = copyStartIndex + 1; b < bytes.size(); b++) {
                        byteArray1[b] = bytes.get(b);
                    }
                    String str = new String(byteArray1).replaceAll("\\r", "").trim();
                    System.out.println("Timer Message: " + str);
                    Platform.runLater(() -> rawMessagesEventBus.publish(str));
                    // Any other line must be digits only after trimming; otherwise parseInt throws
                    // and the catch clears the buffer.
                    if(!str.contains("Performance")) {
                        // The digits arrive in reverse order
                        int ms = Integer.parseInt(new StringBuilder(str).reverse().toString());
                        // For example "0021" reverses to "1200", a 1200 ms duration.
                        handleNewTimingEvent(new TimingEvent(ms));
                    }
                    totalRead = 0;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            bytes.clear();
            totalRead = 0;
        }
    }
}
