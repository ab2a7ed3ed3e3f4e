/*
 * Uploads one vehicle for the state's event, then on success gives the server id to the first
 * matching vehicle in state, to every entry that references that vehicle, and to matching unsaved
 * vehicle and entry events. execute returns before the server answers. The callback resolves with
 * true and the server copy, or with false and null on a server failure, while an exception raised
 * starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddVehicleJob extends RequestJob<AppStateUploadRequest, UIVehicle> {
    UIVehicle vehicle;

    public AddVehicleJob(AppStateUploadRequest request, UIVehicle vehicle) {
        super("vehicle", request);
        this.vehicle = vehicle;
    }

    @Override
    public AddVehicleJob execute() {
        try {
            // Unlike the registration upload, the event id is passed after the request body here.
            API.instance.dormerixApiVehicleApiCreateVehicleAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    vehicle.toCreate(),
                    request.state.eventId,
                    new ApiCallback<GetVehicleSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // The vehicle goes into the message through its toString.
                            sendMessage("Warning: Failed to save vehicle " + vehicle + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetVehicleSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // get the local vehicle id back and replace in global state
                            UIVehicle newVehicle = new UIVehicle(result);
                            // Copies the local vehicle's id into the server copy's id; the
                            // matching below depends on it.
                            newVehicle.getId().updateLocal(vehicle.getId());
                            sendMessage("Uploaded vehicle " + newVehicle);
                            // go through vehicles
                            outer1:
                            for (UIVehicle v : request.state.getVehicles()) {
                                if (updateVehicleId(newVehicle, v))
                                    break outer1;
                            }
                            // go through entries
                            for (UIEventEntry e : request.state.entries)
                                updateEntryVehicleId(newVehicle, e);
                            // go through unsaved events
                            for (AppEvent evt : new ArrayList<>(request.state.getUnsavedDataEvents())) {
                                switch (evt.type) {
                                    case EditVehicle:
                                    case AddVehicle:
                                        updateVehicleId(newVehicle, evt.uiVehicle);
                                        break;
                                    case EditEntry:
                                    case AddEntry:
                                        updateEntryVehicleId(newVehicle, evt.uiEventEntry);
                                        break;
                                }
                            }
                            resolve(new RequestJobResult<>(true, newVehicle));
                        }

                        // When the ids match, v receives the server id object and true is
                        // returned.
                        private boolean updateVehicleId(UIVehicle newVehicle, UIVehicle v) {
                            if (newVehicle.getId().equals(v.getId())) {
                                v.setId(newVehicle.getId());
                                return true;
                            }
                            return false;
                        }

                        private void updateEntryVehicleId(UIVehicle newVehicle, UIEventEntry e) {
                            // The null check comes first because equals is called on the entry's
                            // own vehicle id, which can be null.
                            if (e.getVehicleId() != null && e.getVehicleId().equals(newVehicle.getId())) {
                                e.setVehicleId(newVehicle.getId());
                            }
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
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
