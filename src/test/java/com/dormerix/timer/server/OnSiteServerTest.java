/*
 * Starts the on-site results server through ServerManager on a hand-built two-day event and
 * fetches its pages over HTTP from this machine. The state holds one class, two entries and one
 * run per day, and setDefaults fills in the rest. One test checks that the server adds only daemon
 * threads and that the unfiltered page lists both days. It then checks that the day filter, sent
 * back as a browser would send it, narrows the page to one day. The other test checks the class
 * select and that each request reaches the server's log list. Every test stops its server in a
 * finally block, so a failed assertion leaves nothing running.
 */
package com.dormerix.timer.server;

import com.dormerix.model.EventSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnSiteServerTest {
    /**
     * Shared by the builders below to read inline JSON into the schema types.
     */
    private static final Gson gson = new Gson();

    @BeforeAll
    static void startToolkit() {
        // Started once for the whole class through the shared fixture, before any state is built.
        UiFixture.startFx();
    }

    /** Two-day event: Alice ran on the first day, Bob on the second. */
    private static EventState twoDayEvent() {
        EventState state = new EventState();
        state.eventId = 7;
        // Both dates use the same offset, so the server has two days to list. The type names one
        // class, id 1, which both entries use, and asks for class selection in results.
        state.event = new UIEvent(gson.fromJson("{\"id\":7,\"name\":\"Spring Autocross\","
                + "\"start_date\":\"2024-05-04T08:00:00-07:00\",\"end_date\":\"2024-05-05T17:00:00-07:00\","
                + "\"type\":{\"name\":\"Autocross\",\"allows_co_driver\":false,\"show_class_selection_in_results\":true,\"run_result_format\":\"Run [number]\",\"scoring_type\":\"FT\","
                + "\"classes\":[{\"id\":1,\"name\":\"Street\",\"name_short\":\"SS\"}]}}", EventSchema.class));
        // Wrapped in ArrayList because List.of alone gives an unmodifiable list.
        state.entries = new ArrayList<>(List.of(entry(11, "Alice", 5), entry(12, "Bob", 6)));
        state.runResults = new ArrayList<>(List.of(
                run(101, 11, "2024-05-04T10:00:00-07:00", 45100),
                run(102, 12, "2024-05-05T10:00:00-07:00", 44200)));
        state.penalties = new ArrayList<>();
        state.setDefaults();
        return state;
    }

    private static UIEventEntry entry(long id, String driver, int number) {
        // The JSON is built by string concatenation, so a driver name must not contain a quote or
        // a backslash.
        return new UIEventEntry(gson.fromJson("{\"id\":" + id + ",\"event_id\":7,\"entry_class_id\":1,"
                + "\"driver_name\":\"" + driver + "\",\"vehicle_number\":" + number + "}", GetEventEntrySchema.class));
    }

    private static UIRunResult run(long id, long entryId, String when, int durationMs) {
        // Each run is run 1 of its entry, with its duration in milliseconds; 44200 is what the
        // filtered page shows as 44.2s.
        return new UIRunResult(gson.fromJson("{\"id\":" + id + ",\"entry_id\":" + entryId + ",\"run_number\":1,"
                + "\"duration_ms\":" + durationMs + ",\"when\":\"" + when + "\"}", GetRunResultSchema.class));
    }

    private static String get(String url) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        // Fails the test on any status other than 200 and uses the body as the failure message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void servesResultsAndHonoursTheDayFilterOnDaemonThreads() throws Exception {
        // A snapshot of the live threads, so that any thread that is new after create can be told
        // apart and checked for daemon status.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        OnSiteServer server = ServerManager.create(twoDayEvent());
        assertNotNull(server);
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t)) {
                    assertTrue(t.isDaemon(), "server thread keeps the program alive: " + t.getName());
                }
            }
            // Reached on this machine through the port the shared URL names.
            String base = "http://localhost:" + URI.create(server.getURL()).getPort() + "/";
            String page = get(base);
            assertTrue(page.contains("Results For 2024-05-04") && page.contains("Results For 2024-05-05"), page);
            assertTrue(page.contains("Alice") && page.contains("Bob"), page);

            // The browser sends back the value of the chosen option of the day select.
            Matcher m = Pattern.compile("<option value=\"([^\"]*)\"[^>]*>2024-05-05</option>").matcher(page);
            assertTrue(m.find(), page);
            // The option value comes from HTML and may carry entities. It is unescaped, then
            // URL-encoded, before going back as the filter parameter.
            String dayTwo = StringEscapeUtils.unescapeHtml4(m.group(1));
            String filtered = get(base + "?filter=" + URLEncoder.encode(dayTwo, StandardCharsets.UTF_8) + "&shouldScoreByDay=on");
            // With day scoring on and the second day chosen, only that day's heading and its 44200
            // ms run, shown as 44.2s, remain, and that day's option comes back marked selected.
            assertTrue(filtered.contains("Results For 2024-05-05") && filtered.contains("44.2s"), filtered);
            assertFalse(filtered.contains("Results For 2024-05-04"), filtered);
            assertTrue(Pattern.compile("<option value=\"[^\"]*\" selected=\"true\">2024-05-05</option>").matcher(filtered).find(), filtered);
        } finally {
            server.stop();
        }
    }

    @Test
    void showsTheClassSelectTheEventTypeAsksForAndLogsEachRequest() throws Exception {
        OnSiteServer server = ServerManager.create(twoDayEvent());
        assertNotNull(server);
        try {
            String base = "http://localhost:" + URI.create(server.getURL()).getPort() + "/";
            // classFilter=1 names the fixture's only class.
            String page = get(base + "?classFilter=1");
            assertTrue(page.contains("<select name=\"classFilter\">"), page);

            // The log line may appear only after the response has arrived, so the test polls every
            // 50 ms for up to 15 seconds instead of checking once.
            long end = System.currentTimeMillis() + 15000;
            while (server.logs.stream().noneMatch(l -> l.contains("GET /?classFilter=1"))) {
                assertTrue(System.currentTimeMillis() < end, "the request never reached the status list: " + server.logs);
                Thread.sleep(50);
            }
        } finally {
            server.stop();
        }
    }
}
