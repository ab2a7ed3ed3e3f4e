package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry paired with the text shown for it in entry pickers. A null entry stands for
 * "Unassigned".
 */
public class UIEventEntryWithDisplay {
    /**
     * Null only for the "Unassigned" item.
     */
    public final UIEventEntry eventEntry;
    public final String display;

    public UIEventEntryWithDisplay(UIEventEntry eventEntry, String display) {
        this.eventEntry = eventEntry;
        this.display = display;
    }

    /**
     * "Unassigned" first, then every entry by vehicle number, shown with its readable text.
     */
    public static List<UIEventEntryWithDisplay> getDisplayItems(EventState eventState) {
        List<UIEventEntry> entries = eventState.getEntriesSortedByNumber();
        // One extra slot for the "Unassigned" item.
        List<UIEventEntryWithDisplay> items = new ArrayList<>(entries.size() + 1);
        // Always first; callers tell it apart by its null entry.
        items.add(new UIEventEntryWithDisplay(null, "Unassigned"));
        for (UIEventEntry entry : entries) {
            items.add(new UIEventEntryWithDisplay(entry, entry.toReadable(eventState)));
        }
        return items;
    }
}
