/*
 * Fetches the segments of the event whose ID is in the request's state and converts each schema
 * into a UIEventSegment. execute starts the asynchronous call with the device code and token from
 * GlobalState. The callback resolves with the converted list on success. On failure it resolves
 * with success false and an empty list, never null, and tells the user the fetch will try to
 * continue. Reject happens only when starting the call throws an ApiException.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSegmentSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetEventSegmentsJob extends RequestJob<AppStateFetchRequest, List<UIEventSegment>> {
    public GetEventSegmentsJob(
            AppStateFetchRequest appStateFetchRequest
    ) {
        super("event segments", appStateFetchRequest);
    }

    @Override
    public GetEventSegmentsJob execute() {
        try {
            long eventId = request.state.eventId;
            API.instance.dormerixApiSegmentApiGetEventSegmentsAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    eventId,

                    new ApiCallback<List<EventSegmentSchema>>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Error! Could not get event segments!\nWill try to continue.");
                            // An empty list instead of null lets consumers loop over the result
                            // without a null check, even though success is false.
                            resolve(new RequestJobResult<List<UIEventSegment>>(false, new ArrayList<>(0)));
                        }

                        @Override
                        public void onSuccess(List<EventSegmentSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // One UIEventSegment per schema, in response order; an empty response
                            // gives an empty list and a count of 0.
                            List<UIEventSegment> segments = new ArrayList<>(result.size());
                            for (EventSegmentSchema schema : result) {
                                segments.add(new UIEventSegment(schema));
                            }

                            sendMessage(String.format("Done getting event segments (%s)...", segments.size()));
                            resolve(new RequestJobResult<List<UIEventSegment>>(
                                    true,
                                    segments
                            ));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Percentage of bytes read, e.g. 256 of 1024 gives 25.
                            setProgress(((float) bytesRead / (float) contentLength) * 100.0f);
                        }
                    }
            );
        } catch (ApiException e) {
            // Only ApiException is caught, so other exceptions thrown while starting the call
            // propagate out of execute.
            e.printStackTrace();
            reject();
        }

        return this;
    }
}
