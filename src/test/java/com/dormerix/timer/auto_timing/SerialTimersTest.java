/*
 * Feeds raw protocol lines to each kind of serial timer and checks the trips it publishes.
 * TimingFixture builds a timer from a config, connects it, writes lines with send, and reads back
 * either published timing events (nextEvent) or the timer's messages (next). Other tests publish
 * commands on the timer's command bus, or call the USB timer's processMessage directly without any
 * port. Min time, debounce and how starts pair with finishes are checked against the device clock
 * the lines carry.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.UiFixture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each serial timer's protocol lines, read from a pseudo-terminal, turned into trips. */
class SerialTimersTest {
    /**
     * A fresh temporary directory from JUnit, passed to each fixture config that the tests build.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void fx() {
        UiFixture.startFx();
    }

    @Test
    void farmTekSecondsLinesBecomeFinishTimesAboveMinTime() throws Exception {
        AutoTimingConfig config = TimingFixture.config(TimingDeviceType.FARMTEK_POLARIS, dir);
        // With min time 1000 ms, "0.500" (500 ms) is refused with a message, while "1.001" gives a
        // 1001 ms finish.
        config.minTimeMS = 1000;
        try (TimingFixture f = new TimingFixture(config).connect()) {
            f.send("Start");
            f.send("0.500");
            assertEquals("Time 0.5 ignored - below configured min time.", f.next());
            f.send("1.001");
            assertEquals(1001, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
            // This line comes back from next() as the plain message "IGNORE" rather than as a
            // finish.
            f.send("^ IGNORE TIME ^");
            assertEquals("IGNORE", f.next());
        }
    }

    @Test
    void markerAndReversedDigitsGiveMilliseconds() throws Exception {
        for (TimingDeviceType type : new TimingDeviceType[]{TimingDeviceType.JA_CIRCUITS, TimingDeviceType.RACE_AMERICA}) {
            try (TimingFixture f = new TimingFixture(TimingFixture.config(type, dir)).connect()) {
                // After the marker the digits are read in reverse: 3,2,1,5,4 gives 45123 ms. Both
                // device types are expected to decode the same way.
                f.send(new byte[]{(byte) 0x80, '3', '2', '1', '5', '4'});
                assertEquals(45123, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms, type.name());
                // The second message is read from its own marker, not joined to the first.
                f.send(new byte[]{(byte) 0x80, '0', '7', '9'});
                // Reversed, 0,7,9 gives 970 ms.
                assertEquals(970, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms, type.name());
            }
        }
    }

    @Test
    void tLinkPairsStartsWithFinishesInOrder() throws Exception {
        try (TimingFixture f = new TimingFixture(TimingFixture.config(TimingDeviceType.RACE_AMERICA_T_LINK, dir)).connect()) {
            // With no start queued, a finish is dropped without any event.
            f.send("B5000"); // no car started: nothing published
            f.send("A1000");
            f.nextEvent(TimingEvent.TimingEventType.START);
            f.send("A3000");
            f.nextEvent(TimingEvent.TimingEventType.START);
            f.send("B46123");
            // The finish at 46123 pairs with the oldest queued start at 1000: 46123 - 1000 =
            // 45123.
            assertEquals(45123, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
            // The finish is published before its start is kept as used; a line the timer reads
            // after it (and otherwise ignores) shows that it is done with the finish.
            f.send("C0");
            // Ignoring that finish puts its start back in the queue, behind the second car.
            f.timer.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_FINISH));
            f.send("B50000");
            // The second car's start at 3000 is paired first: 50000 - 3000 = 47000.
            assertEquals(47000, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
            f.send("B51000");
            // The start at 1000, put back by the ignore, is paired last: 51000 - 1000 = 50000.
            assertEquals(50000, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
        }
    }

    @Test
    void tLinkConnectsOnceItsPortAppears() throws Exception {
        try (TimingFixture f = new TimingFixture(TimingFixture.config(TimingDeviceType.RACE_AMERICA_T_LINK, dir))) {
            // Without a port, this first connect fails; plugIn adds the port and awaitConnected
            // waits for a later attempt to succeed.
            f.timer.connect(); // nothing is plugged in yet: the first attempt fails
            f.plugIn();
            f.awaitConnected();
            f.send("A1000");
            f.nextEvent(TimingEvent.TimingEventType.START);
        }
    }

    @Test
    void tLinkIgnoresAStartWithinDebounceOfTheLastByDeviceClock() throws Exception {
        AutoTimingConfig config = TimingFixture.config(TimingDeviceType.RACE_AMERICA_T_LINK, dir);
        config.debounceTimeMS = 2000;
        try (TimingFixture f = new TimingFixture(config).connect()) {
            f.send("A10000");
            f.nextEvent(TimingEvent.TimingEventType.START);
            f.send("A10500");
            // 10500 is 500 ms after the accepted start at 10000, which is under the 2000 ms
            // debounce.
            assertEquals("Extra start ignored - less than debounce.", f.next());
            f.send("A12000");
            // 12000 is 2000 ms after 10000 and is accepted, though only 1500 ms after the refused
            // 10500. So debounce counts from the last published start and refuses only gaps below
            // the limit.
            f.nextEvent(TimingEvent.TimingEventType.START);
        }
    }

    @Test
    void tLinkPairsManualStartsWithDeviceLines() throws Exception {
        AutoTimingConfig config = TimingFixture.config(TimingDeviceType.RACE_AMERICA_T_LINK, dir);
        config.debounceTimeMS = 2000;
        try (TimingFixture f = new TimingFixture(config).connect()) {
            f.timer.commandBus.publish(new TimingCommand(TimingCommand.CommandType.MANUAL_START));
            f.nextEvent(TimingEvent.TimingEventType.START);
            // The device clock counts from its own zero, not from the epoch.
            f.send("B5000");
            int ms = f.nextEvent(TimingEvent.TimingEventType.FINISH).ms;
            // A device finish at 5000 on its own clock, paired with a manual start taken just
            // before, must give a short trip of 0 to 2000 ms.
            assertTrue(ms >= 0 && ms < 2000, "manual start to device finish took " + ms);
            f.timer.commandBus.publish(new TimingCommand(TimingCommand.CommandType.MANUAL_START));
            f.nextEvent(TimingEvent.TimingEventType.START);
            f.send("A20000");
            // The device start at 20000 is still published, though it comes right after the second
            // manual start with a debounce of 2000 ms.
            f.nextEvent(TimingEvent.TimingEventType.START);
        }
    }

    @Test
    void twoLinesInOneReadBothGiveTimes() throws Exception {
        try (TimingFixture f = new TimingFixture(TimingFixture.config(TimingDeviceType.FARMTEK_POLARIS, dir)).connect()) {
            // A carriage return splits one write into two lines, each giving its own finish.
            f.send("40.100\r41.200");
            assertEquals(40100, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
            assertEquals(41200, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
        }
        try (TimingFixture f = new TimingFixture(TimingFixture.config(TimingDeviceType.RACE_AMERICA, dir)).connect()) {
            // Each marker begins a message: 0,0,1,0,4 reversed gives 40100, and 0,0,2,1,4 gives
            // 41200.
            f.send(new byte[]{(byte) 0x80, '0', '0', '1', '0', '4', '\r', (byte) 0x80, '0', '0', '2', '1', '4'});
            assertEquals(40100, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
            assertEquals(41200, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
        }
    }

    @Test
    void microGateRecordsGiveDurationFromDeviceClock() throws Exception {
        try (TimingFixture f = new TimingFixture(TimingFixture.config(TimingDeviceType.MICROGATE_RT_PRO, dir)).connect()) {
            // Each record is "R00001", 17 spaces, a six-digit bib, HHmmss plus four digits of
            // ten-thousandths of a second, then ddMMyyyy.
            String head = "R00001" + " ".repeat(17);
            f.send(head + "000001" + "1200451230" + "01062024");
            // In these records bib 000000 gives a start and other bibs a finish; a finish with no
            // start before it only gets this message.
            assertEquals("Finish ignored - no corresponding start.", f.next());
            f.send(head + "000000" + "1200000000" + "01062024");
            f.nextEvent(TimingEvent.TimingEventType.START);
            f.send(head + "000007" + "1200451230" + "01062024");
            TimingEvent finish = f.nextEvent(TimingEvent.TimingEventType.FINISH);
            // 12:00:45.1230 minus 12:00:00.0000 is 45.123 s, so 45123 ms.
            assertEquals(45123, finish.ms);
        }
    }

    @Test
    void microGateMinTimeCountsFromTheStartBeingFinished() throws Exception {
        AutoTimingConfig config = TimingFixture.config(TimingDeviceType.MICROGATE_RT_PRO, dir);
        config.minTimeMS = 5000;
        long first = System.currentTimeMillis() - 20000;
        try (TimingFixture f = new TimingFixture(config).connect()) {
            f.send(microGate("000000", first));
            f.nextEvent(TimingEvent.TimingEventType.START);
            // The second car starts just now, well within min time of the finish below.
            f.send(microGate("000000", System.currentTimeMillis()));
            f.nextEvent(TimingEvent.TimingEventType.START);
            f.send(microGate("000007", first + 45123));
            // The finish pairs with the older start 20 seconds back, giving first + 45123 - first
            // = 45123 ms.
            assertEquals(45123, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
        }
    }

    @Test
    void microGateClockOnLocalTimeDebouncesAndPairsWithManualTrips() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed so the records' local clock time differs from UTC; the
        // finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        AutoTimingConfig config = TimingFixture.config(TimingDeviceType.MICROGATE_RT_PRO, dir);
        config.debounceTimeMS = 1000;
        long first = System.currentTimeMillis() - 30000;
        try (TimingFixture f = new TimingFixture(config).connect()) {
            f.send(microGate("000000", first));
            f.nextEvent(TimingEvent.TimingEventType.START);
            f.send(microGate("000000", System.currentTimeMillis()));
            // The two starts are about 30 seconds apart, far over the 1000 ms debounce, so both
            // are published.
            f.nextEvent(TimingEvent.TimingEventType.START);
            f.timer.commandBus.publish(new TimingCommand(TimingCommand.CommandType.MANUAL_FINISH));
            int ms = f.nextEvent(TimingEvent.TimingEventType.FINISH).ms;
            // The manual finish pairs with the older start, about 30 seconds earlier.
            assertTrue(ms >= 30000 && ms < 35000, "device start to manual finish took " + ms);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A MicroGate record for a bib at a device time, which the device clock gives as local time. */
    private static String microGate(String bib, long epochMs) {
        // Converts to local time in the JVM default zone, which the Tokyo test above changes.
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.systemDefault());
        return "R00001" + " ".repeat(17) + bib + t.format(DateTimeFormatter.ofPattern("HHmmss"))
                + String.format("%04d", t.getNano() / 100000) + t.format(DateTimeFormatter.ofPattern("ddMMyyyy"));
    }

    @Test
    void usbTimerDropsRepeatedPacketsAndStartsInsideDebounce() throws Exception {
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
        config.debounceTimeMS = 500;
        TimingFixture f = new TimingFixture(config);
        // The USB timer gets no port here; messages go straight to processMessage.
        DormeRixUSBTimer usb = (DormeRixUSBTimer) f.timer;
        usb.processMessage("Received: 1:START:2000000:0.000");
        // The third field of the message becomes the start's whenMs, here 2000000.
        assertEquals(2000000, f.nextEvent(TimingEvent.TimingEventType.START).whenMs);
        // The same start repeated gives no event or message; a start 300 ms later, under the 500
        // ms debounce, gives only the debounce message.
        usb.processMessage("Received: 1:START:2000000:0.000");
        usb.processMessage("Received: 1:START:2000300:0.000");
        assertEquals("Extra start ignored - less than debounce.", f.next());
        usb.processMessage("Received: 2:FINISH:2045123:45.123");
        TimingEvent finish = f.nextEvent(TimingEvent.TimingEventType.FINISH);
        // A USB finish carries no duration, only its device time in whenMs.
        assertNull(finish.ms);
        assertEquals(2045123, finish.whenMs);
        usb.processMessage("Received: 11:SPLIT_1:2046000:46.000");
        assertEquals("SPLIT_1", f.nextEvent(TimingEvent.TimingEventType.SPLIT).splitId);
    }

    @Test
    void usbTimerAddsANewDisplayOnceAsFinish() throws Exception {
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
        TimingFixture f = new TimingFixture(config);
        DormeRixUSBTimer usb = (DormeRixUSBTimer) f.timer;
        usb.processMessage("DISP_ONLINE:7");
        usb.processMessage("DISP_ONLINE:7");
        // Two announcements of display 7 give one display, with role FINISH.
        assertEquals(1, config.displayConfig.displays.size());
        assertEquals("7", config.displayConfig.displays.get(0).displayId);
        assertEquals(DisplayConfig.DisplayRole.FINISH, config.displayConfig.displays.get(0).role);
    }
}
