/*
 * Sends a saved registration's local edits to the server as one job of a state upload request,
 * then applies the server's copy back onto it. execute treats an unsaved registration as a
 * successful no-op; otherwise it starts an asynchronous update and returns at once. The callback
 * later resolves the job, and a throw while starting the call rejects it. On success, the
 * registration is overwritten from the reply and the request's state then recomputes its defaults.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditRegistrationJob extends RequestJob<AppStateUploadRequest, UIRegistration> {

    /**
     * onSuccess updates this object in place rather than replacing it, so the value resolved on
     * success is this same instance.
     */
    private final UIRegistration registration;

    public EditRegistrationJob(AppStateUploadRequest request, UIRegistration registration) {
        super("registration", request);
        this.registration = registration;
    }

    @Override
    public EditRegistrationJob execute() {
        // Without a saved id there is no server record to edit, so the job resolves true and the
        // upload goes on.
        if( !registration.isSaved() ){
            sendMessage("Cannot edit unsaved registration - skipping");
            resolve(new RequestJobResult<>(true, registration));
            return this;
        }
        try{
            // The saved id selects the server record, and toUpdate supplies the request body from
            // the registration.
            API.instance.dormerixApiRegistrationApiUpdateRegistrationAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    registration.getId().id,
                    registration.toUpdate(),
                    new ApiCallback<>() {
                        @Override
                        public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to update registration " + registration.toReadable() + "!");
                            // A server failure resolves with success false and no value; only a
                            // throw while starting the call rejects.
                            resolve( new RequestJobResult<UIRegistration>(false, null) );
                        }

                        @Override
                        public void onSuccess(RegistrationSchema registrationSchema, int i, Map<String, List<String>> map) {
                            registration.updateFromServer(registrationSchema);
                            // setDefaults runs after updateFromServer, so it sees the server's
                            // values for this registration.
                            request.state.setDefaults();
                            sendMessage("Updated registration " + registration.toReadable() );
                            resolve( new RequestJobResult<>(true, registration) );
                        }

                        @Override
                        public void onUploadProgress(long curr, long total, boolean b) {
                            // Upload progress as a percentage; for example, 300 of 1200 bytes
                            // gives 25.
                            setProgress( ((float) curr) / ((float) total) * 100f );
                        }

                        @Override
                        public void onDownloadProgress(long l, long l1, boolean b) {}
                    }
            );
        }catch(Throwable e){
            // Anything thrown while building or sending the request rejects the job rather than
            // resolving it.
            e.printStackTrace();
            reject();
        }
        return this;
    }

}
