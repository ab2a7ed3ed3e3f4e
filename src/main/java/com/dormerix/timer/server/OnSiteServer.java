/*
 * Runs an embedded Jetty server that answers GET requests at the context root with the current
 * event's results page, rebuilt for every request. Each request first gathers a PageData from the
 * event state on the JavaFX thread and waits up to 30 seconds for it. The table config is then
 * read from the request parameters, and the table and page are built on the Jetty thread. The
 * page's form submits itself on every change, and readConfig reads its fields back, so the server
 * keeps no state for each viewer. Requests, start and stop are echoed into the observable logs
 * list.
 */
package com.dormerix.timer.server;

import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.EventSegment;
import com.dormerix.timing_core.lib.HTMLRenderer;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import j2html.TagCreator;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/**
 * Serves the event's live results page to phones and laptops on the local network. All of its
 * threads are daemons, so a running server does not keep the program alive.
 */
public class OnSiteServer {
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final String STYLE = "body{font-family:sans-serif;margin:8px}"
            + "table{border-collapse:collapse;margin-bottom:16px}td,th{border:1px solid #ccc;padding:2px 6px}"
            + ".controls{display:flex;flex-wrap:wrap;gap:8px;margin-bottom:8px}";
    // The form has no submit button: any change reloads the page with the new fields.
    private static final String SCRIPT = "document.querySelectorAll('form.controls').forEach(function(f){"
            + "f.addEventListener('change',function(){f.submit();});});";

    /** Added to on the JavaFX thread only. */
    public final ObservableList<String> logs = FXCollections.observableArrayList();

    private final EventState eventState;
    private final Server server;
    private final String url;

    /**
     * server.start binds the port here, so a port already in use makes the constructor throw.
     */
    OnSiteServer(EventState eventState, int port) throws Exception {
        this.eventState = eventState;
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setName("OnSiteServer");
        threadPool.setDaemon(true);
        server = new Server(threadPool);
        // The connector's scheduler also runs on daemon threads. The two -1 values leave the
        // acceptor and selector counts to Jetty.
        ServerConnector connector = new ServerConnector(server, null,
                new ScheduledExecutorScheduler("OnSiteServer-Scheduler", true), null, -1, -1,
                new HttpConnectionFactory());
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // In servlet mapping an empty pattern matches the context root exactly.
        context.addServlet(new ServletHolder(new ResultsServlet()), "");
        server.setHandler(context);
        server.start();
        // getLocalPort is the port actually bound, which differs from port when 0 was given and
        // the system chose one.
        url = "http://" + getLocalAddress() + ":" + connector.getLocalPort() + "/";
        log("Server started at " + url);
    }

    public String getURL() {
        return url;
    }

    public void stop() {
        try {
            server.stop();
            log("Server stopped");
        } catch (Exception e) {
            Logger.log("OnSiteServer", "Failed to stop server", e);
        }
    }

    private void log(String message) {
        Logger.log("OnSiteServer", message);
        // The UI line gets only an HH:mm:ss stamp; Logger prints its own full timestamp to the
        // console.
        String line = LocalTime.now().format(LOG_TIME) + " " + message;
        // log is called from Jetty threads, and logs may only change on the JavaFX thread.
        Platform.runLater(() -> logs.add(line));
    }

    /**
     * The first up, non-loopback IPv4 address, as that is the one other devices on the network
     * reach; the host's own address when there is none.
     */
    private static String getLocalAddress() throws IOException {
        // Interfaces are tried in the order the system lists them, so with several networks that
        // order decides the address shown.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // Reached when no interface offers a suitable IPv4 address.
        return InetAddress.getLocalHost().getHostAddress();
    }

    /** What the page is built from, taken from the event state on the JavaFX thread. */
    private static class PageData {
        TimingData data;
        String eventName;
        OffsetDateTime start;
        OffsetDateTime end;
        List<EventSegment> segments;
    }

    /**
     * Runs on the JavaFX thread and gathers everything the page needs, so rendering can continue
     * on the Jetty thread.
     */
    private PageData readState() {
        PageData page = new PageData();
        page.data = TimingTableBuilder.buildData(eventState);
        page.eventName = eventState.event.toString();
        page.start = eventState.event.getStartDateTime();
        page.end = eventState.event.getEndDateTime();
        page.segments = new ArrayList<>();
        for (UIEventSegment s : UIEventSegment.sortByOrder(eventState.segments)) {
            // Segments without both times cannot filter, as in the results window.
            if (s.getStartTime() == null || s.getEndTime() == null) {
                continue;
            }
            EventSegment seg = new EventSegment();
            seg.id = s.getId().id;
            seg.name = s.getName();
            seg.order = s.getOrder();
            seg.isFullDay = s.getIsFullDay();
            // OffsetDateTime.parse throws when the text has no offset; doGet catches that and
            // answers 500.
            seg.startTime = OffsetDateTime.parse(s.getStartTime().toString());
            seg.endTime = OffsetDateTime.parse(s.getEndTime().toString());
            page.segments.add(seg);
        }
        return page;
    }

    /**
     * Reads the results form back from the request. With no form fields (the first visit) the
     * results window's defaults apply; otherwise an absent checkbox means unchecked.
     */
    private static TimingTableConfig readConfig(HttpServletRequest req, TimingData data) {
        TimingTableConfig config = new TimingTableConfig();
        // Sorting is left empty, and place and place difference are shown on every page.
        config.sorts = new ArrayList<>(0);
        config.showPlace = true;
        config.showPlaceDiff = true;
        String filter = req.getParameter("filter");
        // Only these two flags are turned on for a first visit; every other option keeps the
        // config's own default.
        if (filter == null) {
            config.shouldScoreByDay = true;
            config.ignoreNoTime = true;
            return config;
        }
        config.shouldScoreByDay = req.getParameter("shouldScoreByDay") != null;
        config.ignoreNoTime = req.getParameter("ignoreNoTime") != null;
        config.showRawScoreValues = req.getParameter("showRawScoreValues") != null;
        config.showVehicle = req.getParameter("showVehicle") != null;
        config.showOverallPlace = req.getParameter("showOverallPlace") != null;
        // The overall difference has no checkbox of its own and follows the overall place box.
        config.showOverallDiff = config.showOverallPlace;
        config.collapse2wdClasses = req.getParameter("collapse2wdClasses") != null;
        config.showSplits = req.getParameter("showSplits") != null;
        config.mobileMode = req.getParameter("mobileMode") != null;
        // The modifier type is carried in a field's name, not its value: "useModifierType-X" gives
        // X. With several such fields, the last in the map's iteration wins.
        for (String name : req.getParameterMap().keySet()) {
            if (name.startsWith("useModifierType-")) {
                config.useModifierType = name.substring("useModifierType-".length());
            }
        }

        // The option's value is the option itself as JSON.
        JsonObject option = JsonParser.parseString(filter).getAsJsonObject();
        // An option without a type counts as "all" and sets neither the date nor the segment
        // filter.
        String type = option.has("type") ? option.get("type").getAsString() : "all";
        if ("date".equals(type)) {
            // A missing field makes get return null and the call throw. Text that is not a JSON
            // object also throws, and either ends in a 500 response.
            config.dateFilter = new TimingDateFilter(option.get("filterYear").getAsInt(),
                    option.get("filterMonth").getAsInt(), option.get("filterDay").getAsInt());
        } else if ("segment".equals(type)) {
            config.segmentFilter = new TimingSegmentFilter(option.get("segmentId").getAsLong(),
                    stringOrNull(option, "segmentName"), stringOrNull(option, "startTime"), stringOrNull(option, "endTime"));
        }

        String classFilter = req.getParameter("classFilter");
        // An empty value means all classes. A value that matches no class id also leaves the
        // filter unset.
        if (classFilter != null && !classFilter.isEmpty()) {
            for (CompClass cc : data.event.type.classes) {
                if (cc.id.toString().equals(classFilter)) {
                    config.classIdFilter = new ArrayList<>(List.of(cc.id));
                }
            }
        }
        return config;
    }

    private static String stringOrNull(JsonObject o, String name) {
        // A JSON null counts as absent, so getAsString is never called on it.
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private class ResultsServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            OnSiteServer.this.log("GET " + req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : "")
                    + " from " + req.getRemoteAddr());
            String html;
            try {
                // The event state is changed on the JavaFX thread, so it is read there too.
                CompletableFuture<PageData> future = new CompletableFuture<>();
                // A throw in readState goes into the future, so get reports it at once instead of
                // waiting out the 30 seconds.
                Platform.runLater(() -> {
                    try {
                        future.complete(readState());
                    } catch (Throwable t) {
                        future.completeExceptionally(t);
                    }
                });
                // If the JavaFX thread stays busy longer than 30 seconds, get throws
                // TimeoutException and the request fails with 500.
                PageData page = future.get(30, TimeUnit.SECONDS);
                TimingTableConfig config = readConfig(req, page.data);
                TimingTable table = TimingTableBuilder.build(config, page.data);
                // rawHtml puts the script in unescaped, so its quotes reach the browser as
                // written.
                html = TagCreator.document(TagCreator.html(
                        TagCreator.head(
                                TagCreator.meta().withCharset("utf-8"),
                                TagCreator.meta().withName("viewport").withContent("width=device-width, initial-scale=1"),
                                TagCreator.title(page.eventName),
                                TagCreator.style(STYLE)),
                        TagCreator.body(
                                TagCreator.h1(page.eventName),
                                HTMLRenderer.createTable(page.data, table, config, page.start, page.end, page.segments),
                                TagCreator.script(TagCreator.rawHtml(SCRIPT)))));
            } catch (Exception e) {
                OnSiteServer.this.log("Failed to build results: " + e);
                Logger.log("OnSiteServer", "Failed to build results", e);
                // The page is written only when every step succeeded, so a failure never sends
                // half a page.
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to build results");
                return;
            }
            // The content type is set before getWriter, so the writer encodes in UTF-8.
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().write(html);
        }
    }
}
