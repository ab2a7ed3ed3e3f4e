/*
 * Wraps a GetPaymentSchema with read-only accessors and display helpers. Status letters become
 * words, and the subtotal divided by 100 becomes a dollar string. The creation timestamp is cut
 * down to minute precision, and each line item's payment option is described by looking its text
 * up in an EventState. The IDs are built once at construction, and every other value is read from
 * the schema on each call.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.GetPaymentLineItemSchema;
import com.dormerix.model.GetPaymentSchema;
import com.dormerix.timer.state.EventState;

import java.math.BigDecimal;
import java.util.List;

/**
 * UI wrapper for payment schema objects with convenient display methods.
 */
public class UIPayment {
    private final GetPaymentSchema schema;
    private final ID id;
    private final ID entryId;

    private UIPayment() {
        this.schema = null;
        this.id = null;
        this.entryId = null;
    }

    public UIPayment(GetPaymentSchema schema) {
        this.schema = schema;
        this.id = new ID(schema.getId());
        // The entry ID is left null when the payment has no entry, so callers must null-check
        // getEntryId.
        this.entryId = schema.getEntryId() != null ? new ID(schema.getEntryId()) : null;
    }

    public ID getId() { return id; }
    public ID getEntryId() { return entryId; }
    public String getStatus() { return schema.getStatus(); }
    public Double getSubTotal() {
        BigDecimal subTotal = schema.getSubTotal();
        // Null passes through; converting BigDecimal to double can lose precision for values that
        // have no exact binary form.
        return subTotal != null ? subTotal.doubleValue() : null;
    }
    public String getCurrency() { return schema.getCurrency(); }
    public String getProvider() { return schema.getProvider(); }
    public String getCreatedAt() { return schema.getCreatedAt(); }

    public String getStatusDisplay() {
        String status = schema.getStatus();
        if ("S".equals(status)) {
            return "Success";
        } else if ("P".equals(status)) {
            return "Pending";
        } else if ("F".equals(status)) {
            return "Failed";
        } else if ("R".equals(status)) {
            return "Refunded";
        }
        // An unrecognised code is returned as it is; only a null status gives "Unknown".
        return status != null ? status : "Unknown";
    }

    public String getSubTotalDisplay() {
        Double subTotal = getSubTotal();
        // The subtotal is divided by 100 before printing, so 1250 shows as "$12.50". String.format
        // uses the default locale, which can change the decimal separator.
        return subTotal != null ? String.format("$%.2f", subTotal / 100.0) : "N/A";
    }

    public String getCreatedAtDisplay() {
        String createdAt = schema.getCreatedAt();
        if (createdAt == null) {
            return "";
        }
        // Simple extraction of date/time
        if (createdAt.length() >= 16) {
            // Keeps the first 16 characters, which in an ISO-style timestamp is the date plus
            // hours and minutes, and swaps the T separator for a space; shorter strings are
            // returned unchanged.
            return createdAt.substring(0, 16).replace("T", " ");
        }
        return createdAt;
    }

    public Long getPaymentOptionId() {
        return schema.getPaymentOptionId();
    }

    public List<GetPaymentLineItemSchema> getLineItems() {
        return schema.getLineItems();
    }

    /**
     * Get a human-readable description of what this payment was for.
     * Joins comma-delimited descriptions from line items.
     *
     * @param currentEvent the current event state to look up payment option descriptions
     * @return comma-delimited description string
     */
    public String getDescription(EventState currentEvent) {
        List<GetPaymentLineItemSchema> lineItems = schema.getLineItems();
        // With no line items, the payment-level option id is described instead, and a missing
        // description gives an empty string.
        if (lineItems == null || lineItems.isEmpty()) {
            // Fallback to payment option ID if no line items
            String desc = currentEvent.getPaymentOptionDescription(schema.getPaymentOptionId());
            return desc != null ? desc : "";
        }

        StringBuilder description = new StringBuilder();
        for (GetPaymentLineItemSchema lineItem : lineItems) {
            // The separator goes only between entries, so a single line item gets no comma.
            if (description.length() > 0) {
                description.append(", ");
            }
            String optionDesc = currentEvent.getPaymentOptionDescription(lineItem.getPaymentOptionId());
            // Each line item with no description in the event still takes a slot as "Unknown", so
            // the number of items stays visible.
            description.append(optionDesc != null ? optionDesc : "Unknown");
        }
        return description.toString();
    }
}
