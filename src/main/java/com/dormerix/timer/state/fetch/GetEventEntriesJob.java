/*
 * Fetches all entries of the event whose ID is in the request's state and converts each schema
 * into a UIEventEntry. execute starts the asynchronous call with the device code and token from
 * GlobalState. On success the callback resolves with the converted list. Any failure rejects, with
 * a message that singles out a 404 as a possibly deleted event, so a missing entry list ends the
 * job as an error.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetEventEntriesJob extends RequestJob<AppStateFetchRequest, List<UIEventEntry>> {
    public GetEventEntriesJob(
            AppStateFetchRequest appStateFetchRequest
    ) {
        super("event entries", appStateFetchRequest);
    }

    @Override
    public GetEventEntriesJob execute() {
        try {
            long eventId = request.state.eventId;
            API.instance.dormerixApiEntryApiGetEventEntriesAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    eventId,

                    new ApiCallback<List<GetEventEntrySchema>>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // The two branches only choose the message; both fall through to the
                            // same reject.
                            if (statusCode == 404) {
                                sendMessage("Could not find entries for event <internal id" + eventId + ">, cannot continue. Was the event deleted?");
                            } else {
                                sendMessage("Could not get entries for event <internal id" + eventId + ">, cannot continue.");
                            }
                            reject();
                        }

                        @Override
                        public void onSuccess(List<GetEventEntrySchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // One UIEventEntry per schema, in response order; an empty response
                            // resolves with an empty list and a count of 0.
                            List<UIEventEntry> entries = new ArrayList<>(result.size());
                            for (GetEventEntrySchema schema : result) {
                                entries.add(new UIEventEntry(schema));
                            }

                            sendMessage(String.format("Done getting entries (%s)...", entries.size()));
                            resolve(new RequestJobResult<List<UIEventEntry>>(
                                    true,
                                    entries
                            ));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Percentage of bytes read, e.g. 400 of 1600 gives 25.
                            setProgress(((float) bytesRead / (float) contentLength) * 100.0f);
                        }
                    }
            );
        } catch (ApiException e) {
            // Only ApiException is caught, so other exceptions thrown while starting the call
            // leave execute without rejecting.
            e.printStackTrace();
            reject();
        }

        return this;
    }
}
