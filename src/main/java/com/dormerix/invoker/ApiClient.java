package com.dormerix.invoker;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends requests to the backend with OkHttp and reads the replies with {@link JSON}.
 */
public class ApiClient {
    /**
     * Charset is part of the type: RequestBody.create(String, MediaType) encodes the text in the
     * charset the type names, so every JSON body goes out as UTF-8.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private final String basePath;
    private final OkHttpClient httpClient;

    /**
     * @param basePath scheme, host and port of the backend, e.g. "http://localhost:8080"; a
     *                 trailing slash is dropped
     */
    public ApiClient(String basePath) {
        this(basePath, new OkHttpClient());
    }

    public ApiClient(String basePath, OkHttpClient httpClient) {
        this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        this.httpClient = httpClient;
    }

    public String getBasePath() {
        return basePath;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Starts a URL for a path on the backend; add query parameters with addQueryParameter, which
     * encodes them, and skip the ones whose value is null.
     *
     * @param path the path, starting with "/", e.g. "/api/events/12/entries"
     * @throws ApiException if basePath + path is not a valid http(s) URL
     */
    public HttpUrl.Builder urlBuilder(String path) throws ApiException {
        // HttpUrl.parse returns null rather than throwing for text it cannot read or for a scheme
        // other than http/https.
        HttpUrl url = HttpUrl.parse(basePath + path);
        if (url == null) throw new ApiException("Invalid URL: " + basePath + path);
        return url.newBuilder();
    }

    /**
     * @param body the object to send; null gives an empty JSON body, as POST/PUT need one
     * @return the object as a JSON request body, written with {@link JSON#getGson()}
     */
    public RequestBody jsonBody(Object body) {
        String json = body == null ? "" : JSON.getGson().toJson(body);
        return RequestBody.create(json, JSON_MEDIA_TYPE);
    }

    /**
     * Sends the request on an OkHttp worker thread and reports the outcome to the callback, on that
     * thread:
     * <ul>
     * <li>2xx: the body parsed into returnType with {@link JSON}, to onSuccess; null when returnType
     * is Void/null or the body is empty.</li>
     * <li>any other status: onFailure with an ApiException whose getCode() is the status, whose
     * message is the status line and reply body, and with the status code and headers.</li>
     * <li>no reply (connection failed) or an unreadable body: onFailure with the ApiException
     * (code 0 and null headers when there was no reply).</li>
     * </ul>
     *
     * @param request    the request, built e.g. with {@code new Request.Builder().url(urlBuilder(path).build())}
     * @param returnType the type to parse a 2xx body into, e.g. GetPenaltySchema.class or
     *                   {@code new TypeToken<List<EventSchema>>(){}.getType()}; Void.class or null for none
     * @param callback   the callback; may be null
     * @return the started call
     */
    public <T> Call executeAsync(Request request, Type returnType, ApiCallback<T> callback) {
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // No reply came, so there is no status or headers to pass: 0 and null, as
                // ApiCallback documents.
                if (callback != null) callback.onFailure(new ApiException(e), 0, null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                // Taken before the try so onSuccess and onFailure can report them after the
                // response has been closed.
                int code = response.code();
                Map<String, List<String>> headers = response.headers().toMultimap();
                T result;
                // Closing the response here frees its connection even when reading throws. Both
                // callbacks run only after the close, so a slow callback does not hold the
                // connection.
                try (response) {
                    result = handleResponse(response, returnType);
                } catch (ApiException e) {
                    if (callback != null) callback.onFailure(e, code, headers);
                    return;
                }
                if (callback != null) callback.onSuccess(result, code, headers);
            }
        });
        return call;
    }

    /**
     * Reads a reply: the parsed body for a 2xx status (null for Void or an empty body), otherwise
     * an ApiException carrying the status code, headers and body.
     */
    @SuppressWarnings("unchecked")
    public <T> T handleResponse(Response response, Type returnType) throws ApiException {
        Map<String, List<String>> headers = response.headers().toMultimap();
        String body;
        try {
            ResponseBody responseBody = response.body();
            // string() reads the whole body into memory and can be read only once. It is read
            // before the status check so the error and success paths use the same text.
            body = responseBody == null ? null : responseBody.string();
        } catch (IOException e) {
            throw new ApiException(e.getMessage(), e, response.code(), headers, null);
        }
        if (!response.isSuccessful()) {
            String message = response.code() + " " + response.message()
                    + (body == null || body.isEmpty() ? "" : ": " + body);
            throw new ApiException(message, null, response.code(), headers, body);
        }
        // An empty 2xx body, e.g. a 204 reply, gives null rather than a parse error from Gson.
        if (returnType == null || returnType == Void.class || body == null || body.isEmpty()) {
            return null;
        }
        try {
            // The cast is unchecked: returnType alone decides what is built, so it must match T.
            // Gson reports bad JSON as a RuntimeException, which is turned here into the checked
            // ApiException.
            return (T) JSON.getGson().fromJson(body, returnType);
        } catch (RuntimeException e) {
            throw new ApiException("Could not read the reply: " + e.getMessage(), e, response.code(), headers, body);
        }
    }
}
