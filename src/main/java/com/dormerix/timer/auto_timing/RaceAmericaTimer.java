/*
 * Reads times from a serial timer. startListening opens the configured port and registers this
 * object with PortHolder, which delivers port events to handleSerialEvent. Received bytes build up
 * in bytes. Each carriage return ends a message: its text is published raw on rawMessagesEventBus,
 * then reversed and parsed as an integer for a TimingEvent.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class RaceAmericaTimer extends TimingInterface {

  /**
   * Keeps bytes across serial events, so a message split over several reads is joined back
   * together. It is cleared only when handling throws.
   */
  private final List<Byte> bytes = new ArrayList<>(20);
  private int totalRead;

  public RaceAmericaTimer(AutoTimingConfig config) {
    super(config, 9600);
  }

  @Override
  public boolean startListening() {
    // tries to connect immediately to the config port name.
    var port = openPort();
    if (port == null) {
      // failed to open port.
      return false;
    }

    if (amListening) {
      Logger.log("RaceAmericaTimer",
          "Warning! Tried to start listening when already listening.");
      return true;
    }

    PortHolder.getInstance().subscribeToPort(config.portPath, this);
    amListening = true;
    return true;
  }

  @Override
  public void handleSerialEvent(SerialPortEvent event) {
    SerialPort port = PortHolder.getInstance().get(config.portPath);
    if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
      handleClosed();
      return;
    }
    if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
      return;
    }
    try {
      int nToRead = port.bytesAvailable();
      // A negative bytesAvailable falls back to reading up to 1024 bytes.
      byte[] newData = new byte[(nToRead < 0) ? 1024 : nToRead];
      int numRead = port.readBytes(newData, newData.length);
      totalRead += numRead;

      for (int i = 0; i < numRead; i++) {
        bytes.add(newData[i]);
        if (newData[i] == (byte) '\r') {
          // The array is as long as the whole buffer, and the slots up to the marker stay zero.
          // trim() later strips them, because it removes characters up to U+0020.
          byte[] byteArray = new byte[bytes.size()];
          // the latest value starts after the last 0x80 marker byte
          int lastValStart = 0;
          for (int j = 0; j < bytes.size(); j++) {
            byte b = bytes.get(j);
            if (b == -128) {
              lastValStart = j;
            }
          }
          for (int j = lastValStart + 1; j < bytes.size(); j++) {
            byte b = bytes.get(j);
            byteArray[j] = b;
          }
          String s = new String(byteArray).replaceAll("\\r", "").trim();
          System.out.println("Timer Message: " + s);
          Platform.runLater(() -> rawMessagesEventBus.publish(s));
          // the timer sends the digits in reverse order
          int amReversed = Integer.parseInt(
              new StringBuilder(s).reverse().toString());
          handleNewTimingEvent(new TimingEvent(amReversed));
          totalRead = 0;
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
      bytes.clear();
      totalRead = 0;
    }
  }

}
