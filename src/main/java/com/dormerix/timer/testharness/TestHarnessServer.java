/*
 * Serves a JSON-over-HTTP interface that lets an external test driver inspect and drive the
 * running JavaFX timer UI and read the loaded event's data. The constructor maps one servlet to
 * each endpoint on a single Jetty server, and start() must be called before any request is
 * answered. Most servlets parse a JSON body with the shared Gson instance and pass any scene-graph
 * or event-state work to runOnFxThread, which runs it on the JavaFX application thread while the
 * Jetty worker thread blocks. Results go back through sendJson. Missing required fields give
 * status 400, and exceptions raised inside a handler become a JSON error with status 500.
 */
package com.dormerix.timer.testharness;

import com.google.gson.Gson;
import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Embedded Jetty HTTP server for the Timer application.
 * Exposes endpoints for UI introspection and action dispatch.
 * Only active when system property {@code dormerix.testharness} is set to {@code true}.
 *
 * JavaFX thread safety: all servlet handlers that touch JavaFX objects wrap the
 * work in {@link #runOnFxThread(FxTask)} to guarantee thread-safe access.
 */
public final class TestHarnessServer {

    private static final String TAG = "TestHarness";
    /**
     * System property that isEnabled checks; PROP_PORT below overrides the listening port.
     */
    private static final String PROP_ENABLED = "dormerix.testharness";
    private static final String PROP_PORT = "dormerix.testharness.port";
    private static final int DEFAULT_PORT = 18273;
    /**
     * Upper bound on each runOnFxThread call, including every single poll made by /wait.
     */
    private static final long FX_TIMEOUT_SECONDS = 10;

    private final Server server;
    /**
     * One Gson instance is shared by all servlets; Gson is thread-safe, so concurrent Jetty worker
     * threads can use it together.
     */
    private static final Gson gson = new Gson();

    /**
     * Unlike Supplier, this lets FX lambdas throw checked exceptions, which runOnFxThread then
     * rethrows on the calling thread.
     */
    @FunctionalInterface
    private interface FxTask<T> {
        T run() throws Exception;
    }

    /**
     * Creates the test harness server but does not start it.
     */
    public TestHarnessServer() {
        // The port is read from the system property once here and fixed for this Server instance.
        int port = getPort();
        this.server = new Server(port);

        // Sessions are disabled, so every endpoint treats each request on its own.
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/");
        server.setHandler(handler);

        // Each path maps to exactly one servlet; HTTP methods a servlet does not override get the
        // servlet container's default method-not-allowed reply.
        handler.addServlet(new ServletHolder(new HealthServlet()), "/health");
        handler.addServlet(new ServletHolder(new StagesServlet()), "/stages");
        handler.addServlet(new ServletHolder(new FindServlet()), "/find");
        handler.addServlet(new ServletHolder(new ActionServlet()), "/action");
        handler.addServlet(new ServletHolder(new QueryServlet()), "/query");
        handler.addServlet(new ServletHolder(new WaitServlet()), "/wait");
        handler.addServlet(new ServletHolder(new EventServlet()), "/event");

        Logger.log(TAG, "Test harness configured on port " + port);
    }

    /**
     * True when the test harness system property is enabled.
     */
    public static boolean isEnabled() {
        // Only the text "true" in any letter case enables the harness; an absent property or a
        // value such as "yes" gives false.
        return "true".equalsIgnoreCase(System.getProperty(PROP_ENABLED));
    }

    private static int getPort() {
        // A value such as "abc" fails parsing, is logged and falls back to 18273; an absent
        // property goes straight to the default.
        String prop = System.getProperty(PROP_PORT);
        if (prop != null) {
            try {
                return Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                Logger.log(TAG, "Invalid port '" + prop + "', using default " + DEFAULT_PORT);
            }
        }
        return DEFAULT_PORT;
    }

    /**
     * Starts the Jetty server.
     */
    public void start() {
        try {
            server.start();
            Logger.log(TAG, "Test harness server started on port " + getPort());
        } catch (Exception e) {
            Logger.log(TAG, "Failed to start test harness server: " + e.getMessage());
            // The failure is rethrown unchecked so the caller learns that the harness did not come
            // up.
            throw new RuntimeException("Failed to start test harness server", e);
        }
    }

    /**
     * Executes a task on the JavaFX thread and blocks for the result.
     *
     * @param task the task to execute on the FX thread
     * @return the result from the task
     * @throws Exception if the task throws or times out
     */
    private static <T> T runOnFxThread(FxTask<T> task) throws Exception {
        // The latch lets the Jetty thread wait for the queued FX task, and the two references
        // carry its result or its exception back across threads.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<T> resultRef = new AtomicReference<>();
        AtomicReference<Exception> errorRef = new AtomicReference<>();

        // runLater only queues the task; it runs whenever the FX thread reaches it, after any UI
        // work already queued.
        Platform.runLater(() -> {
            try {
                T result = task.run();
                resultRef.set(result);
            } catch (Exception e) {
                errorRef.set(e);
            } finally {
                // Counting down in finally releases the waiting thread whether the task returns or
                // throws.
                latch.countDown();
            }
        });

        // After 10 seconds the caller gives up, but the queued task is not cancelled and may still
        // run later.
        if (!latch.await(FX_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new RuntimeException("Timed out waiting for JavaFX thread");
        }
        // Rethrowing here moves the task's exception onto the servlet thread, where the servlet's
        // catch block turns it into a 500 reply.
        if (errorRef.get() != null) {
            throw errorRef.get();
        }
        return resultRef.get();
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    private static void sendJson(HttpServletResponse response, int status, Object payload) throws IOException {
        // The payload is serialized in full before any header is set, so a serialization error
        // happens before the response is committed.
        String json = gson.toJson(payload);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        response.setContentType("application/json; charset=UTF-8");
        response.setStatus(status);
        // This header lets browser pages from any origin read the JSON replies.
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Closing the stream through try-with-resources ends the response body.
        try (OutputStream out = response.getOutputStream()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpServletResponse response, int status, String message) throws IOException {
        sendJson(response, status, new TestHarnessModels.ErrorResponse(message));
    }

    private static String readBody(HttpServletRequest request) throws IOException {
        // The whole body is read into memory and decoded as UTF-8, matching the charset of the
        // replies.
        return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ========================================================================
    // Servlets — FX work runs on the JavaFX thread
    // ========================================================================

    private static final class HealthServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // This does no FX work, so it answers even while the FX thread is busy.
            sendJson(resp, 200, new TestHarnessModels.StatusResponse("ok"));
        }
    }

    private static final class StagesServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                TestHarnessModels.StagesResponse result = runOnFxThread(() -> {
                    // Stages are listed and their title, focus and size are read inside the FX
                    // task, so only plain StageInfo values leave that thread.
                    Set<Stage> stages = NodeFinder.getAllStages();
                    List<TestHarnessModels.StageInfo> infos = new ArrayList<>();
                    for (Stage s : stages) {
                        infos.add(new TestHarnessModels.StageInfo(
                                s.getTitle(), s.isFocused(), s.getWidth(), s.getHeight()));
                    }
                    return new TestHarnessModels.StagesResponse(infos);
                });
                sendJson(resp, 200, result);
            } catch (Exception e) {
                sendError(resp, 500, e.getMessage());
            }
        }
    }

    private static final class FindServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                String body = readBody(req);
                TestHarnessModels.NodeSelector selector = gson.fromJson(body, TestHarnessModels.NodeSelector.class);
                // Gson returns null for an empty body, so a request with no body gets a 400 here.
                if (selector == null) {
                    sendError(resp, 400, "Request body required");
                    return;
                }
                TestHarnessModels.FindResponse result = runOnFxThread(() -> {
                    List<NodeFinder.FoundElement> found = NodeFinder.find(selector);
                    List<TestHarnessModels.NodeInfo> infos = new ArrayList<>();
                    for (NodeFinder.FoundElement elem : found) {
                        // Every match is turned into a NodeInfo before the task returns, so the
                        // Jetty thread only serializes those values.
                        infos.add(elem.toNodeInfo());
                    }
                    return new TestHarnessModels.FindResponse(infos);
                });
                sendJson(resp, 200, result);
            } catch (Exception e) {
                sendError(resp, 500, e.getMessage());
            }
        }
    }

    private static final class ActionServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                String body = readBody(req);
                TestHarnessModels.ActionRequest action = gson.fromJson(body, TestHarnessModels.ActionRequest.class);
                // All three checks are needed because Gson leaves any field missing from the JSON
                // as null.
                if (action == null || action.selector == null || action.action == null) {
                    sendError(resp, 400, "selector and action are required");
                    return;
                }

                // Resolve the node on the FX thread
                NodeFinder.FoundElement elem = runOnFxThread(() -> NodeFinder.findOne(action.selector));
                if (elem == null) {
                    // This 404 uses an ActionResponse with success false, not the ErrorResponse
                    // format that sendError writes.
                    sendJson(resp, 404, new TestHarnessModels.ActionResponse(false, "No matching node found"));
                    return;
                }

                // Execute the action on the FX thread
                Platform.runLater(() -> NodeActions.execute(elem, action.action, action.value));
                // The reply does not wait for the action: success here means only that the action
                // was queued, and anything NodeActions.execute throws is not reported to the
                // caller.
                sendJson(resp, 200, new TestHarnessModels.ActionResponse(true, "Action dispatched"));
            } catch (Exception e) {
                sendError(resp, 500, e.getMessage());
            }
        }
    }

    private static final class QueryServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                String body = readBody(req);
                TestHarnessModels.QueryRequest query = gson.fromJson(body, TestHarnessModels.QueryRequest.class);
                // A body that parses but lacks selector or query is rejected the same way as an
                // empty body.
                if (query == null || query.selector == null || query.query == null) {
                    sendError(resp, 400, "selector and query are required");
                    return;
                }
                TestHarnessModels.QueryResponse result = runOnFxThread(() -> {
                    NodeFinder.FoundElement elem = NodeFinder.findOne(query.selector);
                    if (elem == null) {
                        // Thrown inside the FX task and rethrown by runOnFxThread, so a missing
                        // node reaches the client as a 500 carrying this message.
                        throw new IllegalArgumentException("No matching node found");
                    }
                    // rowIndex is passed on unchanged; this servlet does not check or default it.
                    Object value = NodeQueries.execute(elem, query.query, query.rowIndex);
                    return new TestHarnessModels.QueryResponse(value);
                });
                sendJson(resp, 200, result);
            } catch (Exception e) {
                sendError(resp, 500, e.getMessage());
            }
        }
    }

    private static final class WaitServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                String body = readBody(req);
                TestHarnessModels.WaitRequest waitReq = gson.fromJson(body, TestHarnessModels.WaitRequest.class);
                if (waitReq == null || waitReq.selector == null) {
                    sendError(resp, 400, "selector is required");
                    return;
                }

                long t0 = System.currentTimeMillis();
                // For example, with t0 = 1000 and timeoutMs = 500 the deadline is 1500, so a
                // pollIntervalMs of 100 allows about five checks. A timeoutMs of zero or less
                // skips the loop and reports a timeout at once.
                long deadline = t0 + waitReq.timeoutMs;
                // A request with no condition waits until the node exists.
                String cond = waitReq.condition != null ? waitReq.condition : "exists";

                while (System.currentTimeMillis() < deadline) {
                    // Each check is a separate FX round trip, so the UI can change between checks
                    // and each check can block for up to FX_TIMEOUT_SECONDS.
                    boolean met = runOnFxThread(() -> checkCondition(waitReq.selector, cond));
                    if (met) {
                        long elapsed = System.currentTimeMillis() - t0;
                        sendJson(resp, 200, new TestHarnessModels.WaitResponse(true, elapsed,
                                "Condition '" + cond + "' met"));
                        return;
                    }
                    // Sleeping on the Jetty thread rather than on the FX thread keeps the UI free
                    // to change while the wait goes on.
                    Thread.sleep(waitReq.pollIntervalMs);
                }

                // A timeout still returns 200; the client tells success from timeout by the first
                // field of WaitResponse.
                long elapsed = System.currentTimeMillis() - t0;
                sendJson(resp, 200, new TestHarnessModels.WaitResponse(false, elapsed,
                        "Timed out waiting for condition '" + cond + "'"));
            } catch (Exception e) {
                sendError(resp, 500, e.getMessage());
            }
        }

        /**
         * Runs only inside runOnFxThread, so reading node and menu-item properties here happens on
         * the FX thread.
         */
        private static boolean checkCondition(TestHarnessModels.NodeSelector selector, String condition) {
            NodeFinder.FoundElement elem = NodeFinder.findOne(selector);
            return switch (condition) {
                case "exists" -> elem != null;
                case "visible" -> {
                    if (elem == null) yield false;
                    // A node counts as visible only if its own flag is set and it is still
                    // attached to a scene; a visible node that has been detached gives false.
                    if (elem.isNode()) yield elem.getNode().isVisible() && elem.getNode().getScene() != null;
                    // For a menu item, "visible" is its own visible flag, apart from "enabled".
                    if (elem.isMenuItem()) yield elem.getMenuItem().isVisible();
                    // An element that is neither a node nor a menu item never counts as visible.
                    yield false;
                }
                case "enabled" -> {
                    if (elem == null) yield false;
                    // isDisabled also reflects a disabled parent, so a node inside a disabled
                    // container counts as not enabled.
                    if (elem.isNode()) yield !elem.getNode().isDisabled();
                    if (elem.isMenuItem()) yield !elem.getMenuItem().isDisable();
                    yield false;
                }
                // "gone" holds when no node matches the selector, so a selector that never matched
                // is met on the first check.
                case "gone" -> elem == null;
                // Menu items can never satisfy "focused"; only a node that exists and has focus
                // does.
                case "focused" -> elem != null && elem.isNode() && elem.getNode().isFocused();
                // An unknown condition throws on the first check, which ends the wait with a 500
                // rather than a timeout.
                default -> throw new IllegalArgumentException("Unknown condition: " + condition);
            };
        }
    }

    private static final class EventServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                // The active state is taken on the Jetty thread, but all its fields are read later
                // inside the FX task.
                EventState state = EventState.getActiveInstance();
                if (state == null) {
                    sendError(resp, 404, "No active EventState — load an event first");
                    return;
                }

                // Without a query parameter the endpoint returns the summary.
                String queryType = req.getParameter("query") != null ? req.getParameter("query") : "summary";

                sendJson(resp, 200, runOnFxThread(() -> {
                    return switch (queryType) {
                        case "summary" -> {
                            String eventName = state.event != null ? state.event.getName() : null;
                            // A null collection counts as zero, so a partly loaded event still
                            // gives a summary instead of an exception.
                            int totalEntries = state.entries != null ? state.entries.size() : 0;
                            int totalClasses = state.compClasses != null ? state.compClasses.size() : 0;
                            int totalSegments = state.segments != null ? state.segments.size() : 0;
                            yield new TestHarnessModels.EventSummaryResponse(
                                    eventName, totalEntries, totalClasses, totalSegments);
                        }
                        case "entries" -> {
                            List<TestHarnessModels.EventEntryInfo> entries = new ArrayList<>();
                            if (state.entries != null) {
                                for (UIEventEntry e : state.entries) {
                                    // The driver, vehicle and class are looked up through the
                                    // shared state, and each one that does not resolve is sent as
                                    // null.
                                    String driverName = e.getDriverName(state);
                                    UIVehicle v = e.getVehicle(state);
                                    String vehicle = v != null ? v.toString() : null;
                                    UICompClass c = e.getCompClass(state);
                                    String className = c != null ? c.getName() : null;
                                    // IDs are sent as strings, the text form of getId().
                                    entries.add(new TestHarnessModels.EventEntryInfo(
                                            e.getId().toString(), e.getVehicleNumber(),
                                            driverName, vehicle, className));
                                }
                            }
                            yield new TestHarnessModels.EventEntriesResponse(entries);
                        }
                        case "classes" -> {
                            List<TestHarnessModels.EventClassInfo> classes = new ArrayList<>();
                            if (state.compClasses != null) {
                                for (UICompClass c : state.compClasses) {
                                    classes.add(new TestHarnessModels.EventClassInfo(
                                            c.getId().toString(), c.getNameShort(), c.getName()));
                                }
                            }
                            yield new TestHarnessModels.EventClassesResponse(classes);
                        }
                        case "segments" -> {
                            List<TestHarnessModels.EventSegmentInfo> segments = new ArrayList<>();
                            if (state.segments != null) {
                                for (UIEventSegment s : state.segments) {
                                    segments.add(new TestHarnessModels.EventSegmentInfo(
                                            s.getId().toString(), s.getName(), s.getOrder()));
                                }
                            }
                            yield new TestHarnessModels.EventSegmentsResponse(segments);
                        }
                        // An unknown query type throws inside the FX task and reaches the client
                        // as a 500 that lists the valid options.
                        default -> throw new IllegalArgumentException(
                                "Unknown query: " + queryType + ". Valid options: summary, entries, classes, segments");
                    };
                }));
            } catch (Exception e) {
                sendError(resp, 500, e.getMessage());
            }
        }
    }
}
