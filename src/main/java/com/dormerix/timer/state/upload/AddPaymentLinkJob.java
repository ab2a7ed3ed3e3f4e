/*
 * Asks the server to create a payment link for one entry, sending the link's create schema with
 * the entry ID filled in when the job runs. Success resolves with the server's response and
 * changes no local state. A failed call resolves as unsuccessful with no value, and an exception
 * while starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreatePaymentLinkRequestSchema;
import com.dormerix.model.CreatePaymentLinkResponseSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPaymentLink;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddPaymentLinkJob extends RequestJob<AppStateUploadRequest, CreatePaymentLinkResponseSchema>
{
    private final UIPaymentLink paymentLink;

    public AddPaymentLinkJob(AppStateUploadRequest request, UIPaymentLink item)
    {
        super("payment link", request);
        this.paymentLink = item;
    }

    @Override
    public AddPaymentLinkJob execute()
    {
        try
        {
            // The entry ID in this schema is replaced just below with the link's current entry ID.
            // If AddEventEntryJob has already run updateFromRemote on that ID for a pending
            // AddPaymentLink event, the updated ID is the one sent.
            CreatePaymentLinkRequestSchema schema = paymentLink.getCreateSchema();
            
            //  Set the entry ID from the payment link's current entry ID.
            schema.setEntryId(paymentLink.getEntryId().id);
            
            API.instance.dormerixApiPaymentLinkApiCreatePaymentLinkAsync(
                GlobalState.getInstance().deviceCode,
                GlobalState.getInstance().token,
                schema,
                new ApiCallback<CreatePaymentLinkResponseSchema>()
            {
                @Override
                public void onFailure(ApiException e, int responseStatusCode, Map<String, List<String>> responseHeaders)
                {
                    e.printStackTrace();
                    // The entry ID object is joined into the message through string concatenation,
                    // so its toString is what appears.
                    sendMessage("Warning: Failed to create payment link for entry " + paymentLink.getEntryId() + "!");
                    resolve(new RequestJobResult<>(false, null));
                }

                @Override
                public void onSuccess(CreatePaymentLinkResponseSchema result, int responseStatusCode, Map<String, List<String>> responseHeaders)
                {
                    sendMessage("Created payment link for entry " + paymentLink.getEntryId());

                    // The server response is passed through unchanged as the job's value; the
                    // local payment link is not updated from it.
                    resolve(new RequestJobResult<>(true, result));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done)
                {
                    // Percentage of the request body sent, e.g. 50 of 200 bytes gives 25.
                    setProgress(((float)bytesWritten / contentLength) * 100);
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done)
                {
                }
            });
        }
        catch (Throwable error)
        {
            error.printStackTrace();
            reject();
        }
        return this;
    }
}
