/*
 * Sends a local class's changes to the server as an update and resolves the job with the class
 * schema the server returns. The call is keyed by the event id in request.state and the class's
 * server id, and its body is built by toUpdate(). Failure messages use the local short name and
 * the status code, while success messages use the returned schema.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * The result type is the server schema, not UICompClass, so callers receive the server's copy of
 * the class.
 */
public class EditClassJob extends RequestJob<AppStateUploadRequest, GetCompClassSchema> {
    /**
     * Source of the server id, the update body and the name in failure messages.
     */
    private final UICompClass uiCompClass;

    public EditClassJob(AppStateUploadRequest request, UICompClass uiCompClass) {
        super("class", request);
        this.uiCompClass = uiCompClass;
    }

    @Override
    public EditClassJob execute() {
        try {
            // There is no skip path here, so the call is always attempted; anything thrown while
            // building its arguments, such as by toUpdate(), is caught below and rejects the job.
            API.instance.dormerixApiCompClassApiUpdateCompClassAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    this.request.state.eventId,
                    this.uiCompClass.getId().id,
                    this.uiCompClass.toUpdate(),
                    new ApiCallback<>() {
                        @Override
                        public void onFailure(
                                ApiException e,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            e.printStackTrace();

                            // A class named A1 failing with status 500 gives "Warning: Failed to
                            // update class A1 (500)!".
                            sendMessage(
                                    String.format(
                                            "Warning: Failed to update class %s (%s)!",
                                            uiCompClass.getNameShort(),
                                            statusCode
                                    )
                            );

                            // Failure resolves false with a null payload.
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(
                                GetCompClassSchema schema,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            // The name comes from the returned schema rather than from the local
                            // class.
                            sendMessage(
                                    "Updated class " + schema.getNameShort()
                            );

                            // The returned schema becomes the payload instead of the local object.
                            resolve(new RequestJobResult<>(true, schema));
                        }

                        @Override
                        public void onUploadProgress(
                                long bytesWritten,
                                long contentLength,
                                boolean done
                        ) {
                            // Upload percentage, e.g. 100 of 400 bytes gives 25.0.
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
