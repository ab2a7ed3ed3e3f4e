/*
 * Loads the deferred payments of the event whose ID is in the request's state and wraps each
 * schema as a UIDeferredPayment. The asynchronous call uses the device code and token from
 * GlobalState, and its callback settles the job. Unlike the competitor jobs, an HTTP failure here
 * rejects, so payments that cannot be loaded end the job as an error. Success resolves with the
 * full converted list and reports its size.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetDeferredPaymentSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetDeferredPaymentsJob extends RequestJob<AppStateFetchRequest, List<UIDeferredPayment>> {
    public GetDeferredPaymentsJob(
            AppStateFetchRequest request
    ) {
        super("deferred payments", request);
    }

    @Override
    public GetDeferredPaymentsJob execute() {
        try {
            long eventId = request.state.eventId;
            API.instance.dormerixApiDeferredPaymentApiGetDeferredPaymentsForEventAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    eventId,

                    new ApiCallback<List<GetDeferredPaymentSchema>>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Every status code, including 404, ends in reject with no result and
                            // a message that the fetch cannot continue.
                            e.printStackTrace();
                            sendMessage("Could not get deferred payments for event, cannot continue.");
                            reject();
                        }

                        @Override
                        public void onSuccess(List<GetDeferredPaymentSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // One UIDeferredPayment per schema, in response order; an empty
                            // response gives an empty list and a count of 0 in the message.
                            List<UIDeferredPayment> payments = new ArrayList<>(result.size());
                            for (GetDeferredPaymentSchema schema : result) {
                                payments.add(new UIDeferredPayment(schema));
                            }
                            sendMessage(String.format("Done getting deferred payments (%s)...", payments.size()));
                            resolve(new RequestJobResult<List<UIDeferredPayment>>(
                                    true,
                                    payments
                            ));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Percentage of bytes read, e.g. 750 of 1000 gives 75.
                            setProgress(((float) bytesRead / (float) contentLength) * 100.0f);
                        }
                    }
            );
        } catch (ApiException e) {
            // Only ApiException is caught here, so any other exception raised while starting the
            // call propagates out of execute instead of rejecting.
            e.printStackTrace();
            reject();
        }

        return this;
    }
}
