/*
 * Uploads one locally created registration for the state's event. On success it gives the server's
 * id and fields to the first matching registration in state and to every matching unsaved
 * registration event, then calls setDefaults on the state. execute returns at once; the callback
 * resolves with true and the server copy, or with false and null when the server reports a
 * failure. An exception thrown while starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddRegistrationJob extends RequestJob<AppStateUploadRequest, UIRegistration> {
    private final UIRegistration registration;

    public AddRegistrationJob(AppStateUploadRequest request, UIRegistration registration) {
        super("registration", request);
        this.registration = registration;
    }

    @Override
    public AddRegistrationJob execute() {
        try {
            // The event id from the shared state selects which event the registration is created
            // under.
            API.instance.dormerixApiRegistrationApiCreateRegistrationAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    registration.toCreate(),
                    new ApiCallback<RegistrationSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to save registration " + registration.toReadable() + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(RegistrationSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIRegistration newRegistration = new UIRegistration(result);
                            // Carries the local id into the server copy's id so the equals checks
                            // below can pair it with local objects.
                            newRegistration.getId().updateLocal(registration.getId());
                            // go through existing registrations, setting the ID
                            outer1:
                            for (UIRegistration r : request.state.registrations) {
                                if (updateRegistrationId(newRegistration, r))
                                    break outer1;
                            }
                            // go through unsaved events
                            for (AppEvent evt : new ArrayList<>(request.state.getUnsavedDataEvents())) {
                                switch (evt.type) {
                                    case DeleteRegistration:
                                    case EditRegistration:
                                    case AddRegistration:
                                        updateRegistrationId(newRegistration, evt.uiRegistration);
                                        break;
                                }
                            }
                            // Runs only on success, after the registrations and events above
                            // already hold the server id and fields.
                            request.state.setDefaults();
                            sendMessage("Uploaded registration " + newRegistration.toReadable());
                            resolve(new RequestJobResult<>(true, newRegistration));
                        }

                        // On a match r receives both the server id object and the server fields
                        // through updateFromServer; otherwise nothing changes and false is
                        // returned.
                        private boolean updateRegistrationId(UIRegistration newRegistration, UIRegistration r) {
                            if (newRegistration.getId().equals(r.getId())) {
                                r.setId(newRegistration.getId());
                                r.updateFromServer(newRegistration.getRegistration());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Percentage of bytes sent, for example 1024 of 4096 gives 25.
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
