/*
 * Fetches the vehicles the current user manages and wraps each in a UIVehicle before resolving the
 * job with them. Credentials come from GlobalState. A failure reported by the callback resolves
 * with an empty list flagged false so later steps continue. An ApiException thrown while starting
 * the call rejects the job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetMyManagedVehiclesJob extends RequestJob<AppStateFetchRequest, List<UIVehicle>> {

	public GetMyManagedVehiclesJob(AppStateFetchRequest context) {
		super("my managed vehicles", context);
	}

	@Override
	public GetMyManagedVehiclesJob execute() {
		try {
			API.instance.dormerixApiVehicleApiGetMyManagedVehiclesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, new ApiCallback<List<GetVehicleSchema>>() {

				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					e.printStackTrace();
					sendMessage("Error! Could not get managed vehicles!\nWill try to continue.");
					// An empty list, not null, is handed on, so consumers can iterate without a
					// null check.
					resolve(new RequestJobResult<>(false, new ArrayList<>(0)));
				}

				@Override
				public void onSuccess(List<GetVehicleSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
					// Presizes to the response size. Each schema becomes exactly one UIVehicle, in
					// response order.
					List<UIVehicle> newVehicles = new ArrayList<>(result.size());
					for (GetVehicleSchema vehicle : result) {
						newVehicles.add(new UIVehicle(vehicle));
					}
					// The reported count is taken after conversion, so it matches the number of
					// wrapped vehicles.
					sendMessage(String.format("Done getting my managed vehicles (%s)...", newVehicles.size()));
					resolve(new RequestJobResult<>(true, newVehicles));
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
					// Turns bytes read into a percentage, for example 750 of 1000 bytes gives
					// 75.0.
					setProgress(((float) bytesRead / contentLength) * 100);
				}
			});
		} catch (ApiException e) {
			e.printStackTrace();
			// Only an ApiException from starting the request is caught here.
			this.reject();
		}

		return this;
	}
}
