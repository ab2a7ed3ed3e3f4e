package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The event's segments as a list for multi-select controls. It holds the same segment instances
 * as the event state, so a checked item can be matched against an entry's segments directly.
 */
public class SegmentOptionsProvider {
    public final ObservableList<UIEventSegment> segmentOptionsList;

    public SegmentOptionsProvider(EventState eventState) {
        // A new list holding the segments as they are now; segments later added to or removed from
        // the event state do not show here.
        segmentOptionsList = FXCollections.observableArrayList(eventState.segments);
    }
}
