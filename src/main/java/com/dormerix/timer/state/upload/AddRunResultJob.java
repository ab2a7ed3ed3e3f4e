/*
 * Uploads one run result, then on success spreads its server id to the run result in state, to
 * every penalty that points at it, and to matching unsaved run result and penalty events. execute
 * returns before the server answers. The callback resolves with true and the server copy, or with
 * false and null on a server failure, and an exception raised while starting the call rejects the
 * job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {
    UIRunResult runResult;

    public AddRunResultJob(AppStateUploadRequest request, UIRunResult runResult) {
        super("run result", request);
        this.runResult = runResult;
    }

    @Override
    public AddRunResultJob execute() {
        try {
            API.instance.dormerixApiRunResultApiCreateRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    runResult.toCreate(),
                    new ApiCallback<GetRunResultSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to save run result "
                                    + runResult.toReadable(request.state) + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetRunResultSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIRunResult newResult = new UIRunResult(result);
                            // Copies the local run result's id into the server copy's id so the
                            // equals checks below can match objects still holding the local id.
                            newResult.getId().updateLocal(runResult.getId());
                            // The success message is sent before any state object is changed.
                            sendMessage("Uploaded run result "
                                    + newResult.toReadable(request.state));
                            // Every penalty is checked with no early exit, so all penalties
                            // pointing at this run result get the server id.
                            for (UIPenalty p : request.state.penalties)
                                updatePenaltyRunResultId(newResult, p);
                            // Only the first run result with a matching id is updated.
                            for (UIRunResult rr : request.state.runResults)
                                if (updateRunResultId(newResult, rr))
                                    break;
                            // go through unsaved events
                            for (AppEvent evt : new ArrayList<>(request.state.getUnsavedDataEvents())) {
                                switch (evt.type) {
                                    case AddPenalty:
                                    case EditPenalty:
                                    case DeletePenalty:
                                        updatePenaltyRunResultId(newResult, evt.uiPenalty);
                                        break;
                                    case AddRunResult:
                                    case EditRunResult:
                                    case DeleteRunResult:
                                        updateRunResultId(newResult, evt.uiRunResult);
                                        break;
                                }
                            }
                            resolve(new RequestJobResult<>(true, newResult));
                        }

                        // Changes only the penalty's reference to its run result, never the
                        // penalty's own id.
                        private void updatePenaltyRunResultId(UIRunResult newResult, UIPenalty p) {
                            if (newResult.getId().equals(p.getRunResultId())) {
                                p.setRunResultId(newResult.getId());
                            }
                        }

                        // Returns true after giving rr the server id object when the ids match,
                        // which lets the caller stop its scan.
                        private boolean updateRunResultId(UIRunResult newResult, UIRunResult rr) {
                            if (newResult.getId().equals(rr.getId())) {
                                rr.setId(newResult.getId());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Percentage of bytes sent, for example 250 of 1000 gives 25.
                            setProgress(1.0f * bytesWritten / contentLength * 100);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            reject();
        }
        return this;
    }
}
