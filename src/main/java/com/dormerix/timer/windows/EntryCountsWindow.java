/*
 * Opens a window that counts event entries per competition class, showing both the total and the
 * paid count, and lets the user filter by payment options and segments picked in two multi-select
 * combo boxes. The constructor builds and shows the stage, fills the combo boxes, and attaches
 * listeners to their checked items. Each listener copies the checked items into a field and calls
 * render; the constructor then does one unfiltered render. render walks eventState.entries and
 * drops entries that fail either filter. It groups the rest by class in a map, sorts the rows by
 * short class name, replaces the table items and rebuilds the paid-total label.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.SegmentOptionsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

/**
 * Window to show entry counts by class. This will display all entries and paid entries.
 * You can also select payment options and segments to filter by.
 */
public class EntryCountsWindow {
    /**
     * Holds the event and its entries; render reads eventState.entries each time it runs, so the
     * table reflects the entries present at that moment.
     */
    private final EventState eventState;
    /**
     * Its items are replaced with a new list on every render rather than edited in place.
     */
    private final TableView<EntryCounts> table = new TableView<>();

    // Top area controls
    private final VBox topArea = new VBox(10.0);
    /**
     * Cleared and refilled with a single bold label on each render.
     */
    private final HBox topStats = new HBox(3.0);

    // Currently selected options (for filtering)
    private ObservableList<PaymentSelectOption> selectedPaymentOptions = FXCollections.observableArrayList();
    /**
     * render reads this field directly, while the payment filter reaches render as an argument;
     * the segment listener keeps this list in sync with the checked segments.
     */
    private ObservableList<UIEventSegment> selectedSegments = FXCollections.observableArrayList();

    /**
     * The stage is shown before its content is built, and the first render happens at the end of
     * the constructor.
     */
    public EntryCountsWindow(EventState eventState) {
        this.eventState = eventState;

        // Window configuration
        final Stage s = StageProvider.createStage();
        final BorderPane p = new BorderPane();
        final Scene sc = new Scene(p, 860, 480);
        final Region filler = new Region();
        HBox.setHgrow(filler, Priority.ALWAYS);
        s.setTitle("Sideways Data - Entry Counts - " + eventState.event.toString());
        s.setScene(sc);
        s.show();
        // Centering is queued to run later on the FX thread, after the show call has returned.
        Platform.runLater(s::centerOnScreen);

        // Payment Options
        final PaymentOptionsProvider paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
        final CheckComboBox<PaymentSelectOption> paymentOptionCheckComboBox = new CheckComboBox<>();
        paymentOptionCheckComboBox.setTitle("Filter by payment options.");

        // Fill combo box of payment options
        final Map<Long, PaymentSelectOption> paymentSelectOptionMap = new HashMap<>();
        for (EventPaymentOptionSchema paymentOption : eventState.event.getPaymentOptions()) {
            final PaymentSelectOption paymentSelectOption = new PaymentSelectOption(
                    paymentOptionsProvider.paymentOptionText.get(paymentOption.getId()),
                    paymentOption
            );
            paymentSelectOptionMap.put(paymentSelectOption.option().getId(), paymentSelectOption);
            paymentOptionCheckComboBox.getItems().add(paymentSelectOption);
        }

        // Custom StringConverter
        paymentOptionCheckComboBox.setConverter(new StringConverter<PaymentSelectOption>() {
            @Override
            public String toString(PaymentSelectOption object) {
                return object.display;
            }

            @Override
            public PaymentSelectOption fromString(String string) {
                // Converts label text back to an id through the provider, then to the stored
                // option; an id that is not in the map gives null from HashMap.get.
                long id = paymentOptionsProvider.getIdFromText(string);
                return paymentSelectOptionMap.get(id);
            }
        });

        // Register handler
        paymentOptionCheckComboBox.getCheckModel().getCheckedItems().addListener(new ListChangeListener<PaymentSelectOption>() {
            @Override
            public void onChanged(Change<? extends PaymentSelectOption> c) {
                // The handler ignores the Change details and rereads the full checked list, so
                // each add or remove leaves the filter equal to exactly what is checked.
                ObservableList<PaymentSelectOption> options = paymentOptionCheckComboBox.getCheckModel().getCheckedItems();

                // Set filter list
                selectedPaymentOptions.setAll(options);

                // The title reflects the selection: the default prompt when nothing is checked,
                // the option's display text for one, and a count such as "3 Selected Payment
                // Options" for more.
                if (options.isEmpty()) {
                    paymentOptionCheckComboBox.setTitle("Filter by payment options");
                } else if (options.size() == 1) {
                    paymentOptionCheckComboBox.setTitle(options.get(0).display);
                } else {
                    paymentOptionCheckComboBox.setTitle(options.size() + " Selected Payment Options");
                }

                // Refresh display
                render(selectedPaymentOptions);
            }
        });

        // Segment combo box (multi-select)
        final SegmentOptionsProvider segmentOptionsProvider = new SegmentOptionsProvider(eventState);
        // The combo box items come from the provider's segmentOptionsList.
        final CheckComboBox<UIEventSegment> segmentCheckComboBox = new CheckComboBox<>(segmentOptionsProvider.segmentOptionsList);
        segmentCheckComboBox.setTitle("Filter by segments");
        segmentCheckComboBox.setConverter(new StringConverter<UIEventSegment>() {
            @Override
            public String toString(UIEventSegment object) {
                // A null item shows as empty text; otherwise the name is shown, with " -
                // description" appended only when the description is non-empty, for example "Heat
                // 1 - Morning".
                if (object == null) return "";
                String rv = object.getName();
                if (object.getDescription() != null && !object.getDescription().isEmpty()) rv += " - " + object.getDescription();
                return rv;
            }

            @Override
            public UIEventSegment fromString(String string) {
                // Text cannot be turned back into a segment; this always returns null.
                return null;
            }
        });

        segmentCheckComboBox.getCheckModel().getCheckedItems().addListener(new ListChangeListener<UIEventSegment>() {
            @Override
            public void onChanged(Change<? extends UIEventSegment> c) {
                ObservableList<UIEventSegment> options = segmentCheckComboBox.getCheckModel().getCheckedItems();
                selectedSegments.setAll(options);
                if (options.isEmpty()) {
                    segmentCheckComboBox.setTitle("Filter by segments");
                } else if (options.size() == 1) {
                    segmentCheckComboBox.setTitle(options.get(0).getName());
                } else {
                    segmentCheckComboBox.setTitle(options.size() + " Selected Segments");
                }
                // Passes the stored payment selection so that changing segments does not drop the
                // payment filter.
                render(selectedPaymentOptions);
            }
        });

        // Labels
        Label paymentLabel = new Label("Payment Options:");
        Label segmentLabel = new Label("Segments:");

        HBox paymentBox = new HBox(10.0, paymentLabel, paymentOptionCheckComboBox);
        paymentBox.setAlignment(Pos.CENTER_LEFT);

        HBox segmentBox = new HBox(10.0, segmentLabel, segmentCheckComboBox);
        segmentBox.setAlignment(Pos.CENTER_LEFT);

        // Stacks the two filter rows above topStats inside topArea.
        VBox controlsBox = new VBox(10.0, paymentBox, segmentBox);
        controlsBox.setPadding(new Insets(10.0));

        // Top stats area - add item totals
        topStats.setAlignment(Pos.CENTER);
        topStats.setPadding(new Insets(0, 0, 10, 0));

        topArea.getChildren().addAll(controlsBox, topStats);
        p.setTop(topArea);

        // Table columns
        final TableColumn<EntryCounts, String> tc1 = new TableColumn<>("Class Name");
        // Each cell value wraps a row field in a read-only ObservableValueBase that never fires
        // change events, so the table only updates when render supplies a new item list.
        tc1.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
            @Override
            public String getValue() {
                final UICompClass compClass = cellData.getValue().compClass;
                // Entries that resolve to no class are grouped into one row with this label.
                if(compClass == null) return "No class selected.";
                return compClass.toString();
            }
        });
        tc1.setMinWidth(200D);

        final TableColumn<EntryCounts, Integer> tc2 = new TableColumn<>("Total Entries");
        tc2.setCellValueFactory(cellData -> new ObservableValueBase<Integer>() {
            @Override
            public Integer getValue() {
                return cellData.getValue().total;
            }
        });
        tc2.setMinWidth(100D);

        final TableColumn<EntryCounts, Integer> tc3 = new TableColumn<>("Paid Entries");
        tc3.setCellValueFactory(cellData -> new ObservableValueBase<Integer>() {
            @Override
            public Integer getValue() {
                return cellData.getValue().paid;
            }
        });
        tc3.setMinWidth(100D);

        table.getColumns().addAll(tc1, tc2, tc3);
        p.setCenter(table);

        // An empty payment list and the still-empty selectedSegments turn both filters off, so
        // every entry is counted.
        render(FXCollections.observableArrayList()); // Initial render with no filters
    }

    /**
     * Rebuilds all counts from scratch, using the given payment filter and the current
     * selectedSegments.
     */
    private void render(ObservableList<PaymentSelectOption> filterPaymentOptions) {
        // Build entry counts
        int totalPaid = 0;
        final Map<UICompClass, EntryCounts> entryCountsMap = new HashMap<>();
        for(final UIEventEntry entry : eventState.entries) {
            // Evaluate match of entry to filters; entries without payment options always match
            boolean paymentMatch = true;
            final List<?> optionIds = entry.getPaymentOptionIds();
            if(!filterPaymentOptions.isEmpty() && !optionIds.isEmpty()) {
                paymentMatch = false;
                for(PaymentSelectOption paymentSelectOption : filterPaymentOptions) {
                    if(optionIds.contains(paymentSelectOption.option().getId())) {
                        paymentMatch = true;
                        break;
                    }
                }
            }

            boolean segmentMatch = true;
            // Unlike the payment filter, an entry with null or empty segment ids is excluded
            // whenever any segment is selected.
            if(!selectedSegments.isEmpty()) {
                segmentMatch = false;
                if(entry.getSegmentIds() != null && !entry.getSegmentIds().isEmpty()) {
                    for(UIEventSegment seg : selectedSegments) {
                        for(ID segId : entry.getSegmentIds()) {
                            if(segId.equals(seg.getId())) {
                                segmentMatch = true;
                                break;
                            }
                        }
                        // The inner break only leaves the loop over segment ids; this break stops
                        // checking the remaining selected segments once a match is found.
                        if(segmentMatch) break;
                    }
                }
            }

            // An entry is counted only if it passes both filters.
            if(!paymentMatch || !segmentMatch) continue;

            // Only apply filter result over data set if match was made

            final UICompClass compClass = entry.getCompClass(eventState);
            // Rows are grouped by the map key; a null class is also a valid HashMap key, so all
            // such entries share one row.
            EntryCounts compCounts = entryCountsMap.get(compClass);
            if(compCounts == null) {
                compCounts = new EntryCounts();
                compCounts.compClass = compClass;
                entryCountsMap.put(compClass, compCounts);
            }

            // total counts every matching entry, while paid and the window-wide totalPaid count
            // only entries whose isPaid is true.
            compCounts.total++;
            if(entry.isPaid()) {  // Note: this only considers entries that were flagged as paid.
                compCounts.paid++;
                totalPaid++;
            }
        }

        // Set table data
        final ObservableList<EntryCounts> countsList = FXCollections.observableArrayList(entryCountsMap.values());
        // Sorts ascending by short name with case-sensitive compareTo; a null class sorts as the
        // empty string, so it comes first.
        countsList.sort((o1, o2) -> {
            String n1 = o1.compClass != null ? o1.compClass.getNameShort() : "";
            String n2 = o2.compClass != null ? o2.compClass.getNameShort() : "";
            return n1.compareTo(n2);
        });
        table.setItems(countsList);

        // Update top stats area - total paid entries across all classes
        topStats.getChildren().clear();
        // Appends " (Filtered)" when either filter is active, so the paid total is marked as
        // covering only matching entries.
        String filterText = (!filterPaymentOptions.isEmpty() || !selectedSegments.isEmpty() ? " (Filtered)" : "");
        Label statsLabel = new Label("Total Paid Entries: " + totalPaid + filterText);
        statsLabel.setStyle("-fx-font-weight: bold");
        topStats.getChildren().add(statsLabel);
    }

    /**
     * Mutable per-class accumulator filled in by render; compClass may be null and is then shown
     * as "No class selected."
     */
    private static class EntryCounts {
        int paid;
        int total;
        UICompClass compClass;
    }

    // A simple record to persist what is displayed in the combobox with the payment option object
    private record PaymentSelectOption(String display, EventPaymentOptionSchema option) {}
}
