/*
 * Fetches one event by the numeric ID given to the constructor and wraps the schema in a UIEvent.
 * The asynchronous call carries the device code and token from GlobalState. Success resolves with
 * the event and reports it by its string form. Any HTTP failure resolves with success false and a
 * null event, so a missing event does not reject. Reject happens only when starting the call
 * throws.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class GetEventJob extends RequestJob<AppStateFetchRequest, UIEvent> {
    /**
     * Taken from the constructor, not from the request's state, so this job can load any event ID.
     */
    private final long id;

    public GetEventJob(
            AppStateFetchRequest appStateFetchRequest,
            long id
    ) {
        super("event", appStateFetchRequest);
        this.id = id;
    }

    @Override
    public GetEventJob execute() {
        try {
            API.instance.dormerixApiEventApiGetEventAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    id,
                    new ApiCallback<EventSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // Both branches resolve with success false and null; they differ only
                            // in the message shown.
                            if (statusCode == 404) {
                                sendMessage("Could not find event <internal id " + id + ">, continuing.");
                                resolve(new RequestJobResult<UIEvent>(false, null));
                            } else {
                                sendMessage("Warning: Failed to get event <internal id " + id + ">!");
                                resolve(new RequestJobResult<UIEvent>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(EventSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIEvent event = new UIEvent(result);
                            // The message text comes from UIEvent's string conversion.
                            sendMessage("Got event " + event);
                            resolve(new RequestJobResult<UIEvent>(true, event));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Percentage of bytes read, e.g. 100 of 400 gives 25.
                            setProgress(((float) bytesRead / (float) contentLength) * 100.0f);
                        }
                    });
        } catch (Throwable e) {
            // Catches any Throwable from starting the request, the only path that rejects this
            // job.
            e.printStackTrace();
            reject();
        }

        return this;
    }
}
