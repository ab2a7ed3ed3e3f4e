/*
 * Deletes a registration on the server, and once the server confirms, resets the upload request's
 * state to defaults. A registration that isSaved reports as unsaved resolves as success without a
 * call. Otherwise the delete call uses GlobalState's device code and token, and the callback
 * settles the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteRegistrationJob extends RequestJob<AppStateUploadRequest, UIRegistration> {
    private final UIRegistration registration;

    public DeleteRegistrationJob(AppStateUploadRequest request, UIRegistration registration) {
        super("registration", request);
        this.registration = registration;
    }

    @Override
    public DeleteRegistrationJob execute() {
        // If the registration is not saved, resolve immediately
        if (!this.registration.isSaved()) {
            sendMessage("Registration not saved - already deleted locally");
            // Resolves true even though nothing was sent; this check is outside the try, so an
            // exception here is not turned into reject().
            resolve(new RequestJobResult<>(true, this.registration));
            return this;
        }

        try {
            API.instance.dormerixApiRegistrationApiDeleteRegistrationAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token, this.registration.getId().id,
                    new ApiCallback<>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();

                            sendMessage("Warning: Failed to delete registration " + registration.toReadable() + "!");

                            // A failed delete leaves request.state untouched and resolves false
                            // with null.
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // clear after delete
                            request.state.setDefaults();

                            // The reset runs before resolve, so anything reacting to the result
                            // sees the default state; toReadable() takes no state argument, so the
                            // message can still be built after the reset.
                            sendMessage("Deleted registration " + registration.toReadable());

                            resolve(new RequestJobResult<>(true, registration));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload percentage, e.g. 256 of 1024 bytes gives 25.0.
                            setProgress(((float) bytesWritten / (float) contentLength) * 100);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    }
            );
        } catch (Throwable e) {
            e.printStackTrace();
            // An exception while starting the call rejects the job rather than resolving it.
            reject();
        }
        return this;
    }
}
