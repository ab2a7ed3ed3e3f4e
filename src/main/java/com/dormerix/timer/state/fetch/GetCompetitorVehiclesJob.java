/*
 * Fetches every vehicle of one competitor and converts each returned schema into a UIVehicle.
 * execute sends the numeric competitor ID with the device code and token from GlobalState. The
 * callback resolves with the converted list on success. On any HTTP failure it resolves with
 * success false and a null list rather than rejecting. Reject is used only when starting the call
 * throws, so a competitor that is missing on the server does not end the job as an error.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetCompetitorVehiclesJob extends RequestJob<AppStateFetchRequest, List<UIVehicle>> {
    /**
     * Raw numeric key, sent as is to the API and shown in the status messages.
     */
    private final long competitorId;

    public GetCompetitorVehiclesJob(
            AppStateFetchRequest appStateFetchRequest,
            long competitorId
    ) {
        super("vehicles for competitor", appStateFetchRequest);
        this.competitorId = competitorId;
    }

    @Override
    public GetCompetitorVehiclesJob execute() {
        try {
            API.instance.dormerixApiVehicleApiGetCompetitorVehiclesAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    competitorId,
                    new ApiCallback<List<GetVehicleSchema>>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // Both branches resolve unsuccessfully with a null list; the 404 text
                            // only tells the user the fetch carries on.
                            if (statusCode == 404) {
                                sendMessage("Could not find competitor <internal id " + competitorId + "> to get vehicles, continuing.");
                                resolve(new RequestJobResult<>(false, null));
                            } else {
                                sendMessage("Warning: Failed to get competitor's <internal id " + competitorId + "> vehicles!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(List<GetVehicleSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Sized to the response so the loop never has to grow it. One
                            // UIVehicle per schema, in response order; an empty response yields an
                            // empty list and the message "Got 0 vehicles...".
                            List<UIVehicle> vehicles = new ArrayList<>(result.size());
                            for (GetVehicleSchema schema : result) {
                                vehicles.add(new UIVehicle(schema));
                            }
                            sendMessage("Got " + vehicles.size() + " vehicles...");
                            resolve(new RequestJobResult<List<UIVehicle>>(true, vehicles));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Percentage of the body read, e.g. 300 of 1200 bytes gives 25.
                            setProgress((float) bytesRead / (float) contentLength * 100.0f);
                        }
                    }
            );
        } catch (Throwable e) {
            // Only a failure to start the request gets here, since no callback will follow.
            e.printStackTrace();
            reject();
        }

        return this;
    }

}
