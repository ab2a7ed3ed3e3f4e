/*
 * Uploads one locally created penalty and, when the server answers, hands the server's id to the
 * matching penalty in the shared state and to matching unsaved penalty events. execute only starts
 * the asynchronous call and returns at once. The callback later resolves the job with true and the
 * server copy, or with false and null when the server reports a failure. An exception thrown while
 * starting the call rejects the job instead.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddPenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {
    UIPenalty penalty;

    public AddPenaltyJob(AppStateUploadRequest request, UIPenalty penalty) {
        super("penalty", request);
        this.penalty = penalty;
    }

    @Override
    public AddPenaltyJob execute() {
        // Anything thrown while building or sending the request, such as from toCreate, lands in
        // the catch and rejects the job; failures the server reports come through onFailure
        // instead.
        try {
            API.instance.dormerixApiPenaltyApiCreatePenaltyAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    penalty.toCreate(),
                    new ApiCallback<GetPenaltySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to save penalty " + penalty.toReadable(request.state) + "!");
                            // A server failure still resolves the job, marking it unsuccessful
                            // with no value, rather than rejecting it.
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetPenaltySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIPenalty newPenalty = new UIPenalty(result);
                            // Carries the local penalty's id into the server copy's id; the equals
                            // checks below rely on this to pair the server copy with state objects
                            // that still hold the local id.
                            newPenalty.getId().updateLocal(penalty.getId());
                            // go through existing penalties
                            outer1: for (UIPenalty existingPenalty : request.state.penalties) {
                                if (updatePenaltyId(newPenalty, existingPenalty))
                                    break outer1;
                            }
                            // go through unsaved events
                            for (AppEvent evt : new ArrayList<>(request.state.getUnsavedDataEvents())) {
                                switch (evt.type) {
                                    case AddPenalty:
                                    case DeletePenalty:
                                    case EditPenalty:
                                        updatePenaltyId(newPenalty, evt.uiPenalty);
                                        break;
                                }
                            }
                            sendMessage("Uploaded penalty " + newPenalty.toReadable(request.state));
                            resolve(new RequestJobResult<>(true, newPenalty));
                        }

                        // When the ids match, p receives the server id object and true is
                        // returned; p's other fields stay as they were.
                        private boolean updatePenaltyId(UIPenalty newPenalty, UIPenalty p) {
                            if (newPenalty.getId().equals(p.getId())) {
                                p.setId(newPenalty.getId());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Reports upload progress as a percentage: 512 of 2048 bytes gives
                            // 1.0f * 512 / 2048 * 100 = 25. The leading 1.0f forces float
                            // division, since long division would give 0 here.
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
