/*
 * Fetches one vehicle by its internal id within a sync context and resolves the job with a
 * UIVehicle built from the response. A failure reported by the callback never rejects: both a 404
 * and any other status resolve with false and null data, differing only in the message. Anything
 * thrown while starting the call is caught as a Throwable and rejects the job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;
import com.dormerix.timer.state.SyncRequestContext;

import java.util.List;
import java.util.Map;

public class GetVehicleJob extends RequestJob<SyncRequestContext, UIVehicle> {
	/**
	 * Internal id of the vehicle to fetch, also quoted in every status message.
	 */
	private final long id;

	public GetVehicleJob(SyncRequestContext context, long id) {
		super("vehicle", context);
		this.id = id;
	}

	@Override
	public GetVehicleJob execute() {
		try {
			var idParam = id;

			API.instance.dormerixApiVehicleApiGetVehicleAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, idParam, new ApiCallback<GetVehicleSchema>() {
				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					e.printStackTrace();
					// A 404 is reported as not found, and any other status as a warning. Both
					// paths resolve with null, so consumers must handle a null vehicle.
					if (statusCode == 404) {
						sendMessage("Could not find vehicle " + "<" + "internal id " + id + ">" + ", continuing.");
						resolve(new RequestJobResult<>(false, null));
					} else {
						sendMessage("Warning: Failed to get vehicle " + "<" + "internal id " + id + ">" + "!");
						resolve(new RequestJobResult<>(false, null));
					}

				}

				@Override
				public void onSuccess(GetVehicleSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
					UIVehicle newVehicle = new UIVehicle(result);
					// The message embeds newVehicle through its string form.
					sendMessage("Got vehicle " + newVehicle);
					resolve(new RequestJobResult<>(true, newVehicle));
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
					// Percentage of bytes read, for example 256 of 1024 bytes gives 25.0.
					setProgress(((float) bytesRead / contentLength) * 100);
				}
			});
		} catch (Throwable e) {
			// Catches any Throwable, so even unchecked errors raised while starting the request
			// reject the job rather than escape execute.
			e.printStackTrace();
			this.reject();
		}

		return this;
	}
}
