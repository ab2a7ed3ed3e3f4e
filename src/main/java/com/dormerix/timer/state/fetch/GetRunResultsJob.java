/*
 * Fetches the run results of the current event and wraps each in a UIRunResult, resolving the job
 * with that list. The event id is taken from the request state, and the credentials from
 * GlobalState. A failure reported by the callback is logged and resolves with an empty list
 * flagged false so the fetch can proceed. An ApiException thrown while starting the call rejects
 * the job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetRunResultsJob extends RequestJob<AppStateFetchRequest, List<UIRunResult>> {

	public GetRunResultsJob(AppStateFetchRequest context) {
		super("run results", context);
	}

	@Override
	public GetRunResultsJob execute() {
		try {
			// The event id is read from request.state inline, when execute is called.
			API.instance.dormerixApiRunResultApiGetEventRunResultsAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, request.state.eventId, new ApiCallback<List<GetRunResultSchema>>() {

				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					e.printStackTrace();
					sendMessage("Error! Could not get event times!\nWill try to continue.");
					// Resolving instead of rejecting keeps the sequence going with no results.
					resolve(new RequestJobResult<>(false, new ArrayList<>(0)));
				}

				@Override
				public void onSuccess(List<GetRunResultSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
					// One UIRunResult per returned run, in response order, in a list presized to
					// the response.
					List<UIRunResult> newRunResults = new ArrayList<>(result.size());
					for (GetRunResultSchema run : result) {
						newRunResults.add(new UIRunResult(run));
					}
					sendMessage(String.format("Done getting results (%s)...", newRunResults.size()));
					resolve(new RequestJobResult<>(true, newRunResults));
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
					// The float cast prevents truncation: 900 of 1200 bytes yields 75.0.
					setProgress(((float) bytesRead / contentLength) * 100);
				}
			});
		} catch (ApiException e) {
			e.printStackTrace();
			// No callback will run after a synchronous throw, so the job is rejected here.
			this.reject();
		}

		return this;
	}
}
