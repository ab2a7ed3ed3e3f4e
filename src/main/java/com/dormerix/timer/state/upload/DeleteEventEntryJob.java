/*
 * Deletes one event entry on the server as a job of an upload request, reporting the outcome
 * through sendMessage and a RequestJobResult. An entry with no server id is skipped without any
 * call. Otherwise the delete call is sent with the device code and token from GlobalState, and the
 * anonymous callback's onSuccess or onFailure resolves the job, so the outcome is set there rather
 * than in execute. A 404 response counts as success because the entry is already gone.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {
    /**
     * Entry to delete; getId().id picks the server record and toReadable(state) labels all four
     * messages.
     */
    UIEventEntry eventEntry;

    public DeleteEventEntryJob(AppStateUploadRequest request, UIEventEntry eventEntry) {
        super("event entry", request);
        this.eventEntry = eventEntry;
    }

    @Override
    public DeleteEventEntryJob execute() {
        // Code for deleting a event entry
        try {
            // A null id means the entry was never stored on the server, so there is nothing to
            // delete; anything thrown in this block falls to the catch below and rejects the job.
            if (eventEntry.getId().id == null) {
                sendMessage("Skipped deleting entry " +
                                eventEntry.toReadable(this.request.state) + " (does not exist on server)."
                );
                // The skip resolves false but still carries the entry, while the general failure
                // path carries null.
                resolve(new RequestJobResult<>(false, eventEntry));
                return this;
            }

            API.instance.dormerixApiEntryApiDeleteEventEntryAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventEntry.getId().id, new ApiCallback<>() {
                        @Override
                        public void onFailure(
                                ApiException e,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            // A 404 is treated as already deleted and resolves true with the
                            // entry; every other failure status resolves false with null after a
                            // warning.
                            e.printStackTrace();

                            // Handle 404 not found error
                            if (statusCode == 404) {
                                sendMessage(
                                        "Entry already deleted " + eventEntry.toReadable(request.state)
                                );

                                resolve(new RequestJobResult<>(true, eventEntry));
                            } else {
                                sendMessage(
                                        "Warning: Failed to delete entry " +
                                                eventEntry.toReadable(request.state) +
                                                "!"
                                );

                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(
                                Void result,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            sendMessage(
                                    "Deleted entry " + eventEntry.toReadable(request.state)
                            );

                            resolve(new RequestJobResult<>(true, eventEntry));
                        }

                        @Override
                        public void onUploadProgress(
                                long bytesWritten,
                                long contentLength,
                                boolean done
                        ) {
                            // Percentage of the request body sent: 512 of 2048 bytes gives 0.25 *
                            // 100 = 25.0; with contentLength 0 the float division gives NaN
                            // instead of throwing.
                            setProgress(
                                    ((float) bytesWritten / (float) contentLength) * 100
                            );
                        }

                        @Override
                        public void onDownloadProgress(
                                long bytesRead,
                                long contentLength,
                                boolean done
                        ) {
                        }
                    }
            );
        } catch (Throwable e) {
            e.printStackTrace();
            // Reached when starting the call throws; the job is rejected, so no RequestJobResult
            // is produced.
            reject();
        }
        return this;
    }
}
