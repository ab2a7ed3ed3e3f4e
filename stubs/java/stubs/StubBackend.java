/*
 * STAND-IN BACKEND, for development and tests on this machine only. It is not the organisation's
 * server: it is a small replacement written from what the program sends and reads (the paths in
 * ../shared/api.md), so the program can run with no outside service.
 *
 * It keeps its data in memory, seeded from stub-data.json (stubs/resources), and does the real
 * work: creates, updates and deletes what it is sent (a PUT carries the whole record, so it
 * replaces the fields its model has), gives new ids, lists by event, and records each change as an
 * event update that GET /api/events/{id}/updates?after_id= returns to the other devices (not to the
 * device code that made it), so a second running copy of the program, signed in with the data's
 * second device code, sees the first one's changes. Services that are not rebuilt are stood in for:
 * - sign-in: a token for a device code listed in the data, 401 for any other code;
 * - billing: a charge answers success false with an error message, a payment link stays unpaid;
 *   only a test's own POST /stub/payments records a payment;
 * - SCCA membership check: answered from the data's scca_members list;
 * - diagnostics: payloads are kept and returned by their secret code;
 * - releases: from the data (none newer by default);
 * - phone timer: a trip is what a script or test posts to POST /stub/timing-events
 *   {"device_id": 11} (optional "when", "event_id");
 * - AI chat: streams content events that echo the message, then done.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubBackend [-Dexec.args=PORT]
 * In a test: try (StubBackend backend = StubBackend.start(0)) { ... backend.port() ... }
 */
package stubs;

import com.dormerix.invoker.JSON;
import com.dormerix.model.ChargeEntryRequestSchema;
import com.dormerix.model.CreateAddOnSchema;
import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.CreateDiagnosticPayloadSchema;
import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.CreatePaymentLinkRequestSchema;
import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.CreateRegistrationSchema;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.model.GetPaymentSchema;
import com.dormerix.model.GetTimingEventSchema;
import com.dormerix.model.UpdateAddOnSchema;
import com.dormerix.model.UpdateCompClassSchema;
import com.dormerix.model.UpdateEventEntrySchema;
import com.dormerix.model.UpdatePenaltySchema;
import com.dormerix.model.UpdateRegistrationSchema;
import com.dormerix.model.UpdateRunResultSchema;
import com.dormerix.model.UpdateTimingEventSchema;
import com.dormerix.model.ValidateSCCAMembershipSchema;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubBackend implements AutoCloseable {
    private static final Gson GSON = JSON.getGson();
    private static final Object STREAMED = new Object();
    private static final Set<String> KEPT = Set.of("id", "event_id", "status", "waitlist_position",
            "vehicle_number_alternate_display", "vehicle_number_alternate_two_display");
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    private record Req(HttpExchange ex, Matcher path, Map<String, String> query, String body) {
        long id(int group) {
            return Long.parseLong(path.group(group));
        }

        /** The body as JSON, after checking that it reads as the given model class. */
        JsonObject json(Class<?> model) {
            if (GSON.fromJson(body, model) == null) throw new HttpError(400, "A JSON body is needed");
            return JsonParser.parseString(body).getAsJsonObject();
        }

        /** A PUT body: the whole record, so each field of the model that the body leaves out is null. */
        JsonObject record(Class<?> model) {
            JsonObject o = json(model);
            for (Field f : model.getDeclaredFields()) {
                SerializedName name = f.getAnnotation(SerializedName.class);
                if (name != null && !o.has(name.value())) o.add(name.value(), JsonNull.INSTANCE);
            }
            return o;
        }
    }

    private static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final JsonObject data;
    /** Every top-level list of objects with ids in the data, by name, then by id. */
    private final Map<String, Map<Long, JsonObject>> tables = new HashMap<>();
    private final List<JsonObject> updates = new ArrayList<>();
    /** The device code each event update was made with (null for the stand-in's own calls), by update id. */
    private final Map<Long, String> updateDevices = new HashMap<>();
    /** The device code of the request being handled. */
    private String device;
    private final Map<String, String> diagnostics = new HashMap<>();
    private final Map<String, Integer> chatSessions = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    private StubBackend(JsonObject data, int port) throws IOException {
        this.data = data;
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                if (item.isJsonObject() && item.getAsJsonObject().has("id")) {
                    long id = item.getAsJsonObject().get("id").getAsLong();
                    table(e.getKey()).put(id, item.getAsJsonObject());
                    nextId = Math.max(nextId, id + 1);
                }
            }
        }
        nextId += 1000;
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the backend on localhost; port 0 picks a free one (see {@link #port()}). */
    public static StubBackend start(int port) throws IOException {
        try (InputStream in = StubBackend.class.getResourceAsStream("/stub-data.json")) {
            if (in == null) throw new IOException("stub-data.json is not on the classpath (stubs/resources)");
            return new StubBackend(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(), port);
        }
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend on http://localhost:" + backend.port()
                + " - device code(s): " + backend.data.get("device_codes"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void routes() {
        // Sign-in, devices, releases, events
        on("POST", "/api/devices/token", r -> obj("token", tokenFor(knownDevice(r.query.get("deviceCode")))));
        on("GET", "/api/devices/mine", r -> {
            knownDevice(r.query.get("deviceCode"));
            return obj("devices", values("devices"));
        });
        on("GET", "/api/releases", r -> {
            List<JsonElement> newer = new ArrayList<>();
            for (JsonElement rel : data.getAsJsonArray("releases")) {
                if (compareVersions(str(rel.getAsJsonObject(), "version"), r.query.get("current_version")) > 0) newer.add(rel);
            }
            newer.sort(Comparator.comparing((JsonElement rel) -> str(rel.getAsJsonObject(), "version"), StubBackend::compareVersions).reversed());
            return newer;
        });
        on("GET", "/api/events/mine", r -> values("events"));
        on("GET", "/api/events/{id}", r -> find("events", r.id(1)));
        on("GET", "/api/events/{id}/updates", r -> {
            long after = r.query.get("after_id") == null ? Long.MIN_VALUE : Long.parseLong(r.query.get("after_id"));
            JsonArray out = new JsonArray();
            for (JsonObject u : updates) {
                if (u.get("event_id").getAsLong() == r.id(1) && u.get("id").getAsLong() > after
                        && !Objects.equals(updateDevices.get(u.get("id").getAsLong()), device)) out.add(u);
            }
            return out;
        });
        on("GET", "/api/events/{id}/segments", r -> listBy("segments", "event_id", r.id(1)));

        // Entries, run results, penalties
        on("GET", "/api/events/{id}/entries", r -> listBy("entries", "event_id", r.id(1)));
        on("POST", "/api/entries", r -> {
            JsonObject entry = r.json(CreateEventEntrySchema.class);
            if (!has(entry, "status")) entry.addProperty("status", "registered");
            if (!has(entry, "paid")) entry.addProperty("paid", false);
            return created("entries", entry, "ENTRY", "entry_create");
        });
        on("PUT", "/api/entries/{id}", r -> updated("entries", r.id(1), r.record(UpdateEventEntrySchema.class), "ENTRY", "entry_update"));
        on("DELETE", "/api/entries/{id}", r -> deleted("entries", r.id(1), "ENTRY"));
        on("GET", "/api/events/{id}/run-results", r -> listBy("run_results", "event_id", r.id(1)));
        on("POST", "/api/run-results", r -> created("run_results", r.json(CreateRunResultSchema.class), "RUN_RESULT", "run_result_create"));
        on("PUT", "/api/run-results/{id}", r -> updated("run_results", r.id(1), r.record(UpdateRunResultSchema.class), "RUN_RESULT", "run_result_update"));
        on("DELETE", "/api/run-results/{id}", r -> deleted("run_results", r.id(1), "RUN_RESULT"));
        on("GET", "/api/events/{id}/penalties", r -> listBy("penalties", "event_id", r.id(1)));
        on("POST", "/api/penalties", r -> created("penalties", r.json(CreatePenaltySchema.class), "PENALTY", "penalty_create"));
        on("PUT", "/api/penalties/{id}", r -> updated("penalties", r.id(1), r.record(UpdatePenaltySchema.class), "PENALTY", "penalty_update"));
        on("DELETE", "/api/penalties/{id}", r -> deleted("penalties", r.id(1), "PENALTY"));

        // Competitors and vehicles
        on("GET", "/api/competitors/mine", r -> {
            int limit = r.query.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.query.get("limit"));
            JsonArray out = new JsonArray();
            for (JsonObject c : table("competitors").values()) {
                // A competitor the data marks "mine": false is not among the past ones; the program fetches him by id.
                if (out.size() < limit && !(has(c, "mine") && !c.get("mine").getAsBoolean())) out.add(competitor(c, r));
            }
            return out;
        });
        on("GET", "/api/competitors/{id}", r -> competitor(find("competitors", r.id(1)), r));
        on("GET", "/api/competitors/{id}/vehicles", r -> {
            find("competitors", r.id(1));
            return listBy("vehicles", "competitor_id", r.id(1));
        });
        on("GET", "/api/vehicles/mine", r -> values("vehicles"));
        on("GET", "/api/vehicles/{id}", r -> find("vehicles", r.id(1)));
        on("POST", "/api/vehicles", r -> {
            long eventId = find("events", Long.parseLong(Objects.requireNonNullElse(r.query.get("event_id"), "-1"))).get("id").getAsLong();
            JsonObject vehicle = insert("vehicles", r.json(CreateVehicleSchema.class));
            addUpdate(eventId, "VEHICLE_CREATED", vehicle, "vehicle_create", vehicle);
            return vehicle;
        });

        // Classes live in the event's type
        on("POST", "/api/events/{id}/classes", r -> {
            JsonObject c = r.json(CreateCompClassSchema.class);
            c.addProperty("id", nextId++);
            c.addProperty("is_custom", true);
            classes(r.id(1)).add(c);
            addUpdate(r.id(1), "COMP_CLASS_CREATED", c, "comp_class_create", c);
            return c;
        });
        on("PUT", "/api/events/{id}/classes/{id}", r -> {
            JsonObject c = merge(compClass(r.id(1), r.id(2)), r.record(UpdateCompClassSchema.class));
            addUpdate(r.id(1), "COMP_CLASS_UPDATED", c, "comp_class_update", c);
            return c;
        });
        on("DELETE", "/api/events/{id}/classes/{id}", r -> {
            JsonObject c = compClass(r.id(1), r.id(2));
            classes(r.id(1)).remove(c);
            addUpdate(r.id(1), "COMP_CLASS_DELETED", c, null, null);
            return null;
        });

        // Registrations and their add-ons
        on("GET", "/api/events/{id}/registrations", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement reg : listBy("registrations", "event_id", r.id(1))) out.add(registration(reg.getAsJsonObject()));
            return out;
        });
        on("POST", "/api/events/{id}/registrations", r -> {
            JsonObject reg = r.json(CreateRegistrationSchema.class);
            find("events", r.id(1));
            reg.addProperty("event_id", r.id(1));
            JsonElement addOns = reg.remove("add_ons");
            insert("registrations", reg);
            if (addOns != null && addOns.isJsonArray()) {
                for (JsonElement a : addOns.getAsJsonArray()) newAddOn(reg, a.getAsJsonObject().deepCopy());
            }
            JsonObject out = registration(reg);
            addUpdate(r.id(1), "REGISTRATION_CREATED", reg, "registration_create", out);
            return out;
        });
        on("PUT", "/api/registrations/{id}", r -> {
            JsonObject reg = merge(find("registrations", r.id(1)), r.record(UpdateRegistrationSchema.class));
            JsonObject out = registration(reg);
            addUpdate(eventOf(reg), "REGISTRATION_UPDATED", reg, "registration_update", out);
            return out;
        });
        on("DELETE", "/api/registrations/{id}", r -> {
            JsonObject reg = find("registrations", r.id(1));
            table("registrations").remove(r.id(1));
            table("addons").values().removeIf(a -> a.get("registration_id").getAsLong() == r.id(1));
            addUpdate(eventOf(reg), "REGISTRATION_DELETED", reg, "registration_delete_entry_ids", reg.get("entry_ids"));
            return null;
        });
        on("POST", "/api/registrations/{id}/addons", r -> {
            JsonObject addOn = newAddOn(find("registrations", r.id(1)), r.json(CreateAddOnSchema.class));
            addUpdate(eventOf(addOn), "REGISTRATION_ADDON_CREATED", addOn, "addon_create", addOn);
            return addOn;
        });
        on("PUT", "/api/addons/{id}", r -> {
            JsonObject addOn = merge(find("addons", r.id(1)), r.record(UpdateAddOnSchema.class));
            addUpdate(eventOf(addOn), "REGISTRATION_ADDON_UPDATED", addOn, "addon_update", addOn);
            return addOn;
        });
        on("DELETE", "/api/addons/{id}", r -> {
            JsonObject addOn = find("addons", r.id(1));
            long eventId = eventOf(addOn);
            table("addons").remove(r.id(1));
            addUpdate(eventId, "REGISTRATION_ADDON_DELETED", addOn, "addon_delete_registration_id", addOn.get("registration_id"));
            return null;
        });

        // Payments: billing never succeeds here
        on("GET", "/api/events/{id}/deferred-payments", r -> listBy("deferred_payments", "event_id", r.id(1)));
        on("GET", "/api/events/{id}/payments", r -> listBy("payments", "event_id", r.id(1)));
        on("POST", "/api/payment-links", r -> {
            JsonObject body = r.json(CreatePaymentLinkRequestSchema.class);
            JsonObject entry = find("entries", body.has("entry_id") ? body.get("entry_id").getAsLong() : -1);
            JsonObject link = obj("id", nextId++);
            link.add("entry_id", entry.get("id"));
            link.addProperty("url", "http://localhost:" + port() + "/stub/pay/" + link.get("id"));
            link.addProperty("status", "unpaid");
            link.addProperty("paid", false);
            return link;
        });
        on("POST", "/api/entries/{id}/charge", r -> {
            find("entries", r.id(1));
            JsonObject body = r.json(ChargeEntryRequestSchema.class);
            JsonObject out = obj("success", false);
            out.addProperty("error_message", "Card payments are not available from the stand-in backend; nothing was charged.");
            out.add("total_amount_cents", body.get("charge_amount_cents"));
            return out;
        });
        on("POST", "/stub/payments", r -> created("payments", r.json(GetPaymentSchema.class), "PAYMENT", "payment_create"));

        // Memberships
        on("GET", "/api/events/{id}/membership-filters", r -> {
            find("events", r.id(1));
            JsonArray filters = new JsonArray();
            for (JsonElement f : data.getAsJsonArray("membership_filters")) {
                if (f.getAsJsonObject().get("event_id").getAsLong() == r.id(1)) filters.add(f);
            }
            return obj("filters", filters);
        });
        on("POST", "/api/scca/membership-check", r -> {
            JsonObject body = r.json(ValidateSCCAMembershipSchema.class);
            String status = "NOT_FOUND";
            for (JsonElement m : data.getAsJsonArray("scca_members")) {
                JsonObject member = m.getAsJsonObject();
                if (Objects.equals(str(member, "membership_id"), str(body, "membership_id"))) {
                    boolean sameName = str(member, "first_name").equalsIgnoreCase(Objects.toString(str(body, "first_name"), "").trim())
                            && str(member, "last_name").equalsIgnoreCase(Objects.toString(str(body, "last_name"), "").trim());
                    status = sameName ? "VALID" : "NAME_MISMATCH";
                }
            }
            return obj("status", status);
        });

        // Audio, phone timer, diagnostics
        on("POST", "/api/events/{id}/audio-segments", r -> {
            find("events", r.id(1));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(r.body);
            Matcher createdAt = Pattern.compile("name=\"created_at\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)").matcher(r.body);
            if (!file.find()) throw new HttpError(400, "No file part");
            JsonObject segment = obj("event_id", r.id(1));
            segment.addProperty("filename", file.group(1));
            segment.addProperty("created_at", createdAt.find() ? createdAt.group(1) : now());
            segment.addProperty("updated_at", now());
            segment.addProperty("status", "uploaded");
            return insert("audio_segments", segment);
        });
        on("POST", "/stub/timing-events", r -> {
            JsonObject trip = r.json(GetTimingEventSchema.class);
            find("devices", trip.has("device_id") ? trip.get("device_id").getAsLong() : -1);
            if (!has(trip, "when")) trip.addProperty("when", now());
            trip.addProperty("is_consumed", false);
            return insert("timing_events", trip);
        });
        on("GET", "/api/timing-events/unconsumed", r -> {
            long after = r.query.get("after_id") == null ? Long.MIN_VALUE : Long.parseLong(r.query.get("after_id"));
            JsonArray out = new JsonArray();
            for (JsonObject t : table("timing_events").values()) {
                if (t.get("id").getAsLong() > after && !t.get("is_consumed").getAsBoolean()) out.add(t);
            }
            return out;
        });
        on("PUT", "/api/timing-events/{id}", r -> merge(find("timing_events", r.id(1)), r.record(UpdateTimingEventSchema.class)));
        on("POST", "/api/diagnostics", r -> {
            String payload = str(r.json(CreateDiagnosticPayloadSchema.class), "payload");
            String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            diagnostics.put(code, payload);
            return obj("secret_code", code);
        });
        on("GET", "/api/diagnostics/{code}", r -> {
            String code = r.path.group(1);
            if (!diagnostics.containsKey(code)) throw new HttpError(404, "No diagnostics with that code");
            return obj("payload", diagnostics.get(code));
        });

        // AI chat: an echo, streamed as server-sent events
        on("POST", "/api/ai/chat", r -> {
            // The program's ChatRequestDto: camelCase keys.
            JsonObject request = JsonParser.parseString(r.body).getAsJsonObject();
            checkToken(str(request, "deviceCode"), str(request, "token"));
            int n = chatSessions.merge(Objects.toString(str(request, "sessionId")), 1, Integer::sum);
            String reply = "You said: \"" + str(request, "userMessage") + "\" (message " + n + " in this chat).";
            r.ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            r.ex.sendResponseHeaders(200, 0);
            OutputStream out = r.ex.getResponseBody();
            for (String word : reply.split("(?<= )")) sse(out, "content", word);
            sse(out, "done", reply);
            return STREAMED;
        });
        on("DELETE", "/api/ai/session/{code}", r -> {
            chatSessions.remove(r.path.group(1));
            return null;
        });
    }

    // Request handling

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path.replace("{id}", "(\\d+)").replace("{code}", "([^/]+)")), handler));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            int code = 200;
            Object result;
            try {
                String path = ex.getRequestURI().getPath();
                Map<String, String> query = new HashMap<>();
                if (ex.getRequestURI().getRawQuery() != null) {
                    for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                        String[] kv = pair.split("=", 2);
                        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                    }
                }
                // ISO-8859-1 keeps every byte, so a multipart upload's parts can be read as text.
                String body = new String(ex.getRequestBody().readAllBytes(),
                        path.endsWith("/audio-segments") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
                Route route = null;
                Matcher m = null;
                for (Route candidate : routes) {
                    m = candidate.path.matcher(path);
                    if (candidate.method.equals(ex.getRequestMethod()) && m.matches()) {
                        route = candidate;
                        break;
                    }
                }
                if (route == null) throw new HttpError(404, "No such call: " + ex.getRequestMethod() + " " + path);
                boolean open = path.startsWith("/stub/") || path.startsWith("/api/ai/") || path.startsWith("/api/devices/") || path.equals("/api/releases");
                if (!open) checkToken(query.get("deviceCode"), query.get("token"));
                device = open ? null : query.get("deviceCode");
                result = route.handler.handle(new Req(ex, m, query, body));
                if (result == STREAMED) return;
            } catch (HttpError e) {
                code = e.code;
                result = obj("detail", e.getMessage());
            } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException e) {
                code = 400;
                result = obj("detail", "Bad request: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                result = obj("detail", String.valueOf(e));
            }
            byte[] bytes = result == null ? new byte[0] : GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            if (result != null) ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(result == null ? 204 : code, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    /** One server-sent event as the program's ChatSseEvent reads it. */
    private static void sse(OutputStream out, String type, String content) throws IOException {
        JsonObject event = obj("type", type);
        event.addProperty("content", content);
        out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // Sign-in

    private static String tokenFor(String deviceCode) {
        return "stub-" + UUID.nameUUIDFromBytes(("stub-backend:" + deviceCode).getBytes(StandardCharsets.UTF_8));
    }

    private String knownDevice(String deviceCode) {
        for (JsonElement known : data.getAsJsonArray("device_codes")) {
            if (known.getAsString().equals(deviceCode)) return deviceCode;
        }
        throw new HttpError(401, "Unknown device code");
    }

    private void checkToken(String deviceCode, String token) {
        if (!tokenFor(knownDevice(deviceCode)).equals(token)) throw new HttpError(401, "Invalid token");
    }

    // Data

    private Map<Long, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private JsonArray values(String table) {
        JsonArray out = new JsonArray();
        table(table).values().forEach(out::add);
        return out;
    }

    private JsonArray listBy(String table, String key, long value) {
        JsonArray out = new JsonArray();
        for (JsonObject o : table(table).values()) {
            if (has(o, key) && o.get(key).getAsLong() == value) out.add(o);
        }
        return out;
    }

    private JsonObject find(String table, long id) {
        JsonObject o = table(table).get(id);
        if (o == null) throw new HttpError(404, "No " + table + " with id " + id);
        return o;
    }

    private JsonObject insert(String table, JsonObject o) {
        o.addProperty("id", nextId++);
        table(table).put(o.get("id").getAsLong(), o);
        return o;
    }

    /**
     * Copies the keys the body carries onto the object; the id, the event and the entry fields the
     * program's update never carries (status, waiting-list place, alternate number displays) stay.
     */
    private static JsonObject merge(JsonObject o, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!KEPT.contains(e.getKey())) o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    /** The event an object belongs to: its own event_id, or that of its entry or registration. */
    private long eventOf(JsonObject o) {
        if (has(o, "event_id")) return o.get("event_id").getAsLong();
        if (has(o, "entry_id")) return eventOf(find("entries", o.get("entry_id").getAsLong()));
        if (has(o, "registration_id")) return eventOf(find("registrations", o.get("registration_id").getAsLong()));
        throw new HttpError(400, "event_id is missing");
    }

    private JsonObject created(String table, JsonObject o, String type, String dataKey) {
        o.addProperty("event_id", find("events", eventOf(o)).get("id").getAsLong());
        if (table.equals("entries")) entryItems(o, o);
        insert(table, o);
        addUpdate(eventOf(o), type + "_CREATED", o, dataKey, o);
        return o;
    }

    private JsonObject updated(String table, long id, JsonObject body, String type, String dataKey) {
        JsonObject o = merge(find(table, id), body);
        if (table.equals("entries")) entryItems(o, body);
        addUpdate(eventOf(o), type + "_UPDATED", o, dataKey, o);
        return o;
    }

    private Object deleted(String table, long id, String type) {
        JsonObject o = find(table, id);
        table(table).remove(id);
        addUpdate(eventOf(o), type + "_DELETED", o, null, null);
        return null;
    }

    /** Rebuilds an entry's items from the payment options the body names, keeping each kept item's paid state. */
    private static void entryItems(JsonObject entry, JsonObject body) {
        JsonArray ids = has(body, "payment_option_ids") ? body.getAsJsonArray("payment_option_ids") : null;
        if (ids == null && has(body, "payment_option_id")) {
            ids = new JsonArray();
            ids.add(body.get("payment_option_id"));
        }
        if (ids == null) return;
        JsonArray old = has(entry, "items") ? entry.getAsJsonArray("items") : new JsonArray();
        JsonArray items = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject item = null;
            for (JsonElement o : old) {
                if (o.getAsJsonObject().get("payment_option_id").equals(id)) item = o.getAsJsonObject();
            }
            if (item == null) {
                item = obj("payment_option_id", id.getAsLong());
                item.addProperty("paid", false);
            }
            items.add(item);
        }
        entry.add("items", items);
    }

    /** Adds an event update; its data holds value under dataKey (none for a delete). */
    private void addUpdate(long eventId, String type, JsonObject object, String dataKey, JsonElement value) {
        JsonObject update = obj("id", nextId++);
        update.addProperty("event_id", eventId);
        update.add("type", GSON.toJsonTree(GetEventUpdateSchema.TypeEnum.valueOf(type)));
        update.add("object_id", object.get("id"));
        JsonObject updateData = new JsonObject();
        if (dataKey != null) updateData.add(dataKey, value.deepCopy());
        update.add("data", updateData);
        updates.add(update);
        updateDevices.put(update.get("id").getAsLong(), device);
    }

    private JsonObject competitor(JsonObject c, Req r) {
        JsonObject out = c.deepCopy();
        if ("true".equals(r.query.get("include_vehicles"))) out.add("vehicles", listBy("vehicles", "competitor_id", c.get("id").getAsLong()));
        if (!"true".equals(r.query.get("include_last_entry_info"))) out.remove("last_entry_info");
        return out;
    }

    private JsonArray classes(long eventId) {
        return find("events", eventId).getAsJsonObject("type").getAsJsonArray("classes");
    }

    private JsonObject compClass(long eventId, long id) {
        for (JsonElement c : classes(eventId)) {
            if (c.getAsJsonObject().get("id").getAsLong() == id) return c.getAsJsonObject();
        }
        throw new HttpError(404, "No class with id " + id);
    }

    private JsonObject newAddOn(JsonObject registration, JsonObject addOn) {
        addOn.addProperty("registration_id", registration.get("id").getAsLong());
        if (!has(addOn, "paid")) addOn.addProperty("paid", false);
        return insert("addons", addOn);
    }

    /** A registration with its add-ons. */
    private JsonObject registration(JsonObject reg) {
        JsonObject out = reg.deepCopy();
        out.add("add_ons", listBy("addons", "registration_id", reg.get("id").getAsLong()));
        return out;
    }

    // Small helpers

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, GSON.toJsonTree(value));
        return o;
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(SERVER_TIME);
    }

    /** Compares dotted version numbers by their numeric parts, so "1.0.0-dev" equals "1.0.0". */
    private static int compareVersions(String a, String b) {
        String[] pa = Objects.toString(a, "").replaceAll("^[^0-9]+", "").split("[^0-9]+");
        String[] pb = Objects.toString(b, "").replaceAll("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }
}
