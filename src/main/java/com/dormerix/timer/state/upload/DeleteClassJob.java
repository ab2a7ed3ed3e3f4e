/*
 * Asks the server to delete one class of the state's event and reports the outcome as a message.
 * Nothing in local state is changed here. The job resolves with true on success or false on a
 * server failure, with a null value either way, and an exception raised while starting the call
 * rejects it.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CompClassSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteClassJob extends RequestJob<AppStateUploadRequest, CompClassSchema> {
    private final UICompClass uiCompClass;

    public DeleteClassJob(AppStateUploadRequest request, UICompClass uiCompClass) {
        super("class", request);
        this.uiCompClass = uiCompClass;
    }

    @Override
    public DeleteClassJob execute() {
        try {
            // The class is addressed by the event id from the shared state and the server id held
            // in the class's id field.
            API.instance.dormerixApiCompClassApiDeleteCompClassAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    uiCompClass.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // The HTTP status is appended to the warning, so a 404 reply ends with
                            // the class's short name followed by (404).
                            sendMessage(String.format("Warning: Failed to delete class %s (%s)!",
                                uiCompClass.getNameShort(), statusCode));
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Deleted class " + uiCompClass.getNameShort());
                            // Resolves with null because the delete returns no class data.
                            resolve(new RequestJobResult<>(true, null));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Percentage of bytes sent, for example 64 of 128 gives 50.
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
