/*
 * Pushes a locally edited penalty to the server as an update, using the penalty's server id and
 * the body from toUpdate(). A penalty with no server id is skipped as unsaved. Otherwise the
 * callback resolves the job: true with the local penalty on success, false with null on failure.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditPenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {
    /**
     * Penalty whose edits are sent; toReadable(state) labels each message.
     */
    UIPenalty penalty;

    public EditPenaltyJob(AppStateUploadRequest request, UIPenalty penalty) {
        super("penalty", request);
        this.penalty = penalty;
    }

    @Override
    public EditPenaltyJob execute() {
        try {
            // With no server id there is no record to update.
            if (penalty.getId().id == null) {
                sendMessage("Skip updating penalty (not saved)  " +
                                penalty.toReadable(this.request.state)
                );
                // The skip resolves false while keeping the penalty as payload.
                resolve(new RequestJobResult<>(false, penalty));
                return this;
            }

            // toUpdate() runs before the call is made, so an exception from it is caught below and
            // rejects the job.
            API.instance.dormerixApiPenaltyApiUpdatePenaltyAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, penalty.getId().id, penalty.toUpdate(), new ApiCallback<>() {
                @Override
                public void onFailure(
                        ApiException e,
                        int statusCode,
                        Map<String, List<String>> responseHeaders
                ) {
                    e.printStackTrace();

                    sendMessage(
                            "Warning: Failed to edit penalty " + penalty.toReadable(request.state) + "!"
                    );

                    resolve(new RequestJobResult<>(false, null));
                }

                @Override
                public void onSuccess(
                        GetPenaltySchema schema,
                        int statusCode,
                        Map<String, List<String>> responseHeaders
                ) {
                    sendMessage("Updated penalty " + penalty.toReadable(request.state));

                    // The returned GetPenaltySchema is ignored; the payload is the local penalty
                    // as it was sent.
                    resolve(new RequestJobResult<>(true, penalty));
                }

                @Override
                public void onUploadProgress(
                        long bytesWritten,
                        long contentLength,
                        boolean done
                ) {
                    // Upload percentage, e.g. 50 of 200 bytes gives 25.0.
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
