/*
 * Fetches one competitor record by ID through the asynchronous API and turns the callback into a
 * RequestJob outcome. execute starts the request with the device code and token held in
 * GlobalState, and one of the callback methods later finishes the job. Success resolves with the
 * schema. Any HTTP failure resolves with an unsuccessful, empty result, so callers still see
 * completion. Reject happens only when starting the call throws.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;
import com.dormerix.timer.state.SyncRequestContext;

import java.util.List;
import java.util.Map;

public class GetCompetitorJob extends RequestJob<SyncRequestContext, GetCompetitorSchema> {
    /**
     * Only its id field is sent as the competitor key; the same value appears in the status
     * messages.
     */
    private final ID id;

    public GetCompetitorJob(
            SyncRequestContext syncRequestContext,
            ID id
    ) {
        super("competitor", syncRequestContext);
        this.id = id;
    }

    @Override
    public GetCompetitorJob execute() {
        try {
            // The call returns at once. The job finishes only when a callback below resolves it,
            // and execute returns this whatever the outcome.
            API.instance.dormerixApiCompetitorApiGetCompetitorAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    id.id,
                    true,
                    true,
                    new ApiCallback<GetCompetitorSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404 and every other failure both resolve with success false and a
                            // null result; only the message differs, so consumers must check for
                            // null rather than wait for a reject.
                            if (statusCode == 404) {
                                sendMessage("Could not find competitor <internal id " + id.id + ">, continuing.");
                                resolve(new RequestJobResult<>(false, null));
                            } else {
                                sendMessage("Warning: Failed to get competitor <internal id " + id.id + ">!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(GetCompetitorSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Got competitor " + result.getName());
                            resolve(new RequestJobResult<>(true, result));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Percentage of the response body read so far, e.g. 512 of 2048 bytes
                            // gives 25.
                            setProgress((float) bytesRead / (float) contentLength * 100.0f);
                        }
                    }
            );
        } catch (Throwable e) {
            // Reached only when starting the request throws; no callback will run, so reject is
            // the only completion this job gets.
            e.printStackTrace();
            reject();
        }

        return this;
    }
}
