/*
 * Tests TimingManager with a USB timer on a port path that does not exist, feeding its lines
 * straight to processMessage. The first test checks that a start tripped before any car is queued
 * still times a car queued afterwards. There, a finish at 1045123 minus a start at 1000000 gives
 * 45123 ms, and the car turns to state C and leaves the queue. The second test checks that
 * clearing starts returns a started car to Q, so the later finish sets no time. For the whole
 * class, user.home points at a temporary folder and is restored afterwards.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;

import static com.dormerix.timer.UiFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Trips from a device, through the timing manager, into a queued car's run time. */
class TimingManagerTest {
    @TempDir
    static Path home;
    /**
     * Kept so tearDown can restore user.home for later tests in the same JVM.
     */
    private static String realHome;

    @BeforeAll
    static void setUp() {
        // The event's log and saved state go to a data folder under this home, not the real one.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        UiFixture.startFx();
    }

    @AfterAll
    static void tearDown() {
        System.setProperty("user.home", realHome);
    }

    /** An event with no entries or runs, and no timing config left from another test. */
    private static EventState emptyEvent() {
        // GlobalState is a singleton, so a config set by an earlier test would otherwise carry
        // over.
        GlobalState.getInstance().autoTimingConfig = null;
        EventState eventState = new EventState(100);
        eventState.runResults = new ArrayList<>();
        eventState.entries = new ArrayList<>();
        return eventState;
    }

    /** USB timers on a port that does not exist; the tests feed the timer's lines by hand. */
    private static AutoTimingConfig usbConfig() {
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
        config.portPath = home.resolve("no-such-port").toString();
        return config;
    }

    @Test
    void startBeforeQueueingStillTimesTheCarOnFinish() throws Exception {
        EventState eventState = emptyEvent();
        AutoTimingConfig config = usbConfig();
        DormeRixUSBTimer usb = (DormeRixUSBTimer) config.getTimingInterface();
        UIRunResult[] car = new UIRunResult[1];
        // The manager takes the config on the FX thread before the START line is fed.
        fx(() -> new TimingManager(eventState).handleConfigChange(config));
        try {
            // This START arrives while no car is queued.
            usb.processMessage("Received: 1:START:1000000:0.000");
            fx(() -> {
                // The car is queued only after the start, in state Q with queue order 1.
                car[0] = new UIRunResult(ID.createLocal(), new CreateRunResultSchema().eventId(100L), ID.createLocal());
                car[0].setState("Q");
                car[0].setQueueOrder(1);
                eventState.runResults.add(car[0]);
            });
            // 1045123 - 1000000 = 45123 ms, the duration asserted below; the last field, 45.123,
            // is the same time in seconds.
            usb.processMessage("Received: 2:FINISH:1045123:45.123");
            // FX tasks run in the order they are posted, so this empty task finishes only after
            // any work the finish queued on the FX thread, and the asserts then see it.
            fx(() -> {});
            assertEquals(45123, car[0].getDurationMs());
            assertEquals("C", car[0].getState());
            assertNull(car[0].getQueueOrder());
        } finally {
            // Closed in finally so the timer does not outlive a failing test.
            usb.close();
        }
    }

    @Test
    void aStartClearedByTheUserDoesNotTimeTheCarOnFinish() throws Exception {
        EventState eventState = emptyEvent();
        AutoTimingConfig config = usbConfig();
        DormeRixUSBTimer usb = (DormeRixUSBTimer) config.getTimingInterface();
        UIRunResult car = new UIRunResult(ID.createLocal(), new CreateRunResultSchema().eventId(100L), ID.createLocal());
        car.setState("Q");
        car.setQueueOrder(1);
        eventState.runResults.add(car);
        TimingManager tm = fx(() -> {
            TimingManager m = new TimingManager(eventState);
            m.handleConfigChange(config);
            return m;
        });
        try {
            usb.processMessage("Received: 1:START:1000000:0.000");
            fx(() -> {});
            // The START moves the already queued car to state S.
            assertEquals("S", car.getState());
            // Starts are cleared on the FX thread before the finish line is fed.
            fx(tm::requestClearAllStarts);
            usb.processMessage("Received: 2:FINISH:1045123:45.123");
            fx(() -> {});
            // The finish finds no start to pair with, so the car gets no time and stays back in Q.
            assertNull(car.getDurationMs());
            assertEquals("Q", car.getState());
        } finally {
            usb.close();
        }
    }
}
