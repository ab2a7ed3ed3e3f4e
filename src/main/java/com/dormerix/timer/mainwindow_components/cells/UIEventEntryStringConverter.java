/*
 * Converts event entries to the labels from UIEventEntryWithDisplay.getDisplayItems and back,
 * fetching that list again on each call. An entry is matched on getId(), a null entry shows as
 * "Unassigned", and an entry not found shows as "ERROR". fromString returns the entry of the first
 * item whose label matches, or null if none does.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.UIEventEntryWithDisplay;

import javafx.util.StringConverter;

public class UIEventEntryStringConverter extends StringConverter<UIEventEntry> {
    private final EventState eventState;

    public UIEventEntryStringConverter(EventState eventState) {
        this.eventState = eventState;
    }

    @Override
    public String toString(UIEventEntry eventEntry) {
        if (eventEntry == null) {
            return "Unassigned";
        }
        for (var uiItem : UIEventEntryWithDisplay.getDisplayItems(eventState)) {
            // Display items with a null entry are skipped; matching on id lets a different
            // instance with the same id still resolve.
            if (uiItem.eventEntry != null
                    && uiItem.eventEntry.getId().equals(eventEntry.getId())) {
                return uiItem.display;
            }
        }
        return "ERROR";
    }

    @Override
    public UIEventEntry fromString(String uiValue) {
        for (var uiItem : UIEventEntryWithDisplay.getDisplayItems(eventState)) {
            // If two items share a label, the first one in the list wins.
            if (uiItem.display.equals(uiValue)) {
                return uiItem.eventEntry;
            }
        }
        return null;
    }
}
