package com.dormerix.timer.auto_timing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * A timing interface made from its config, with everything it publishes collected in order.
 * Serial devices are connected to a pseudo-terminal that socat feeds from {@link #send}; each
 * line is sent only after the device has read the previous one, as a real timer's lines arrive.
 */
final class TimingFixture implements AutoCloseable {
    final TimingInterface timer;
    /** TimingEvents, message strings and "IGNORE" for the ignore-last-time bus, in order. */
    final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
    /**
     * These are the lines the device has read. send waits for one entry per line it writes.
     */
    final BlockingQueue<String> raw = new LinkedBlockingQueue<>();
    private final BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
    private Process socat;
    private OutputStream line;

    TimingFixture(AutoTimingConfig config) {
        timer = config.getTimingInterface();
        // Subscribing in the constructor, before any connect, keeps early publications from being
        // lost.
        timer.timesEventBus.subscribe(seen::add);
        timer.messagesEventBus.subscribe(seen::add);
        timer.ignoreLastTimeEventBus.subscribe(v -> seen.add("IGNORE"));
        timer.rawMessagesEventBus.subscribe(raw::add);
        timer.connectionEventBus.subscribe(connected::add);
    }

    static AutoTimingConfig config(TimingDeviceType type, Path dir) {
        AutoTimingConfig config = new AutoTimingConfig();
        config.type = type;
        // Each device type gets its own link under the test's temp folder, so tests never share a
        // pseudo-terminal.
        config.portPath = dir.resolve(type.name()).toString();
        return config;
    }

    /** Starts socat on the config's port path and connects the device to it. */
    TimingFixture connect() throws Exception {
        plugIn();
        timer.connect();
        return awaitConnected();
    }

    /** Starts socat, which makes a pseudo-terminal appear at the config's port path. */
    void plugIn() throws Exception {
        boolean haveSocat;
        try {
            // `socat -V` exiting with 0 means socat is present. An IOException means it cannot be
            // run at all.
            haveSocat = new ProcessBuilder("socat", "-V").start().waitFor() == 0;
        } catch (IOException e) {
            haveSocat = false;
        }
        // Without socat the test is skipped, not failed.
        assumeTrue(haveSocat, "socat is needed to make a pseudo-terminal");
        Path link = Path.of(timer.config.portPath);
        // -u copies only from STDIN into the pty. raw,echo=0 keeps the bytes unaltered and not
        // echoed back.
        socat = new ProcessBuilder("socat", "-u", "STDIN", "pty,raw,echo=0,link=" + link)
                .redirectErrorStream(true).start();
        line = socat.getOutputStream();
        // This waits up to 100 × 50 ms = 5 s for the link to appear, then goes on even if it has
        // not.
        for (int i = 0; i < 100 && !Files.exists(link); i++) Thread.sleep(50);
    }

    TimingFixture awaitConnected() throws InterruptedException {
        assertEquals(Boolean.TRUE, connected.poll(10, TimeUnit.SECONDS), "device did not connect");
        return this;
    }

    void send(String text) throws Exception {
        send(text.getBytes());
    }

    void send(byte[] bytes) throws Exception {
        line.write(bytes);
        // Every line ends with \r.
        line.write('\r');
        line.flush();
        // Without this wait, several lines could reach the device in one read.
        assertNotNull(raw.poll(5, TimeUnit.SECONDS), "device did not read the line");
    }

    Object next() throws InterruptedException {
        Object o = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull(o, "nothing published");
        return o;
    }

    TimingEvent nextEvent(TimingEvent.TimingEventType type) throws InterruptedException {
        Object o = next();
        // The failure message shows what came instead.
        assertTrue(o instanceof TimingEvent e && e.type == type, "expected " + type + " but got " + o);
        return (TimingEvent) o;
    }

    @Override
    public void close() throws Exception {
        timer.close();
        // socat is null when the fixture never plugged in, as in tests that feed lines by hand.
        if (socat != null) {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }
}
