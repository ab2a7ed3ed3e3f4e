package com.dormerix.timer.state;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.ReleaseSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;

import java.util.List;
import java.util.Map;

/**
 * Tells whether the backend can be reached, by its lightest call (the release list). status holds
 * the last answer; it is null before the first check.
 */
public class ServerAvailableChecker {
    public enum ServerStatus {
        AVAILABLE,
        NOT_AVAILABLE,
    }

    /**
     * volatile because the API callbacks write it from a background thread while other threads
     * read it.
     */
    public static volatile ServerStatus status;

    /** The callback runs off the JavaFX thread once the call has come back. */
    public static void checkIsServerAvailable(Callback<ServerStatus> callback) {
        try {
            // Before VersionProvider.setup has run, the version passed here is null.
            API.instance.dormerixApiReleaseApiListReleasesAsync(VersionProvider.getVersion(), new ApiCallback<List<ReleaseSchema>>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Any failed call counts as not available; the error details are dropped.
                    report(ServerStatus.NOT_AVAILABLE, callback);
                }

                @Override
                public void onSuccess(List<ReleaseSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                    report(ServerStatus.AVAILABLE, callback);
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            // The call can throw before any request is sent. That also means not available, and
            // the callback then runs on the calling thread.
            report(ServerStatus.NOT_AVAILABLE, callback);
        }
    }

    private static void report(ServerStatus newStatus, Callback<ServerStatus> callback) {
        // status is set before the callback runs, so the callback sees the new value.
        status = newStatus;
        callback.call(newStatus);
    }
}
