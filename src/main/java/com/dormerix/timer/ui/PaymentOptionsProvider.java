/*
 * Builds display text for an event's payment options and maps between that text and option ids. A
 * list control showing paymentOptions can be resolved back to an id, and to whether the option is
 * online, through these lookups. The constructor fills all three collections in one pass, and the
 * lookup methods only read them afterwards.
 */
package com.dormerix.timer.ui;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.objects.UIEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PaymentOptionsProvider {
    public final ObservableList<String> paymentOptions = FXCollections.observableArrayList();
    public final Map<Long, String> paymentOptionText = new HashMap<Long, String>(4);
    private final Map<Long, String> paymentOptionTypes = new HashMap<Long, String>(4);

    public PaymentOptionsProvider(UIEvent event) {
        for (EventPaymentOptionSchema eventPaymentOptionSchema : event.getPaymentOptions()) {
            // Types other than "CA" and "ON" add no prefix, so their text starts with the space
            // added below.
            String rowText = "";
            if (Objects.equals(eventPaymentOptionSchema.getType(), "CA")) {
                rowText += "Cash";
            } else if (Objects.equals(eventPaymentOptionSchema.getType(), "ON")) {
                rowText += "Online";
            }

            rowText += " " + eventPaymentOptionSchema.getDescription();
            // The cost goes through integer division by 100, so 2550 shows as "$25". A null cost
            // shows "$0".
            rowText += " $"
                    + ((eventPaymentOptionSchema.getCost() != null)
                            ? eventPaymentOptionSchema.getCost().intValue() / 100
                            : 0);
            paymentOptionText.put(eventPaymentOptionSchema.getId(), rowText);
            paymentOptionTypes.put(eventPaymentOptionSchema.getId(), eventPaymentOptionSchema.getType());
            paymentOptions.add(rowText);
        }
    }

    public Long getIdFromText(String text) {
        // Scans by value. If two options produce the same text, the id returned depends on HashMap
        // iteration order, not insertion order.
        return paymentOptionText.entrySet().stream()
                .filter(entry -> entry.getValue().equals(text))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    public boolean isOnlinePayment(String text) {
        Long id = getIdFromText(text);
        if (id == null) {
            return false;
        }
        return "ON".equals(paymentOptionTypes.get(id));
    }

    /**
     * Skips the text lookup and reads the type directly. An id that is absent from the map gives
     * false, just like null.
     */
    public boolean isOnlinePaymentById(Long id) {
        if (id == null) {
            return false;
        }
        return "ON".equals(paymentOptionTypes.get(id));
    }
}
