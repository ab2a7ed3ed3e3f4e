/*
 * Posts phone timer trips to the test backend, then connects the mobile timer, which polls them
 * and pairs them into events. The expected order is two starts, then a finish timed from the first
 * start. A second finish 77 ms later is dropped under the 1000 ms debounce. Last, a finish posted
 * after that times the second car from its own start. The backend and the timing fixture are
 * closed by try-with-resources.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.UiFixture;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

import stubs.StubBackend;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Phone timer trips posted to the stand-in backend, polled by the program and paired into run times. */
class PhoneTimerTest {
    private static final long START_PHONE = 11, FINISH_PHONE = 12;

    @Test
    void doubleFinishTripWithinDebounceKeepsTheNextCarsStart() throws Exception {
        UiFixture.startFx();
        try (StubBackend backend = UiFixture.startBackend()) {
            UiFixture.signIn(UiFixture.DEVICE);
            AutoTimingConfig config = new AutoTimingConfig();
            config.type = TimingDeviceType.SIDEWAYS_DATA_MOBILE;
            // Finishes closer together than 1000 ms count as one trip.
            config.debounceTimeMS = 1000;
            try (TimingFixture f = new TimingFixture(config)) {
                DormeRixMobile phones = (DormeRixMobile) f.timer;
                phones.mobileConfig.startTriggerDeviceId = START_PHONE;
                phones.mobileConfig.finishTriggerDeviceId = FINISH_PHONE;
                // Every trip below is an offset from this one base t.
                long t = DormeRixMobile.ignoreBeforeMS;
                // All four come in one poll: the second finish trip is a double trip of the first.
                trip(backend, START_PHONE, t);
                trip(backend, START_PHONE, t + 5000);
                trip(backend, FINISH_PHONE, t + 45123);
                // 45200 - 45123 = 77 ms after the first finish, well under the 1000 ms debounce.
                trip(backend, FINISH_PHONE, t + 45200);
                phones.connect();
                assertEquals("Start triggered.", f.next());
                f.nextEvent(TimingEvent.TimingEventType.START);
                assertEquals("Start triggered.", f.next());
                f.nextEvent(TimingEvent.TimingEventType.START);
                // (t + 45123) - t: the first finish pairs with the first start.
                assertEquals(45123, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
                assertEquals("Extra finish ignored - less than debounce.", f.next());
                // The second car's own finish comes a poll later, past the debounce.
                trip(backend, FINISH_PHONE, t + 5000 + 46000);
                // This finish at t + 51000 pairs with the second start at t + 5000, giving 46000
                // ms.
                assertEquals(46000, f.nextEvent(TimingEvent.TimingEventType.FINISH).ms);
            }
        }
    }

    /**
     * Sends one trip as JSON, with its time as an ISO-8601 instant from Instant.toString. The test
     * fails unless the backend answers 200.
     */
    private static void trip(StubBackend backend, long deviceId, long whenMs) throws Exception {
        String json = "{\"device_id\": " + deviceId + ", \"when\": \"" + Instant.ofEpochMilli(whenMs) + "\"}";
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://localhost:" + backend.port() + "/stub/timing-events"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
        assertEquals(200, HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.discarding()).statusCode());
    }
}
