package com.dormerix.invoker;

import java.util.List;
import java.util.Map;

/**
 * Callback for asynchronous API calls. Called on an OkHttp worker thread, not the FX thread.
 *
 * @param <T> The return type
 */
public interface ApiCallback<T> {
    /**
     * Called when the request fails: no reply (statusCode 0, headers null), an HTTP error status,
     * or a reply body that could not be read as T.
     *
     * @param e The exception; its getCode() is the HTTP status code, or 0 if there was no reply
     * @param statusCode HTTP status code of the reply, or 0 if there was no reply
     * @param responseHeaders Headers of the reply, or null if there was no reply
     */
    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);

    /**
     * Called when the request succeeds.
     *
     * @param result The parsed reply body; null for a Void result or an empty body
     * @param statusCode HTTP status code of the reply
     * @param responseHeaders Headers of the reply
     */
    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);

    /**
     * Called when the API upload makes progress.
     *
     * @param bytesWritten bytes written
     * @param contentLength content length of the request body
     * @param done write end
     */
    void onUploadProgress(long bytesWritten, long contentLength, boolean done);

    /**
     * Called when the API download makes progress.
     *
     * @param bytesRead bytes read
     * @param contentLength content length of the response
     * @param done read end
     */
    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
