/*
 * Fetches the current user's competitors in one asynchronous request and resolves the job with the
 * list exactly as the server returns it, with no conversion. A failure reported by the callback is
 * logged and resolves with an empty list flagged false, so the fetch sequence can go on. An
 * ApiException thrown while starting the request rejects the job instead.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetMyCompetitorsJob extends RequestJob<AppStateFetchRequest, List<GetCompetitorSchema>> {

	public GetMyCompetitorsJob(AppStateFetchRequest context) {
		super("past competitors", context);
	}

	@Override
	public GetMyCompetitorsJob execute() {
		try {
			API.instance.dormerixApiCompetitorApiGetMyCompetitorsAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, 1000, true, true, new ApiCallback<List<GetCompetitorSchema>>() {

				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					e.printStackTrace();
					sendMessage("Error! Could not get past competitor info!\nWill try to continue.");
					// Resolves rather than rejects, so a failed fetch yields an empty list flagged
					// false instead of halting the run.
					resolve(new RequestJobResult<>(false, new ArrayList<>(0)));
				}

				@Override
				public void onSuccess(List<GetCompetitorSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
					// The count shown is the response size, and the same list object is passed on.
					sendMessage(String.format("Done getting past competitors (%s)...", result.size()));
					resolve(new RequestJobResult<>(true, result));
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
					// The float cast avoids integer division: 300 of 1200 bytes yields 25.0
					// instead of 0.
					setProgress(((float) bytesRead / contentLength) * 100);
				}
			});
		} catch (ApiException e) {
			e.printStackTrace();
			// Reached only when starting the request throws an ApiException. No callback runs in
			// that case, so the job is rejected here.
			this.reject();
		}

		return this;
	}
}
