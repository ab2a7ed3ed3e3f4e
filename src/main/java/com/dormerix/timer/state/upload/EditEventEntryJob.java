/*
 * Pushes a locally edited event entry to the server as an update, using the entry's server id and
 * the body from toUpdate(). An entry with no server id is skipped as unsaved. Otherwise the
 * callback resolves the job: true with the local entry on success, false with null on failure.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {
    /**
     * Entry whose edits are sent; toReadable(state) labels each message.
     */
    UIEventEntry eventEntry;

    public EditEventEntryJob(AppStateUploadRequest request, UIEventEntry eventEntry) {
        super("event entry", request);
        this.eventEntry = eventEntry;
    }

    @Override
    public EditEventEntryJob execute() {
        try {
            // With no server id there is no record to update.
            if (eventEntry.getId().id == null) {
                sendMessage("Skip updating entry (not saved)  " +
                                eventEntry.toReadable(this.request.state)
                );
                // The skip resolves false but keeps the entry as payload.
                resolve(new RequestJobResult<>(false, eventEntry));
                return this;
            }

            // toUpdate() runs before the call is made, so an exception from it reaches the catch
            // and rejects the job.
            API.instance.dormerixApiEntryApiUpdateEventEntryAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventEntry.getId().id, eventEntry.toUpdate(), new ApiCallback<>() {
                @Override
                public void onFailure(
                        ApiException e,
                        int statusCode,
                        Map<String, List<String>> responseHeaders
                ) {
                    e.printStackTrace();

                    sendMessage(
                            "Warning: Failed to edit entry " + eventEntry.toReadable(request.state) + "!"
                    );

                    resolve(new RequestJobResult<>(false, null));
                }

                @Override
                public void onSuccess(
                        GetEventEntrySchema schema,
                        int statusCode,
                        Map<String, List<String>> responseHeaders
                ) {
                    sendMessage("Updated entry " + eventEntry.toReadable(request.state));

                    // The returned GetEventEntrySchema is not used; the payload is the local entry
                    // as it was sent.
                    resolve(new RequestJobResult<>(true, eventEntry));
                }

                @Override
                public void onUploadProgress(
                        long bytesWritten,
                        long contentLength,
                        boolean done
                ) {
                    // Upload percentage, e.g. 64 of 256 bytes gives 25.0.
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
            });
        } catch (Throwable e) {
            e.printStackTrace();
            // Rejects when starting the call throws.
            reject();
        }
        return this;
    }
}
