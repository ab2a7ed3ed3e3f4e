/*
 * Asks the server asynchronously for one event's membership filters and turns them into an ordered
 * map from filter type to a list of competitor ids. The request carries the device code and token
 * held by GlobalState. The callback builds the map and hands it to resolve, and download progress
 * feeds setProgress. A failure reported by the callback resolves the job with an empty map, while
 * anything thrown while starting the call rejects it.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventMembershipFiltersSchema;
import com.dormerix.model.MembershipFilterSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetMembershipFiltersJob extends RequestJob<AppStateFetchRequest, Map<String, List<Long>>> {
	private final int eventId;

	public GetMembershipFiltersJob(AppStateFetchRequest context, long eventId) {
		super("memberships", context);
		this.eventId = (int) eventId;
	}

	@Override
	public GetMembershipFiltersJob execute() {
		try {
			API.instance.dormerixApiMembershipApiGetEventMembershipsAsync(
					eventId,
					GlobalState.getInstance().deviceCode,
					GlobalState.getInstance().token,
					new ApiCallback<EventMembershipFiltersSchema>() {
						@Override
						public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
							// Not fatal: continue with no membership filters.
							sendMessage("Membership filters unavailable (status " + statusCode + "), continuing.");
							// Resolves with true and an empty map, so later steps see no filters
							// rather than a stopped job.
							resolve(new RequestJobResult<>(true, new LinkedHashMap<>()));
						}

						@Override
						public void onSuccess(EventMembershipFiltersSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
							Map<String, List<Long>> filters = new LinkedHashMap<>();
							// Skips null filters and filters with no type, since the type is the
							// map key. A later filter with a repeated type replaces the earlier
							// list but keeps that key's first position in the LinkedHashMap.
							if (result != null && result.getFilters() != null) {
								for (MembershipFilterSchema filter : result.getFilters()) {
									if (filter == null || filter.getType() == null) continue;
									// Copies the ids into a new list so the map holds its own
									// list. A null id list becomes an empty one.
									List<Long> ids = filter.getCompetitorIds() != null
											? new ArrayList<>(filter.getCompetitorIds())
											: new ArrayList<>();
									filters.put(filter.getType(), ids);
								}
							}
							sendMessage("Got " + filters.size() + " membership filter group(s)");
							resolve(new RequestJobResult<>(true, filters));
						}

						@Override
						public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
						}

						@Override
						public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
							// Skips progress when the length is zero or unknown. The float cast
							// keeps the ratio fractional: 512 of 2048 bytes gives 25.0 rather than
							// 0.
							if (contentLength > 0) {
								setProgress(((float) bytesRead / contentLength) * 100);
							}
						}
					});
		} catch (Throwable e) {
			// Catches any Throwable, not only ApiException, so any error raised while starting the
			// request rejects the job instead of leaving execute.
			e.printStackTrace();
			this.reject();
		}

		// Returns the job at once, while the request may still be in flight. The outcome arrives
		// later through resolve or reject.
		return this;
	}
}
