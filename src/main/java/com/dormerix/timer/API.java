/*
 * Turns typed calls into asynchronous backend requests. Each public method picks an HTTP method,
 * builds a path from its ids, and names the Gson type of the expected reply; it may also pass
 * extra query pairs, and it hands all this to get, post, put or delete. Those four helpers all
 * funnel into send, which adds deviceCode and token when they are non-null, appends the extra
 * pairs and passes the finished OkHttp Request to the one ApiClient. Request bodies are JSON from
 * client.jsonBody, except the audio upload, which builds a multipart form and calls send itself.
 * setup must run before the static instance is used.
 */
package com.dormerix.timer;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiClient;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.AudioSegmentSchema;
import com.dormerix.model.ChargeEntryRequestSchema;
import com.dormerix.model.ChargeEntryResponseSchema;
import com.dormerix.model.CreateAddOnSchema;
import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.CreateDiagnosticPayloadResponseSchema;
import com.dormerix.model.CreateDiagnosticPayloadSchema;
import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.CreatePaymentLinkRequestSchema;
import com.dormerix.model.CreatePaymentLinkResponseSchema;
import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.CreateRegistrationSchema;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.CreateTokenSchema;
import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.DiagnosticPayloadResponseSchema;
import com.dormerix.model.EventMembershipFiltersSchema;
import com.dormerix.model.EventSchema;
import com.dormerix.model.EventSegmentSchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.GetDeferredPaymentSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.model.GetMyDevicesSchema;
import com.dormerix.model.GetPaymentSchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.model.GetTimingEventSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.model.RegistrationAddOnSchema;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.model.ReleaseSchema;
import com.dormerix.model.UpdateAddOnSchema;
import com.dormerix.model.UpdateCompClassSchema;
import com.dormerix.model.UpdateEventEntrySchema;
import com.dormerix.model.UpdatePenaltySchema;
import com.dormerix.model.UpdateRegistrationSchema;
import com.dormerix.model.UpdateRunResultSchema;
import com.dormerix.model.UpdateTimingEventSchema;
import com.dormerix.model.ValidateSCCAMembershipResponseSchema;
import com.dormerix.model.ValidateSCCAMembershipSchema;
import com.dormerix.timer.state.VersionProvider;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The backend's REST calls. Every call is asynchronous: the callback runs on an OkHttp worker
 * thread, not the FX thread, and an HTTP error status reaches onFailure with that status code.
 * All calls but sign-in, releases and my-devices send the device code and token as query
 * parameters.
 */
public class API {
    /**
     * Stays null until setup() assigns it, so a call made through it before then throws
     * NullPointerException.
     */
    public static API instance;

    /**
     * Every request of this API object is built and dispatched through this one client, so they
     * all share its base path.
     */
    private final ApiClient client;

    /**
     * Each API gets its own ApiClient for basePath; constructing one leaves instance untouched.
     */
    public API(String basePath) {
        this.client = new ApiClient(basePath);
    }

    /** Points {@link #instance} at the production backend, or at this machine when not production. */
    static void setup() {
        // Overwrites instance each time it runs, so a second call swaps the backend for every
        // request made through instance afterwards.
        instance = new API(VersionProvider.isProd() ? "https://v2.timer-backend.example" : "http://localhost:8080");
    }

    /**
     * Gson needs the full generic type to decode a JSON array into typed elements, because
     * List.class alone loses the element class to erasure; listOf(EventSchema.class) yields
     * List<EventSchema>.
     */
    private static Type listOf(Class<?> type) {
        return TypeToken.getParameterized(List.class, type).getType();
    }

    /**
     * Passes a null body, because OkHttp's Request.Builder rejects any body on a GET.
     */
    private <T> Call get(String deviceCode, String token, String path, Type type, ApiCallback<T> cb, Object... query) throws ApiException {
        return send("GET", deviceCode, token, path, null, type, cb, query);
    }

    /**
     * OkHttp requires a non-null body for POST, so every post, including the token call that
     * passes a null object, depends on client.jsonBody returning a RequestBody.
     */
    private <T> Call post(String deviceCode, String token, String path, Object body, Type type, ApiCallback<T> cb, Object... query) throws ApiException {
        return send("POST", deviceCode, token, path, client.jsonBody(body), type, cb, query);
    }

    /**
     * Same JSON body as post but accepts no query pairs, so every PUT carries only deviceCode and
     * token in its query string.
     */
    private <T> Call put(String deviceCode, String token, String path, Object body, Type type, ApiCallback<T> cb) throws ApiException {
        return send("PUT", deviceCode, token, path, client.jsonBody(body), type, cb);
    }

    /**
     * Sends no body, which OkHttp allows for DELETE, and decodes against Void.class to match the
     * ApiCallback<Void> callers pass.
     */
    private Call delete(String deviceCode, String token, String path, ApiCallback<Void> cb) throws ApiException {
        return send("DELETE", deviceCode, token, path, null, Void.class, cb);
    }

    /** query holds name, value pairs; pairs with a null value are left out, as are a null device code or token. */
    private <T> Call send(String method, String deviceCode, String token, String path, RequestBody body, Type type,
                          ApiCallback<T> cb, Object... query) throws ApiException {
        HttpUrl.Builder url = client.urlBuilder(path);
        // deviceCode is added first and token second, both ahead of the extra pairs, so the query
        // always reads deviceCode, token, then the pairs in the order given.
        if (deviceCode != null) url.addQueryParameter("deviceCode", deviceCode);
        if (token != null) url.addQueryParameter("token", token);
        // Walks the pairs two at a time. Given {"limit", 20, "include_vehicles", true}, it adds
        // limit=20 at i=0, then include_vehicles=true at i=2, and stops at i=4. A trailing name
        // with no value fails i + 1 < length and is dropped.
        for (int i = 0; i + 1 < query.length; i += 2) {
            // A name must be a String or the cast throws ClassCastException. Values go through
            // String.valueOf, so a boolean becomes true or false and a number its decimal digits.
            // A null value drops the whole pair, which leaves off an absent afterId or
            // currentVersion.
            if (query[i + 1] != null) url.addQueryParameter((String) query[i], String.valueOf(query[i + 1]));
        }
        // The type tells the client what to decode the reply into; the returned OkHttp Call lets
        // the caller cancel the request.
        return client.executeAsync(new Request.Builder().url(url.build()).method(method, body).build(), type, cb);
    }

    // Device, release, event

    public Call dormerixApiDeviceApiCreateTokenAsync(String deviceCode, ApiCallback<CreateTokenSchema> cb) throws ApiException {
        // Sends deviceCode with a null token, and posts a null body object through jsonBody.
        return post(deviceCode, null, "/api/devices/token", null, CreateTokenSchema.class, cb);
    }

    public Call dormerixApiDeviceApiGetMyDevicesAsync(String deviceCode, ApiCallback<GetMyDevicesSchema> cb) throws ApiException {
        // Like the token call, this sends deviceCode alone.
        return get(deviceCode, null, "/api/devices/mine", GetMyDevicesSchema.class, cb);
    }

    public Call dormerixApiReleaseApiListReleasesAsync(String currentVersion, ApiCallback<List<ReleaseSchema>> cb) throws ApiException {
        // Sends neither deviceCode nor token; a null currentVersion leaves the query string empty.
        return get(null, null, "/api/releases", listOf(ReleaseSchema.class), cb, "current_version", currentVersion);
    }

    public Call dormerixApiEventApiGetMyEventsAsync(String deviceCode, String token, boolean activeOnly, ApiCallback<List<EventSchema>> cb) throws ApiException {
        // activeOnly is a primitive, so active_only is always sent, as true or false.
        return get(deviceCode, token, "/api/events/mine", listOf(EventSchema.class), cb, "active_only", activeOnly);
    }

    public Call dormerixApiEventApiGetEventAsync(String deviceCode, String token, long eventId, ApiCallback<EventSchema> cb) throws ApiException {
        // The event id is joined into the path, so 42 gives /api/events/42.
        return get(deviceCode, token, "/api/events/" + eventId, EventSchema.class, cb);
    }

    public Call dormerixApiEventUpdateApiTailEventUpdatesAsync(String deviceCode, String token, long eventId, Long afterId, ApiCallback<List<GetEventUpdateSchema>> cb) throws ApiException {
        // afterId is boxed: null leaves after_id off, while 17 sends after_id=17.
        return get(deviceCode, token, "/api/events/" + eventId + "/updates", listOf(GetEventUpdateSchema.class), cb, "after_id", afterId);
    }

    // Entries

    public Call dormerixApiEntryApiGetEventEntriesAsync(String deviceCode, String token, long eventId, ApiCallback<List<GetEventEntrySchema>> cb) throws ApiException {
        return get(deviceCode, token, "/api/events/" + eventId + "/entries", listOf(GetEventEntrySchema.class), cb);
    }

    public Call dormerixApiEntryApiCreateEventEntryAsync(String deviceCode, String token, CreateEventEntrySchema body, ApiCallback<GetEventEntrySchema> cb) throws ApiException {
        return post(deviceCode, token, "/api/entries", body, GetEventEntrySchema.class, cb);
    }

    public Call dormerixApiEntryApiUpdateEventEntryAsync(String deviceCode, String token, Long id, UpdateEventEntrySchema body, ApiCallback<GetEventEntrySchema> cb) throws ApiException {
        // Updates and deletes address an entry by its own id under /api/entries, while creating
        // one posts to /api/entries with no id.
        return put(deviceCode, token, "/api/entries/" + id, body, GetEventEntrySchema.class, cb);
    }

    public Call dormerixApiEntryApiDeleteEventEntryAsync(String deviceCode, String token, Long id, ApiCallback<Void> cb) throws ApiException {
        return delete(deviceCode, token, "/api/entries/" + id, cb);
    }

    // Run results

    public Call dormerixApiRunResultApiGetEventRunResultsAsync(String deviceCode, String token, long eventId, ApiCallback<List<GetRunResultSchema>> cb) throws ApiException {
        // Run results follow the same layout as entries: a list under the event, create on the
        // collection, update and delete by id.
        return get(deviceCode, token, "/api/events/" + eventId + "/run-results", listOf(GetRunResultSchema.class), cb);
    }

    public Call dormerixApiRunResultApiCreateRunResultAsync(String deviceCode, String token, CreateRunResultSchema body, ApiCallback<GetRunResultSchema> cb) throws ApiException {
        return post(deviceCode, token, "/api/run-results", body, GetRunResultSchema.class, cb);
    }

    public Call dormerixApiRunResultApiUpdateRunResultAsync(String deviceCode, String token, Long id, UpdateRunResultSchema body, ApiCallback<GetRunResultSchema> cb) throws ApiException {
        return put(deviceCode, token, "/api/run-results/" + id, body, GetRunResultSchema.class, cb);
    }

    public Call dormerixApiRunResultApiDeleteRunResultAsync(String deviceCode, String token, Long id, ApiCallback<Void> cb) throws ApiException {
        return delete(deviceCode, token, "/api/run-results/" + id, cb);
    }

    // Penalties

    public Call dormerixApiPenaltyApiGetEventPenaltiesAsync(String deviceCode, String token, long eventId, ApiCallback<List<GetPenaltySchema>> cb) throws ApiException {
        return get(deviceCode, token, "/api/events/" + eventId + "/penalties", listOf(GetPenaltySchema.class), cb);
    }

    public Call dormerixApiPenaltyApiCreatePenaltyAsync(String deviceCode, String token, CreatePenaltySchema body, ApiCallback<GetPenaltySchema> cb) throws ApiException {
        // Penalties repeat that list, create, update and delete layout; only the path segment and
        // the schema types differ.
        return post(deviceCode, token, "/api/penalties", body, GetPenaltySchema.class, cb);
    }

    public Call dormerixApiPenaltyApiUpdatePenaltyAsync(String deviceCode, String token, Long id, UpdatePenaltySchema body, ApiCallback<GetPenaltySchema> cb) throws ApiException {
        return put(deviceCode, token, "/api/penalties/" + id, body, GetPenaltySchema.class, cb);
    }

    public Call dormerixApiPenaltyApiDeletePenaltyAsync(String deviceCode, String token, Long id, ApiCallback<Void> cb) throws ApiException {
        return delete(deviceCode, token, "/api/penalties/" + id, cb);
    }

    // Segments, competitors, vehicles

    public Call dormerixApiSegmentApiGetEventSegmentsAsync(String deviceCode, String token, long eventId, ApiCallback<List<EventSegmentSchema>> cb) throws ApiException {
        return get(deviceCode, token, "/api/events/" + eventId + "/segments", listOf(EventSegmentSchema.class), cb);
    }

    public Call dormerixApiCompetitorApiGetCompetitorAsync(String deviceCode, String token, Long id, boolean includeVehicles, boolean includeLastEntryInfo, ApiCallback<GetCompetitorSchema> cb) throws ApiException {
        // Both flags are primitives and so always sent. With id 5, true and false, the query ends
        // include_vehicles=true&include_last_entry_info=false.
        return get(deviceCode, token, "/api/competitors/" + id, GetCompetitorSchema.class, cb,
                "include_vehicles", includeVehicles, "include_last_entry_info", includeLastEntryInfo);
    }

    public Call dormerixApiCompetitorApiGetMyCompetitorsAsync(String deviceCode, String token, int limit, boolean includeVehicles, boolean includeLastEntryInfo, ApiCallback<List<GetCompetitorSchema>> cb) throws ApiException {
        // limit is an int and is always sent as its decimal text, including 0 or a negative value.
        return get(deviceCode, token, "/api/competitors/mine", listOf(GetCompetitorSchema.class), cb,
                "limit", limit, "include_vehicles", includeVehicles, "include_last_entry_info", includeLastEntryInfo);
    }

    public Call dormerixApiVehicleApiGetVehicleAsync(String deviceCode, String token, long id, ApiCallback<GetVehicleSchema> cb) throws ApiException {
        return get(deviceCode, token, "/api/vehicles/" + id, GetVehicleSchema.class, cb);
    }

    public Call dormerixApiVehicleApiGetMyManagedVehiclesAsync(String deviceCode, String token, ApiCallback<List<GetVehicleSchema>> cb) throws ApiException {
        return get(deviceCode, token, "/api/vehicles/mine", listOf(GetVehicleSchema.class), cb);
    }

    public Call dormerixApiVehicleApiGetCompetitorVehiclesAsync(String deviceCode, String token, long competitorId, ApiCallback<List<GetVehicleSchema>> cb) throws ApiException {
        // Lists vehicles under the competitor's path, not under /api/vehicles.
        return get(deviceCode, token, "/api/competitors/" + competitorId + "/vehicles", listOf(GetVehicleSchema.class), cb);
    }

    public Call dormerixApiVehicleApiCreateVehicleAsync(String deviceCode, String token, CreateVehicleSchema body, long eventId, ApiCallback<GetVehicleSchema> cb) throws ApiException {
        // The vehicle travels in the JSON body, while event_id goes into the query after
        // deviceCode and token; eventId is primitive, so it is always present.
        return post(deviceCode, token, "/api/vehicles", body, GetVehicleSchema.class, cb, "event_id", eventId);
    }

    // Classes

    public Call dormerixApiCompClassApiCreateCompClassAsync(String deviceCode, String token, long eventId, CreateCompClassSchema body, ApiCallback<GetCompClassSchema> cb) throws ApiException {
        // Classes sit under their event, so create, update and delete all need eventId in the
        // path, and update and delete also need the class id.
        return post(deviceCode, token, "/api/events/" + eventId + "/classes", body, GetCompClassSchema.class, cb);
    }

    public Call dormerixApiCompClassApiUpdateCompClassAsync(String deviceCode, String token, long eventId, Long id, UpdateCompClassSchema body, ApiCallback<GetCompClassSchema> cb) throws ApiException {
        return put(deviceCode, token, "/api/events/" + eventId + "/classes/" + id, body, GetCompClassSchema.class, cb);
    }

    public Call dormerixApiCompClassApiDeleteCompClassAsync(String deviceCode, String token, long eventId, Long id, ApiCallback<Void> cb) throws ApiException {
        return delete(deviceCode, token, "/api/events/" + eventId + "/classes/" + id, cb);
    }

    // Registrations and add-ons

    public Call dormerixApiRegistrationApiGetRegistrationsForEventAsync(String deviceCode, String token, long eventId, ApiCallback<List<RegistrationSchema>> cb) throws ApiException {
        return get(deviceCode, token, "/api/events/" + eventId + "/registrations", listOf(RegistrationSchema.class), cb);
    }

    public Call dormerixApiRegistrationApiCreateRegistrationAsync(String deviceCode, String token, long eventId, CreateRegistrationSchema body, ApiCallback<RegistrationSchema> cb) throws ApiException {
        // Registrations are created under the event, but updated and deleted by their own id at
        // /api/registrations.
        return post(deviceCode, token, "/api/events/" + eventId + "/registrations", body, RegistrationSchema.class, cb);
    }

    public Call dormerixApiRegistrationApiUpdateRegistrationAsync(String deviceCode, String token, Long id, UpdateRegistrationSchema body, ApiCallback<RegistrationSchema> cb) throws ApiException {
        return put(deviceCode, token, "/api/registrations/" + id, body, RegistrationSchema.class, cb);
    }

    public Call dormerixApiRegistrationApiDeleteRegistrationAsync(String deviceCode, String token, Long id, ApiCallback<Void> cb) throws ApiException {
        return delete(deviceCode, token, "/api/registrations/" + id, cb);
    }

    public Call dormerixApiRegistrationApiCreateRegistrationAddOnAsync(String deviceCode, String token, Long registrationId, CreateAddOnSchema body, ApiCallback<RegistrationAddOnSchema> cb) throws ApiException {
        // Add-ons are created under their registration's path, but updated and deleted at
        // /api/addons by the add-on's own id.
        return post(deviceCode, token, "/api/registrations/" + registrationId + "/addons", body, RegistrationAddOnSchema.class, cb);
    }

    public Call dormerixApiRegistrationApiUpdateRegistrationAddOnAsync(String deviceCode, String token, Long addOnId, UpdateAddOnSchema body, ApiCallback<RegistrationAddOnSchema> cb) throws ApiException {
        return put(deviceCode, token, "/api/addons/" + addOnId, body, RegistrationAddOnSchema.class, cb);
    }

    public Call dormerixApiRegistrationApiDeleteRegistrationAddOnAsync(String deviceCode, String token, Long addOnId, ApiCallback<Void> cb) throws ApiException {
        return delete(deviceCode, token, "/api/addons/" + addOnId, cb);
    }

    // Payments

    public Call dormerixApiDeferredPaymentApiGetDeferredPaymentsForEventAsync(String deviceCode, String token, long eventId, ApiCallback<List<GetDeferredPaymentSchema>> cb) throws ApiException {
        return get(deviceCode, token, "/api/events/" + eventId + "/deferred-payments", listOf(GetDeferredPaymentSchema.class), cb);
    }

    public Call dormerixApiPaymentApiGetPaymentsForEventAsync(String deviceCode, String token, long eventId, ApiCallback<List<GetPaymentSchema>> cb) throws ApiException {
        return get(deviceCode, token, "/api/events/" + eventId + "/payments", listOf(GetPaymentSchema.class), cb);
    }

    public Call dormerixApiPaymentLinkApiCreatePaymentLinkAsync(String deviceCode, String token, CreatePaymentLinkRequestSchema body, ApiCallback<CreatePaymentLinkResponseSchema> cb) throws ApiException {
        // Posts to a collection with no id in the path, so everything the request carries is in
        // the body.
        return post(deviceCode, token, "/api/payment-links", body, CreatePaymentLinkResponseSchema.class, cb);
    }

    public Call dormerixApiChargeApiChargeEntryAsync(String deviceCode, String token, Long entryId, ChargeEntryRequestSchema body, ApiCallback<ChargeEntryResponseSchema> cb) throws ApiException {
        // Targets one entry, given by entryId in the path, and sends the charge request as the
        // JSON body.
        return post(deviceCode, token, "/api/entries/" + entryId + "/charge", body, ChargeEntryResponseSchema.class, cb);
    }

    // Memberships

    public Call dormerixApiMembershipApiGetEventMembershipsAsync(int eventId, String deviceCode, String token, ApiCallback<EventMembershipFiltersSchema> cb) throws ApiException {
        // Takes eventId first and as an int, unlike its neighbours, which take deviceCode and
        // token first and a long eventId.
        return get(deviceCode, token, "/api/events/" + eventId + "/membership-filters", EventMembershipFiltersSchema.class, cb);
    }

    public Call dormerixApiSccaApiCheckSccaMembershipStatusAsync(String deviceCode, String token, ValidateSCCAMembershipSchema body, ApiCallback<ValidateSCCAMembershipResponseSchema> cb) throws ApiException {
        // Posts a ValidateSCCAMembershipSchema built with its chained setters; the reply carries
        // only a status string.
        return post(deviceCode, token, "/api/scca/membership-check", body, ValidateSCCAMembershipResponseSchema.class, cb);
    }

    // Audio, phone timer, diagnostics

    public Call dormerixApiAudioSegmentApiUploadAudioSegmentAsync(String deviceCode, String token, int eventId, String createdAt, File file, ApiCallback<AudioSegmentSchema> cb) throws ApiException {
        // Builds a form with a created_at text field and a file part named after the file. A null
        // createdAt becomes an empty string, a null file throws NullPointerException at getName,
        // and the content type is always application/octet-stream.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("created_at", Objects.toString(createdAt, ""))
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("application/octet-stream")))
                .build();
        // Calls send directly because post would JSON-encode the body; no extra query pairs are
        // added.
        return send("POST", deviceCode, token, "/api/events/" + eventId + "/audio-segments", body, AudioSegmentSchema.class, cb);
    }

    public Call dormerixApiTimingEventApiGetMyUnconsumedTimingEventsAsync(String deviceCode, String token, long lastId, ApiCallback<List<GetTimingEventSchema>> cb) throws ApiException {
        // lastId is primitive, so after_id is always sent, with 0 giving after_id=0.
        return get(deviceCode, token, "/api/timing-events/unconsumed", listOf(GetTimingEventSchema.class), cb, "after_id", lastId);
    }

    public Call dormerixApiTimingEventApiUpdateTimingEventAsync(String deviceCode, String token, Long id, UpdateTimingEventSchema body, ApiCallback<GetTimingEventSchema> cb) throws ApiException {
        // The timing event's id goes in the path; UpdateTimingEventSchema has its own id field,
        // which is filled separately through setId.
        return put(deviceCode, token, "/api/timing-events/" + id, body, GetTimingEventSchema.class, cb);
    }

    public Call dormerixApiDiagnosticPayloadApiCreateDiagnosticPayloadAsync(String deviceCode, String token, CreateDiagnosticPayloadSchema body, ApiCallback<CreateDiagnosticPayloadResponseSchema> cb) throws ApiException {
        return post(deviceCode, token, "/api/diagnostics", body, CreateDiagnosticPayloadResponseSchema.class, cb);
    }

    public Call dormerixApiDiagnosticPayloadApiGetDiagnosticPayloadBySecretCodeAsync(String deviceCode, String token, String secretCode, ApiCallback<DiagnosticPayloadResponseSchema> cb) throws ApiException {
        // URLEncoder form-encodes, turning a space into +, which a path would keep as a literal
        // plus sign; the replace turns each + into %20. For "ab c/d", encoding gives ab+c%2Fd and
        // the replace gives ab%20c%2Fd. A + in the input was already encoded as %2B, so the
        // replace leaves it alone, and a null secretCode throws NullPointerException.
        return get(deviceCode, token, "/api/diagnostics/" + URLEncoder.encode(secretCode, StandardCharsets.UTF_8).replace("+", "%20"),
                DiagnosticPayloadResponseSchema.class, cb);
    }
}
