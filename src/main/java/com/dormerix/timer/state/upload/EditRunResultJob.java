/*
 * Uploads a saved run result's local edits to the server as one job of a state upload request.
 * execute returns at once, either after resolving a skip or after starting an asynchronous update;
 * the callback resolves the job later, and a throw while starting the call rejects it. Unlike the
 * add-on and registration jobs, the reply is not applied back to the local run result, and the
 * unsaved case resolves with success false.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {

    /**
     * The run result whose id selects the server record and whose toUpdate output forms the body;
     * it is handed back unchanged on success.
     */
    UIRunResult runResult;

    public EditRunResultJob(AppStateUploadRequest request, UIRunResult runResult) {
        super("run result", request);
        this.runResult = runResult;
    }

    /**
     * Edits a run result.
     */
    @Override
    public EditRunResultJob execute() {
        // A null id means the result was never saved, so there is nothing to update; the job
        // resolves with success false but still carries the run result.
        if( runResult.getId().id == null ){
            sendMessage("Skip updating result (not saved)  " + runResult.toReadable(request.state) );
            resolve( new RequestJobResult<>(false, runResult) );
            return this;
        }
        try {
            API.instance.dormerixApiRunResultApiUpdateRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    runResult.getId().id,
                    runResult.toUpdate(),
                    new ApiCallback<GetRunResultSchema>() {
                        @Override
                        public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to edit run result " + runResult.toReadable(request.state) + "!");
                            // A server failure resolves with success false and no value; rejection
                            // is reserved for throws while starting the call.
                            resolve( new RequestJobResult<UIRunResult>(false, null) );
                        }

                        @Override
                        public void onSuccess(GetRunResultSchema getRunResultSchema, int i, Map<String, List<String>> map) {
                            sendMessage("Updated run result " + runResult.toReadable(request.state) );
                            resolve(new RequestJobResult<>(true, runResult));
                        }

                        @Override
                        public void onUploadProgress(long curr, long total, boolean b) {
                            // Upload progress as a percentage; for example, 50 of 200 bytes gives
                            // 25.
                            setProgress( ((float) curr) / ((float) total) * 100f );
                        }

                        @Override
                        public void onDownloadProgress(long l, long l1, boolean b) {}
                    }
            );
        }catch (Throwable e){
            // Anything thrown while building or sending the request rejects the job.
            e.printStackTrace();
            reject();
        }
        return this;
    }

}
