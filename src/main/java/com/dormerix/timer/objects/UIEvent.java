/*
 * Wraps an EventSchema for display, passing most fields straight through and turning its start and
 * end strings into OffsetDateTime values or short month/day/year text. The date strings are parsed
 * with OffsetDateTime.parse, so they must be ISO offset date-times, and they are parsed again on
 * every call. toString joins the event name with getDisplayDates, which shows one date when start
 * and end format the same and an arrow range otherwise.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.EventSchema;
import com.dormerix.model.EventTypeSchema;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIEvent {
    /**
     * M and d print without leading zeros, and the pattern has no time or offset part, so only the
     * calendar date is shown, in the offset the string was stored with.
     */
    private static final DateTimeFormatter formatter = new DateTimeFormatterBuilder()
            .appendPattern("M/d/y")
            .toFormatter();

    private final @NotNull EventSchema event;
    private transient List<UICompClass> compClassesCached;

    private UIEvent(){
        this.event = null;
    }

    public UIEvent(final EventSchema event){
        this.event = event;
    }

    public long getId() {
        return event.getId();
    }

    public String getName() {
        return event.getName();
    }

    public String getLocationName() {
        return event.getLocationName();
    }

    public EventTypeSchema getType(){
        return event.getType();
    }

    public OffsetDateTime getStartDateTime(){
        // Parses on every call; a null or non-ISO string throws instead of returning null.
        return OffsetDateTime.parse(event.getStartDate());
    }

    public OffsetDateTime getEndDateTime(){
        return OffsetDateTime.parse(event.getEndDate());
    }

    @Override
    public String toString(){
        String prefix = "";
        String name = event.getName();
        // A null or empty name is skipped, leaving only the date text, which already starts with a
        // space.
        if (name != null && name.length() > 0){
            prefix += name;
        }
        prefix += getDisplayDates();
        return prefix;
    }

    public String getDisplayDates() {
        String result = "";
        final String startDate = formatDate(event.getStartDate());
        final String endDate = formatDate(event.getEndDate());
        // Compares the formatted text, not the instants, so a start and end on the same calendar
        // day print as one date even when their times differ.
        if (Objects.equals(startDate, endDate)){
            result += " " + startDate;
        } else {
            result += " " + startDate + " \u2192 " + endDate;
        }
        return result;
    }

    // Public getter for payment options
    public List<EventPaymentOptionSchema> getPaymentOptions(){
        return event.getPaymentOptions();
    }

    /**
     * Get the charge timing setting for this event.
     * "C" means charge at check-in.
     */
    public String getChargeTiming() {
        return event.getChargeTiming();
    }

    /**
     * Check if payments should be charged at check-in.
     */
    public boolean isChargeAtCheckin() {
        // The constant comes first so a null timing gives false instead of throwing.
        return "C".equals(getChargeTiming());
    }

    private String formatDate(String date) {
        // Throws on a null or malformed date, which makes toString and getDisplayDates throw as
        // well.
        final OffsetDateTime start = OffsetDateTime.parse(date);
        final String startDate = start.format(formatter);
        return startDate;
    }
}
