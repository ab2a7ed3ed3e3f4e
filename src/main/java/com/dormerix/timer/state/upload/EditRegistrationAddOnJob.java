/*
 * Uploads a change to a registration add-on's paid flag as one job of a state upload request, then
 * folds the server's reply back into local state. execute either resolves at once for an unsaved
 * add-on, or starts an asynchronous update call and returns before it finishes, so the outcome
 * arrives later when the callback resolves the job. On success, the reply is applied to the
 * matching add-on inside request.state.registrations and to any pending EditRegistrationAddOn
 * events in the unsaved-data list, so both copies reflect the server. A throw while starting the
 * call rejects the job instead of resolving it.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.RegistrationAddOnSchema;
import com.dormerix.model.UpdateAddOnSchema;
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

public class EditRegistrationAddOnJob extends RequestJob<AppStateUploadRequest, UIRegistrationAddOn> {

    /**
     * The add-on whose paid value is sent; its id selects the server record, and its registration
     * id and id are used to find the local copies to refresh.
     */
    private final UIRegistrationAddOn addOn;

    public EditRegistrationAddOnJob(AppStateUploadRequest request, UIRegistrationAddOn addOn) {
        super("registration-addon-edit", request);
        this.addOn = addOn;
    }

    @Override
    public EditRegistrationAddOnJob execute() {
        // An unsaved add-on has no server record to update, so the job counts as a successful
        // no-op and hands back the add-on unchanged, letting the rest of the upload continue.
        if( !addOn.isSaved() ){
            sendMessage("Warning: Cannot edit unsaved add-on, skipping");
            resolve(new RequestJobResult<>(true, addOn));
            return this;
        }
        Long id = addOn.getId().id;
        try{
            // Only the paid flag goes into the update body; no other add-on field is sent by this
            // job.
            UpdateAddOnSchema addOnSchema = new UpdateAddOnSchema().paid(addOn.getPaid());
            // The call returns immediately, so the result is only known once one of the callback
            // methods below resolves the job.
            API.instance.dormerixApiRegistrationApiUpdateRegistrationAddOnAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    id,
                    addOnSchema,
                    new ApiCallback<>() {
                        @Override
                        public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to update add-on " + addOn.toReadable() + "!");
                            // A server failure resolves with success false and no value; rejection
                            // happens only when a throw occurs while starting the call.
                            resolve(new RequestJobResult<UIRegistrationAddOn>(false, null));
                        }

                        @Override
                        public void onSuccess(RegistrationAddOnSchema registrationAddOnSchema, int i, Map<String, List<String>> map) {
                            // update the matching add-on of its registration from the server response
                            for( UIRegistration registration : request.state.registrations ){
                                // The outer break stops at the first registration with the
                                // matching id, and the inner break stops at its first matching
                                // add-on; if nothing matches, local state is left as it is and the
                                // job still succeeds.
                                if( registration.getId().equals(addOn.getRegistrationId()) ){
                                    for( UIRegistrationAddOn existingAddOn : registration.getAddOns() ){
                                        if( existingAddOn.getId().equals(addOn.getId()) ){
                                            existingAddOn.updateFromServer(registrationAddOnSchema);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            // The loop walks a copy of the unsaved-event list rather than the live
                            // list. Queued edit events of this same add-on hold their own add-on
                            // objects, so each one is also refreshed from the reply, while other
                            // event types pass through the switch untouched.
                            for (AppEvent evt : new ArrayList<>(request.state.getUnsavedDataEvents())) {
                                switch (evt.type) {
                                    case EditRegistrationAddOn:
                                        if (evt.uiRegistrationAddOn != null && evt.uiRegistrationAddOn.getId().equals(addOn.getId())) {
                                            evt.uiRegistrationAddOn.updateFromServer(registrationAddOnSchema);
                                        }
                                        break;
                                }
                            }
                            sendMessage("Updated add-on " + addOn.toReadable());
                            resolve(new RequestJobResult<UIRegistrationAddOn>(true, addOn));
                        }
                        @Override
                        public void onUploadProgress(long curr, long total, boolean b) {
                            // Reports upload progress as a percentage; for example, 512 of 2048
                            // bytes gives 25.
                            setProgress( ((float) curr) / ((float) total) * 100f );
                        }

                        @Override
                        public void onDownloadProgress(long l, long l1, boolean b) {}
                    }
            );
        }catch(Throwable e){
            // Anything thrown while building or sending the request rejects the job instead of
            // resolving it with a result.
            e.printStackTrace();
            reject();
        }
        return this;
    }

}
