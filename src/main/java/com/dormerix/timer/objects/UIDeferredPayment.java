/*
 * Wraps a deferred payment read from the server, holding its own ID and the ID of the event entry
 * it belongs to. It turns the two-letter status code and the cent amount into display text, and
 * its setters write through to the wrapped schema.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.GetDeferredPaymentSchema;

public class UIDeferredPayment {

    private final GetDeferredPaymentSchema schema;
    private final ID id;
    private final ID entryId;

    private UIDeferredPayment() {
        schema = null;
        id = null;
        entryId = null;
    }

    public UIDeferredPayment(GetDeferredPaymentSchema schema) {
        this.schema = schema;
        this.id = new ID(schema.getId());
        // The entry ID is derived once at construction, linking this payment to its event entry.
        this.entryId = new ID(schema.getEventEntryId());
    }

    public ID getId() {
        return id;
    }

    public ID getEntryId() {
        return entryId;
    }

    public String getStatus() {
        return schema.getStatus();
    }

    public void setStatus(String status) {
        schema.setStatus(status);
    }

    public Integer getAmountCents() {
        return schema.getAmountCents();
    }

    public void setAmountCents(Integer amountCents) {
        schema.setAmountCents(amountCents);
    }

    public String getCurrency() {
        return schema.getCurrency();
    }

    public String getChargeErrorMessage() {
        return schema.getChargeErrorMessage();
    }

    public void setChargeErrorMessage(String chargeErrorMessage) {
        schema.setChargeErrorMessage(chargeErrorMessage);
    }

    /**
     * Known codes map to words; any other code is shown raw, and a null status reads "Unknown".
     */
    public String getStatusDisplay() {
        if (isPending()) return "Pending";
        if (isCharged()) return "Charged";
        if (isFailed()) return "Failed";
        if (isCancelled()) return "Cancelled";
        String status = getStatus();
        return status != null ? status : "Unknown";
    }

    public String getAmountDisplay() {
        Integer cents = schema.getAmountCents();
        if (cents == null) return "N/A";
        // For example, 1250 cents gives 12.5 and prints "$12.50"; the dollar sign is fixed and
        // getCurrency is not consulted.
        return String.format("$%.2f", cents / 100.0);
    }

    public boolean isPending() {
        // Comparing from the constant side means a null status yields false instead of throwing.
        return "PE".equals(getStatus());
    }

    public boolean isFailed() {
        return "FA".equals(getStatus());
    }

    public boolean isCharged() {
        return "CH".equals(getStatus());
    }

    public boolean isCancelled() {
        return "CA".equals(getStatus());
    }
}
