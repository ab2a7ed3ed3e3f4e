/*
 * Fetches the payments for the event held in the request's state and converts each into a
 * UIPayment. Here a failure reported by the callback rejects the job rather than resolving with an
 * empty list, so a missing payment list stops the fetch. Success resolves with the converted list,
 * and download progress drives setProgress.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPaymentSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetPaymentsJob extends RequestJob<AppStateFetchRequest, List<UIPayment>> {

	public GetPaymentsJob(AppStateFetchRequest context) {
		super("payments", context);
	}

	@Override
	public GetPaymentsJob execute() {
		try {
			// The event id is read from request.state when execute runs, so the state must already
			// hold the event before this job starts.
			var eventId = request.state.eventId;

			API.instance.dormerixApiPaymentApiGetPaymentsForEventAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventId, new ApiCallback<List<GetPaymentSchema>>() {

				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					e.printStackTrace();
					sendMessage("Could not get payments for event, cannot continue.");
					// Rejects, unlike the resolve-with-empty pattern, matching the message that
					// the fetch cannot continue.
					reject();
				}

				@Override
				public void onSuccess(List<GetPaymentSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
					// Keeps response order, with one UIPayment per returned payment.
					List<UIPayment> newPayments = new ArrayList<>(result.size());
					for (GetPaymentSchema payment : result) {
						newPayments.add(new UIPayment(payment));
					}
					sendMessage(String.format("Done getting payments (%s)...", newPayments.size()));
					resolve(new RequestJobResult<>(true, newPayments));
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
					// Percentage of bytes received, for example 200 of 800 bytes gives 25.0.
					setProgress(((float) bytesRead / contentLength) * 100);
				}
			});
		} catch (ApiException e) {
			e.printStackTrace();
			// Starting the request threw, so no callback will fire and the job is rejected here.
			this.reject();
		}

		return this;
	}
}
