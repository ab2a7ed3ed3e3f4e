package com.dormerix.timer.windows;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPaymentLink;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

/**
 * Helper methods for payment link operations
 */
public class PaymentLinkHelper {

    /**
     * Create a new payment link for an entry
     *
     * @param eventState The event state to update
     * @param entry The entry to add the payment link to
     * @param linkName The name for the payment link
     * @param linkUrl The URL for the payment link
     */
    public static void createPaymentLink(
            EventState eventState,
            UIEventEntry entry,
            String linkName,
            String linkUrl) {

        // Use AppEvent's newPaymentLink method
        AppEvent.newPaymentLink(eventState, new UIPaymentLink(entry.getId(), linkName, linkUrl));
    }
}
