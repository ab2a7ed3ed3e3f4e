/*
 * Fetches the penalties recorded for the current event and converts each into a UIPenalty for the
 * job's result. The event id comes from the request state, and the credentials come from
 * GlobalState. A failure reported by the callback is treated as recoverable and resolves with an
 * empty list flagged false. An ApiException thrown while starting the request rejects the job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetPenaltiesJob extends RequestJob<AppStateFetchRequest, List<UIPenalty>> {

	public GetPenaltiesJob(AppStateFetchRequest context) {
		super("penalties", context);
	}

	@Override
	public GetPenaltiesJob execute() {
		try {
			// Read at execute time, so it reflects whatever event request.state holds at that
			// moment.
			var eventId = request.state.eventId;

			API.instance.dormerixApiPenaltyApiGetEventPenaltiesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventId, new ApiCallback<List<GetPenaltySchema>>() {

				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					e.printStackTrace();
					sendMessage("Error! Could not get penalties!\nWill try to continue.");
					// An empty list flagged false lets the run continue without penalties instead
					// of rejecting.
					resolve(new RequestJobResult<>(false, new ArrayList<>(0)));
				}

				@Override
				public void onSuccess(List<GetPenaltySchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
					// Converts in response order, one UIPenalty per schema, into a list presized
					// to the response.
					List<UIPenalty> newPenalties = new ArrayList<>(result.size());
					for (GetPenaltySchema penalty : result) {
						newPenalties.add(new UIPenalty(penalty));
					}
					sendMessage(String.format("Done getting penalties (%s)...", newPenalties.size()));
					resolve(new RequestJobResult<>(true, newPenalties));
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
					// The float cast makes the division fractional: 100 of 400 bytes yields 25.0.
					setProgress(((float) bytesRead / contentLength) * 100);
				}
			});
		} catch (ApiException e) {
			e.printStackTrace();
			// The request never started, so the job is rejected directly.
			this.reject();
		}

		return this;
	}
}
