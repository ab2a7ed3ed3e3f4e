package com.dormerix.timer.ui;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Builds the combo-box rows for the event's classes (each class's toString) and maps a row's text
 * back to its class id.
 */
public class CompClassOptionsProvider {
    public final ObservableList<String> compClassesList = FXCollections.observableArrayList();
    private final EventState eventState;

    public CompClassOptionsProvider(EventState eventState) {
        this.eventState = eventState;
        refresh();
    }

    /**
     * Rebuilds the rows from the event's current classes, in place, so combo boxes holding the
     * list see the change.
     */
    public void refresh() {
        // Nothing else calls this after construction, so it must be called again whenever the
        // event's classes change.
        compClassesList.setAll(eventState.compClasses.stream().map(UICompClass::toString).toList());
    }

    /**
     * @return the id of the first class whose text equals the given text, or null if none does
     */
    public ID getIdFromText(String text) {
        for (UICompClass compClass : eventState.compClasses) {
            // Classes with the same text cannot be told apart; the earlier class's id is returned.
            if (compClass.toString().equals(text)) {
                return compClass.getId();
            }
        }
        return null;
    }
}
