/*
 * Deletes one run result on the server. A run result without a server id is skipped with no call.
 * Otherwise the delete call is sent with GlobalState's device code and token, and the callback
 * resolves the job. Any failure status, 404 included, counts as failed, as in penalty deletion.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {
    /**
     * Run result to delete; its server id selects the target and toReadable(state) labels each
     * message.
     */
    UIRunResult runResult;

    public DeleteRunResultJob(AppStateUploadRequest request, UIRunResult runResult) {
        super("run result", request);
        this.runResult = runResult;
    }

    @Override
    public DeleteRunResultJob execute() {
        try {
            // A null id means the run result never reached the server, so there is nothing to
            // delete.
            if (runResult.getId().id == null) {
                sendMessage("Skipped deleting run result " +
                                runResult.toReadable(this.request.state) + " (does not exist on server)."
                );
                // Resolves false yet keeps the run result as payload, while the failure path below
                // carries null.
                resolve(new RequestJobResult<>(false, runResult));
                return this;
            }

            API.instance.dormerixApiRunResultApiDeleteRunResultAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, runResult.getId().id, new ApiCallback<>() {
                        @Override
                        public void onFailure(
                                ApiException e,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            e.printStackTrace();

                            // Any failure status gives a warning, then false with a null payload.
                            sendMessage("Warning: Failed to delete run result " + runResult.toReadable(request.state) + "!");

                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(
                                Void result,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            sendMessage("Deleted run result " + runResult.toReadable(request.state));

                            // On success the payload is the local run result that was deleted.
                            resolve(new RequestJobResult<>(true, runResult));
                        }

                        @Override
                        public void onUploadProgress(
                                long bytesWritten,
                                long contentLength,
                                boolean done
                        ) {
                            // Upload percentage, e.g. 750 of 3000 bytes gives 0.25 * 100 = 25.0.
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
            // An exception while starting the call rejects the job.
            reject();
        }
        return this;
    }
}
