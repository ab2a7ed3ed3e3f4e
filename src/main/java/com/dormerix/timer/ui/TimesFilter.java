package com.dormerix.timer.ui;

import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

/**
 * An horizontal stack with various options for filtering/searching the times display.
 */
public class TimesFilter extends HBox
{
    /**
     * Reference to the data of the active timing event.
     */
    private final EventState eventState;

    /**
     * List of the rows (UIRunResults) currently shown.
     */
    private final ObservableList<UIRunResult> items;

    /**
     * The dropdown with the filter options.
     */
    private final ComboBox<TimesFilterOption> dayFilerComboBox;

    public TimesFilter(EventState eventState, TableView<UIRunResult> timesTableView, ObservableList<UIRunResult> items, TimesTable timesTable)
    {
        super(10);
        this.setPadding(new Insets(5));
        this.eventState = eventState;
        this.items = items;
        this.dayFilerComboBox = new ComboBox<>();

        // Auto Scroll check box.
        CheckBox autoScrollCheck = new CheckBox();

        // Build the options for the dropdown.
        ObservableList<TimesFilterOption> dayValues = FXCollections.observableArrayList();
        TimesFilterOption defaultOption = TimesFilterOption.createDefaultFilter();
        dayValues.add(defaultOption);
        dayValues.add(TimesFilterOption.createAllFilter());

        OffsetDateTime start = eventState.event.getStartDateTime();
        OffsetDateTime end = eventState.event.getEndDateTime();

        // All Days (dynamic based on the time range of the event)
        Set<LocalDate> segmentedDays = SegmentFilterOption.getFullDaySegmentDates(eventState.segments);
        OffsetDateTime trackingDay = start;
        // Inclusive loop, adding one entry per calendar day from start to end; a three-day event
        // adds up to three entries.
        while (!trackingDay.toLocalDate().isAfter(end.toLocalDate())) {
            // Days covered by a full-day segment get their entry from fromSegments instead, so
            // they are not listed twice.
            if (!segmentedDays.contains(trackingDay.toLocalDate())) {
                // Only add non-segmented (custom) days as individual entries. Segments will be handle below.
                dayValues.add(new TimesFilterOption(trackingDay, null, "T"));
            }

            trackingDay = trackingDay.plusDays(1);
        }

        // Add segments entries to the dropdown.
        dayValues.addAll(
            TimesFilterOption.fromSegments(eventState.segments)
        );

        // Add the tossed out filter
        dayValues.add(TimesFilterOption.createTossedOutFilter());

        // Initial values.
        this.dayFilerComboBox.setValue(defaultOption);
        // The value is set before the listener is attached, so filterItems is not called here; the
        // list stays as given until the selection changes or filterItems is called.
        this.dayFilerComboBox.setItems(dayValues);

        // Apply the filter based on the combo box selection.
        this.dayFilerComboBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TimesFilterOption>)(obs, oldSelection, newSelection) -> {
            // Remember the sort order before the change.
            ArrayList<TableColumn<UIRunResult, ?>> sortOrder = new ArrayList<>(timesTableView.getSortOrder());
            this.filterItems();

            // Restore sort order
            timesTableView.getSortOrder().setAll(sortOrder);
            timesTableView.sort();
        });

        // Prime the check box with the timesTable value and use the boolean when true/false is updated.
        autoScrollCheck.setSelected(timesTable.enableAutoScroll);
        autoScrollCheck.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Writes straight to the table's field, so the change takes effect at once.
            timesTable.enableAutoScroll = newValue;
        });

        // Align and add the elements in the stack.
        this.setAlignment(Pos.CENTER_LEFT);
        this.getChildren().addAll(
            new Label("Segment:"),
            this.dayFilerComboBox,
            new Label("Auto Scroll:"),
            autoScrollCheck
        );
    }

    /**
     * Updates the items list based on the selected filter.
     */
    public void filterItems()
    {
        TimesFilterOption selected = this.dayFilerComboBox.getValue();
        // Null run results count as empty and clear the list rather than failing.
        List<UIRunResult> allResults = this.eventState.runResults != null ? this.eventState.runResults : new ArrayList<>(0);

        // No selection is treated like "All Times".
        if (selected == null || selected.isForAll()) {
            // Special filter to always show everything.
            this.items.setAll(allResults);
            return;
        }

        List<UIRunResult> filtered = new ArrayList<>(allResults.size());

        for (UIRunResult x : allResults) {
            if (selected.matches(x)) {
                filtered.add(x);
            }
        }

        this.items.setAll(filtered);
    }
}
