/*
 * Uploads one add-on under its parent registration, but only once that registration has a server
 * id; otherwise it resolves as done without calling the server. On success it refreshes the
 * matching add-on held by that registration in state, or attaches the server copy if none matches,
 * and refreshes add-on events still waiting to be saved. execute returns before the server
 * answers; the callback resolves with true and the server copy, or with false and null on a server
 * failure, and an exception thrown starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.RegistrationAddOnSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddRegistrationAddOnJob extends RequestJob<AppStateUploadRequest, UIRegistrationAddOn> {
    private final UIRegistrationAddOn addOn;

    public AddRegistrationAddOnJob(AppStateUploadRequest request, UIRegistrationAddOn addOn) {
        super("registration-addon", request);
        this.addOn = addOn;
    }

    @Override
    public AddRegistrationAddOnJob execute() {
        // Stays null both when no registration in state matches the add-on's registration id and
        // when the first match holds no server id in its id field.
        Long registrationId = null;
        for (UIRegistration r : request.state.registrations) {
            if (r.getId().equals(addOn.getRegistrationId())) {
                registrationId = r.getId().id;
                // Gives the add-on the registration's own id object, which onSuccess then compares
                // registrations against.
                addOn.setRegistrationId(r.getId());
                break;
            }
        }
        if (registrationId == null) {
            sendMessage("Warning: Registration not yet uploaded, skipping add-on upload");
            // Resolves as successful with the unchanged add-on, so to callers the skip looks like
            // a completed upload.
            resolve(new RequestJobResult<>(true, addOn));
            return this;
        }
        try {
            API.instance.dormerixApiRegistrationApiCreateRegistrationAddOnAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    registrationId,
                    addOn.toCreate(),
                    new ApiCallback<RegistrationAddOnSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to save add-on " + addOn.toReadable() + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(RegistrationAddOnSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIRegistrationAddOn newAddOn = new UIRegistrationAddOn(result, addOn.getRegistrationId());
                            // Copies the local add-on's id into the server copy's id before the
                            // copy is stored or reported.
                            newAddOn.getId().updateLocal(addOn.getId());
                            // Only the first registration whose id matches is touched; if none
                            // matches, the server copy is stored nowhere in state.
                            outer1:
                            for (UIRegistration r : request.state.registrations) {
                                if (r.getId().equals(addOn.getRegistrationId())) {
                                    boolean found = false;
                                    outer:
                                    for (UIRegistrationAddOn a : r.getAddOns()) {
                                        // Matching uses the original add-on's id, not the server
                                        // copy's; a match is updated in place from the server
                                        // response, and only when nothing matches is newAddOn
                                        // appended.
                                        if (a.getId().equals(addOn.getId())) {
                                            a.updateFromServer(result);
                                            found = true;
                                            break outer;
                                        }
                                    }
                                    if (!found) {
                                        r.addAddOn(newAddOn);
                                    }
                                    break outer1;
                                }
                            }
                            // Iterates a copy of the unsaved events; only add and delete add-on
                            // events carrying an add-on with the same id are refreshed, and every
                            // such event is handled, not just the first.
                            for (AppEvent evt : new ArrayList<>(request.state.getUnsavedDataEvents())) {
                                switch (evt.type) {
                                    case AddRegistrationAddOn:
                                    case DeleteRegistrationAddOn:
                                        if (evt.uiRegistrationAddOn != null && evt.uiRegistrationAddOn.getId().equals(addOn.getId()))
                                            evt.uiRegistrationAddOn.updateFromServer(result);
                                        break;
                                }
                            }
                            sendMessage("Uploaded add-on " + newAddOn.toReadable());
                            resolve(new RequestJobResult<>(true, newAddOn));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Same percentage as the other jobs, for example 300 of 600 bytes
                            // gives 50.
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
