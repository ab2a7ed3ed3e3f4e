/*
 * Deletes one registration add-on on the server. An add-on that isSaved reports as unsaved
 * resolves as success with no call, since there is no server copy to remove. Otherwise the delete
 * call is sent with GlobalState's device code and token, and the callback resolves the job with
 * the outcome.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteRegistrationAddOnJob extends RequestJob<AppStateUploadRequest, UIRegistrationAddOn> {
    /**
     * Final, so the job always acts on the add-on given at construction; its toReadable() takes no
     * state argument.
     */
    private final UIRegistrationAddOn addOn;

    public DeleteRegistrationAddOnJob(AppStateUploadRequest request, UIRegistrationAddOn addOn) {
        super("registration-addon", request);
        this.addOn = addOn;
    }

    @Override
    public DeleteRegistrationAddOnJob execute() {
        // If the add-on is not saved, resolve immediately
        if (!this.addOn.isSaved()) {
            sendMessage("Add-on not saved - already deleted locally");
            // Resolves true, whereas the entry and penalty skip paths resolve false; this check
            // sits outside the try, so an exception here leaves execute instead of causing
            // reject().
            resolve(new RequestJobResult<>(true, this.addOn));
            return this;
        }

        try {
            // Only saved add-ons get here, and they are expected to hold a server id in
            // getId().id.
            API.instance.dormerixApiRegistrationApiDeleteRegistrationAddOnAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token, this.addOn.getId().id, new ApiCallback<Void>() {
                        @Override
                        public void onFailure(
                                ApiException e,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            e.printStackTrace();

                            sendMessage("Warning: Failed to delete add-on " + addOn.toReadable() + "!");

                            // Every failure status resolves false with a null payload.
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(
                                Void result,
                                int statusCode,
                                Map<String, List<String>> responseHeaders
                        ) {
                            sendMessage("Deleted add-on " + addOn.toReadable());

                            resolve(new RequestJobResult<>(true, addOn));
                        }

                        @Override
                        public void onUploadProgress(
                                long bytesWritten,
                                long contentLength,
                                boolean done
                        ) {
                            // Upload percentage, e.g. 1 of 4 bytes gives 25.0.
                            setProgress(((float) bytesWritten / (float) contentLength) * 100);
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
