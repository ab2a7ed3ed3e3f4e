/*
 * Deletes one penalty on the server. A penalty without a server id is skipped at once. Otherwise a
 * delete call goes out with GlobalState's device code and token, and the callback resolves the
 * job. Unlike event-entry deletion, every failure status, 404 included, resolves as failed.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeletePenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {
    /**
     * Penalty to delete; its server id selects the target and toReadable(state) labels each
     * message.
     */
    UIPenalty penalty;

    public DeletePenaltyJob(AppStateUploadRequest request, UIPenalty penalty) {
        super("penalty", request);
        this.penalty = penalty;
    }

    @Override
    public DeletePenaltyJob execute() {
        try {
            // A null id means the penalty was never saved to the server, so no call is made.
            if (penalty.getId().id == null) {
                sendMessage("Skipped deleting penalty " +
                                penalty.toReadable(this.request.state) + " (does not exist on server)."
                );
                // Resolves false but keeps the penalty as payload, unlike the failure path below.
                resolve(new RequestJobResult<>(false, penalty));
                return this;
            }

            API.instance.dormerixApiPenaltyApiDeletePenaltyAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, penalty.getId().id, new ApiCallback<>() {
                        @Override
                        public void onFailure(
                                ApiException e,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            e.printStackTrace();

                            // Any failure status ends here: a warning, then false with a null
                            // payload.
                            sendMessage("Warning: Failed to delete penalty " + penalty.toReadable(request.state) + "!");

                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(
                                Void result,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            sendMessage("Deleted penalty " + penalty.toReadable(request.state));

                            // The payload is the same local penalty object that was deleted.
                            resolve(new RequestJobResult<>(true, penalty));
                        }

                        @Override
                        public void onUploadProgress(
                                long bytesWritten,
                                long contentLength,
                                boolean done
                        ) {
                            // Upload percentage, e.g. 300 of 1200 bytes gives 0.25 * 100 = 25.0.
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
            // An exception while starting the call rejects the job instead of resolving it.
            reject();
        }
        return this;
    }
}
