/*
 * Fetches the current event's registrations and maps each one to a UIRegistration. Both failure
 * paths resolve with an empty list flagged false rather than rejecting: the one reported by the
 * callback and an ApiException thrown while starting the call. So a missing registration list
 * never stops the fetch.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GetRegistrationsJob extends RequestJob<AppStateFetchRequest, List<UIRegistration>> {

	public GetRegistrationsJob(AppStateFetchRequest context) {
		super("registrations", context);
	}

	@Override
	public GetRegistrationsJob execute() {
		try {
			API.instance.dormerixApiRegistrationApiGetRegistrationsForEventAsync(
					GlobalState.getInstance().deviceCode,
					GlobalState.getInstance().token,
					request.state.eventId,
					new ApiCallback<List<RegistrationSchema>>() {
						@Override
						public void onSuccess(List<RegistrationSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
							// The message is sent before mapping and reports the raw response
							// size.
							sendMessage(String.format("Done getting registrations (%s)...", result.size()));
							// The stream keeps response order and builds one UIRegistration per
							// schema through the constructor reference.
							List<UIRegistration> registrations = result.stream()
									.map(UIRegistration::new)
									.collect(Collectors.toList());
							resolve(new RequestJobResult<>(true, registrations));
						}

						@Override
						public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
							e.printStackTrace();
							sendMessage("Could not get registrations, continuing without them...");
							// Resolves with false and an empty list, the same outcome as the catch
							// path below.
							resolve(new RequestJobResult<>(false, new ArrayList<>()));
						}

						@Override
						public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

						}

						@Override
						public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
							// Percentage of bytes read, for example 50 of 200 bytes gives 25.0.
							setProgress(((float) bytesRead / contentLength) * 100);
						}
					});
		} catch (ApiException e) {
			// Unlike jobs that reject here, a thrown ApiException still resolves the job.
			e.printStackTrace();
			// Registrations are not mandatory, so continue without them.
			resolve(new RequestJobResult<>(false, new ArrayList<>()));
		}

		return this;
	}
}
