/*
 * Builds a horizontal bar of results controls that reads its starting state from a
 * TimingTableConfig. Each user change is written back into that same config object, and then the
 * callback is invoked so the caller can redraw. The combo box offers an all-days entry, each event
 * day not covered by a full-day segment, and the segments. The class, membership and modifier
 * controls set the class, competitor and modifier fields of the config. The chosen filter and
 * class ids are also kept locally for the getters, and createFilterOnly yields an instance with no
 * controls that only holds that state.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class ResultsFilter extends HBox {
    private final ComboBox<FilterOption> dayFilterComboBox;
    private final CheckBox showAllClassesCheckBox;
    private final Button editClassesButton;
    /**
     * Holds local ids of the chosen classes. It starts as every class when the config has no class
     * filter, and is replaced wholesale by the modal result.
     */
    private final List<ID> selectedClassIds = new ArrayList<>();
    private final List<UICompClass> allClasses = new ArrayList<>();

    private FilterOption selectedFilter;
    /**
     * The cutoff and single-class filter are only stored and read through their accessors. Nothing
     * else in this class uses them.
     */
    private Long cutoffTimeMs;
    private ID singleClassIdFilter;

    public ResultsFilter(TimingTableConfig config, EventState eventState, EmptyCallback callback) {
        // Sets 10 pixels of spacing between the bar's children.
        super(10);

        // Create all checkboxes first
        CheckBox scoreByDay = new CheckBox("Score By Day");
        CheckBox ignoreNoTime = new CheckBox("Ignore No Time");
        CheckBox showRaw = new CheckBox("Show Raw Values");
        CheckBox showVehicles = new CheckBox("Show Vehicles");
        CheckBox showOverall = new CheckBox("Show Overall");
        CheckBox showSplits = new CheckBox("Show Splits");

        if (config.shouldScoreByDay) {
            scoreByDay.setSelected(true);
        }
        if (config.ignoreNoTime) {
            ignoreNoTime.setSelected(true);
        }
        if (config.showRawScoreValues) {
            showRaw.setSelected(true);
        }
        if (config.showVehicle) {
            showVehicles.setSelected(true);
        }
        if (config.showOverallPlace) {
            showOverall.setSelected(true);
        }
        if (config.showSplits) {
            showSplits.setSelected(true);
        }

        // Set up listeners after setting initial values
        scoreByDay.selectedProperty().addListener((obs, old, newVal) -> {
            config.shouldScoreByDay = newVal == Boolean.TRUE;
            callback.call();
        });

        ignoreNoTime.selectedProperty().addListener((obs, old, newVal) -> {
            config.ignoreNoTime = newVal == Boolean.TRUE;
            callback.call();
        });

        showRaw.selectedProperty().addListener((obs, old, newVal) -> {
            config.showRawScoreValues = newVal == Boolean.TRUE;
            callback.call();
        });

        showVehicles.selectedProperty().addListener((obs, old, newVal) -> {
            config.showVehicle = newVal == Boolean.TRUE;
            callback.call();
        });

        // One box drives both the overall place and the overall diff flags, so they are always
        // switched together.
        showOverall.selectedProperty().addListener((obs, old, newVal) -> {
            config.showOverallPlace = newVal == Boolean.TRUE;
            config.showOverallDiff = newVal == Boolean.TRUE;
            callback.call();
        });

        showSplits.selectedProperty().addListener((obs, old, newVal) -> {
            config.showSplits = newVal == Boolean.TRUE;
            callback.call();
        });

        // Segment filter combo box
        dayFilterComboBox = new ComboBox<>();
        ObservableList<FilterOption> filterOptions = FXCollections.observableArrayList();

        // All Days
        DayFilterOption allDaysOption = DayFilterOption.createAllDaysFilter();
        filterOptions.add(allDaysOption);

        // Individual calendar days
        java.time.OffsetDateTime startDate = eventState.event.getStartDateTime();
        // Day entries are generated from the event's start and end date-times, compared by their
        // local calendar date only.
        java.time.OffsetDateTime endDate = eventState.event.getEndDateTime();

        // Calculate dates covered by full-day segments
        Set<LocalDate> fullDayCoveredDates = SegmentFilterOption.getFullDaySegmentDates(eventState.segments);

        java.time.OffsetDateTime currentDate = startDate;
        // The end date is inclusive. For example, a start on Saturday 08:00 and an end on Sunday
        // 17:00 give two day entries, minus any day a full-day segment covers.
        while (!currentDate.toLocalDate().isAfter(endDate.toLocalDate())) {
            LocalDate currentLocalDate = currentDate.toLocalDate();
            // Skip days that are covered by full-day segments
            if (!fullDayCoveredDates.contains(currentLocalDate)) {
                filterOptions.add(new DayFilterOption(currentDate));
            }
            currentDate = currentDate.plusDays(1);
        }

        // Segments
        filterOptions.addAll(SegmentFilterOption.fromSegments(eventState.segments));

        dayFilterComboBox.setItems(filterOptions);

        // Restore selection based on config priority: segmentFilter > dateFilter
        FilterOption selectedOption = allDaysOption;
        int selectedIndex = 0;
        // A segment filter wins over a date filter. If no entry has a matching segment id, the
        // index stays 0, which is the all-days entry.
        if (config.segmentFilter != null) {
            for (int i = 0; i < filterOptions.size(); i++) {
                FilterOption opt = filterOptions.get(i);
                if (opt.getSegmentFilter() != null
                        && Objects.equals(opt.getSegmentFilter().segmentId, config.segmentFilter.segmentId)) {
                    selectedIndex = i;
                    selectedOption = opt;
                    break;
                }
            }
        } else if (config.dateFilter != null) {
            for (int i = 0; i < filterOptions.size(); i++) {
                FilterOption opt = filterOptions.get(i);
                // A stored date filter matches an entry only when its year, month and day fields
                // are all equal.
                if (!opt.isForAll() && opt.getDateFilter() != null) {
                    boolean yearMatch = Objects.equals(opt.getDateFilter().filterYear, config.dateFilter.filterYear);
                    boolean monthMatch = Objects.equals(opt.getDateFilter().filterMonth, config.dateFilter.filterMonth);
                    boolean dayMatch = Objects.equals(opt.getDateFilter().filterDay, config.dateFilter.filterDay);
                    if (yearMatch && monthMatch && dayMatch) {
                        selectedIndex = i;
                        selectedOption = opt;
                        break;
                    }
                }
            }
        }
        // The selection is made before the listener below is attached, so restoring it neither
        // rewrites the config nor fires the callback.
        dayFilterComboBox.getSelectionModel().select(selectedIndex);
        selectedFilter = selectedOption;

        dayFilterComboBox.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
            if (newVal != null && newVal != old) {
                selectedFilter = newVal;
                // Leaves at most one of dateFilter and segmentFilter set in the config, matching
                // the kind of entry chosen.
                if (newVal.isForAll()) {
                    config.dateFilter = null;
                    config.segmentFilter = null;
                } else if (newVal.getDateFilter() != null) {
                    config.dateFilter = newVal.getDateFilter();
                    config.segmentFilter = null;
                } else if (newVal.getSegmentFilter() != null) {
                    config.dateFilter = null;
                    config.segmentFilter = newVal.getSegmentFilter();
                }
                callback.call();
            }
        });

        // Get all classes and init selectedClassIds
        allClasses.addAll(eventState.compClasses);

        // init selectedClassIds from config filter, or all classes if no filter set
        if (config.classIdFilter != null && !config.classIdFilter.isEmpty()) {
            // Convert timing_core IDs to local IDs
            for (com.dormerix.timing_core.dto.ID coreId : config.classIdFilter) {
                // Find matching UICompClass
                for (UICompClass uiClass : allClasses) {
                    // Matching converts each local id to a core id. Core ids with no matching
                    // class are dropped, so the selection can be smaller than the stored filter.
                    if (uiClass.getId().toTimingID().equals(coreId)) {
                        selectedClassIds.add(uiClass.getId());
                        break;
                    }
                }
            }
        } else {
            // Default to all classes
            for (UICompClass uiClass : allClasses) {
                selectedClassIds.add(uiClass.getId());
            }
        }

        // Class selection controls
        showAllClassesCheckBox = new CheckBox("Show All Classes");
        // Compares counts only. With 5 classes and all 5 selected, the box starts checked and Edit
        // starts disabled.
        boolean isAllSelected = selectedClassIds.size() == allClasses.size();
        showAllClassesCheckBox.setSelected(isAllSelected);

        editClassesButton = new Button("Edit (" + selectedClassIds.size() + ")");
        editClassesButton.setDisable(isAllSelected);

        // Checking the box resets the selection to every class and clears the config's class
        // filter. Unchecking leaves the selection as it is until the modal returns a result.
        showAllClassesCheckBox.selectedProperty().addListener((obs, old, newVal) -> {
            editClassesButton.setDisable(newVal);
            if (newVal) {
                selectedClassIds.clear();
                selectedClassIds.addAll(allClasses.stream().map(UICompClass::getId).toList());
                config.classIdFilter = null;
                updateEditButtonText();
                callback.call();
            } else {
                // Open modal when unchecking
                openClassSelectionModal(config, callback);
            }
        });

        editClassesButton.setOnAction(e -> openClassSelectionModal(config, callback));

        HBox classControlsBox = new HBox(5);
        classControlsBox.setAlignment(Pos.CENTER_LEFT);
        classControlsBox.getChildren().addAll(showAllClassesCheckBox, editClassesButton);

        // Sets the order in which the controls appear from left to right. Optional boxes added
        // below always follow these.
        getChildren().addAll(
                new Label("Segment:"),
                dayFilterComboBox,
                new Label("Classes:"),
                classControlsBox,
                scoreByDay,
                ignoreNoTime,
                showRaw,
                showVehicles,
                showOverall,
                showSplits);

        // Collapse 2WD classes checkbox (only shown when event allows it)
        if (Boolean.TRUE.equals(eventState.event.getType().getAllowCollapse2wdInResults())) {
            CheckBox collapse2wd = new CheckBox("Collapse 2WD Classes");
            if (config.collapse2wdClasses) {
                collapse2wd.setSelected(true);
            }
            collapse2wd.selectedProperty().addListener((obs, old, newVal) -> {
                config.collapse2wdClasses = (newVal == Boolean.TRUE);
                callback.call();
            });
            getChildren().add(collapse2wd);
        }

        // Membership filter checkboxes (e.g. "CRS Members")
        if (eventState.membershipFilters != null && !eventState.membershipFilters.isEmpty()) {
            // Track which membership types are currently active
            var activeTypes = new java.util.LinkedHashSet<String>();
            var checkboxes = new java.util.LinkedHashMap<String, CheckBox>();
            for (var entry : eventState.membershipFilters.entrySet()) {
                String type = entry.getKey();
                CheckBox cb = new CheckBox(membershipCheckboxLabel(type));
                // Each toggle updates the shared set of active types and then rebuilds the
                // competitor filter from the whole set, not just the changed type.
                cb.selectedProperty().addListener((obs, old, newVal) -> {
                    if (Boolean.TRUE.equals(newVal)) {
                        activeTypes.add(type);
                    } else {
                        activeTypes.remove(type);
                    }
                    applyMembershipFilter(config, eventState, activeTypes);
                    callback.call();
                });
                checkboxes.put(type, cb);
                getChildren().add(cb);
            }
        }
        // Modifier type selector (if event has modifiers)
        if (eventState.event.getType().getModifiers() != null
                && !eventState.event.getType().getModifiers().isEmpty()) {
            // Creates one box per distinct modifier type. HashSet.add returns false for a repeated
            // type, so repeats create no second box.
            var modifierCheckBoxes = new ArrayList<CheckBox>(1);
            var types = new HashSet<String>(1);
            eventState.event.getType().getModifiers().forEach(x -> {
                if (types.add(x.getType())) {
                    CheckBox modifierCheckBox = new CheckBox("Use " + x.getType().toUpperCase());
                    if (Objects.equals(config.useModifierType, x.getType())) {
                        modifierCheckBox.setSelected(true);
                    }
                    modifierCheckBox.selectedProperty().addListener((obs, old, newVal) -> {
                        // Unchecking clears useModifierType and fires the callback only when no
                        // box is left checked.
                        if (!newVal) {
                            var allUnselected = true;
                            for (var cb : modifierCheckBoxes) {
                                if (cb.isSelected()) {
                                    allUnselected = false;
                                    break;
                                }
                            }
                            if (allUnselected) {
                                config.useModifierType = null;
                                callback.call();
                            }
                            return;
                        }
                        // Uncheck others when this one is checked
                        modifierCheckBoxes.forEach(cb -> {
                            if (modifierCheckBox != cb && cb.isSelected()) {
                                cb.setSelected(false);
                            }
                        });
                        config.useModifierType = x.getType();
                        callback.call();
                    });
                    modifierCheckBoxes.add(modifierCheckBox);
                }
            });
            getChildren().addAll(modifierCheckBoxes);
        }
    }

    private static String membershipCheckboxLabel(String type) {
        return switch (type) {
            case "CRS" -> "CRS Members";
            default -> type + " Members";
        };
    }

    /**
     * Rebuild the competitor ID filter from the union of all active membership types,
     * and set excludeDnfFromScoring when any membership type is selected.
     * When no type is selected, clear both fields.
     */
    private static void applyMembershipFilter(TimingTableConfig config, EventState eventState, java.util.Set<String> activeTypes) {
        // The filter is the union in first-seen order. For example, types A with ids 1 and 2 and B
        // with ids 2 and 3 give the filter 1, 2, 3.
        if (activeTypes.isEmpty()) {
            config.competitorIdFilter = null;
            config.excludeDnfFromScoring = false;
            return;
        }
        config.excludeDnfFromScoring = true;
        var competitorIds = new LinkedHashSet<Long>();
        for (String type : activeTypes) {
            // A type with no entry in membershipFilters contributes no ids.
            var ids = eventState.membershipFilters.get(type);
            if (ids != null) {
                competitorIds.addAll(ids);
            }
        }
        if (competitorIds.isEmpty()) {
            // No members found for the checked types; use a sentinel ID so nothing matches.
            var sentinel = new ArrayList<com.dormerix.timing_core.dto.ID>(1);
            sentinel.add(new com.dormerix.timing_core.dto.ID(-1L));
            config.competitorIdFilter = sentinel;
        } else {
            var list = new ArrayList<com.dormerix.timing_core.dto.ID>(competitorIds.size());
            for (Long id : competitorIds) {
                list.add(new com.dormerix.timing_core.dto.ID(id));
            }
            config.competitorIdFilter = list;
        }
    }

    private void openClassSelectionModal(TimingTableConfig config, EmptyCallback callback) {
        // This requires the bar to be in a scene. It is reached only from handlers of controls
        // that are being shown.
        Stage stage = (Stage) getScene().getWindow();

        // The modal gets the current selection, and its result callback replaces that selection in
        // place.
        ClassSelectionModal modal = new ClassSelectionModal(stage, allClasses, selectedClassIds, result -> {
            selectedClassIds.clear();
            selectedClassIds.addAll(result);

            // Convert local IDs to timing_core IDs for config
            if (!result.isEmpty() && result.size() != allClasses.size()) {
                List<com.dormerix.timing_core.dto.ID> coreIds = new ArrayList<>();
                for (ID id : result) {
                    coreIds.add(id.toTimingID());
                }
                config.classIdFilter = coreIds;
            } else {
                config.classIdFilter = null;
            }

            updateEditButtonText();
            updateShowAllCheckbox();
            callback.call();
        });

        modal.show();
    }

    private void updateEditButtonText() {
        editClassesButton.setText("Edit (" + selectedClassIds.size() + ")");
    }

    private void updateShowAllCheckbox() {
        // Checks both size and membership, so a same-sized list with different ids does not count
        // as all selected.
        boolean isAllSelected = selectedClassIds.size() == allClasses.size() &&
                selectedClassIds.containsAll(allClasses.stream().map(UICompClass::getId).toList());
        showAllClassesCheckBox.setSelected(isAllSelected);
        editClassesButton.setDisable(isAllSelected);
    }

    // Getters
    public FilterOption getSelectedFilter() {
        return selectedFilter;
    }

    /**
     * When the selection is a segment or any other non-day option, this returns a new all-days
     * option.
     */
    public DayFilterOption getSelectedDayFilter() {
        if (selectedFilter instanceof DayFilterOption) {
            return (DayFilterOption) selectedFilter;
        }
        return DayFilterOption.createAllDaysFilter();
    }

    /**
     * Returns a copy, so callers cannot change the internal selection.
     */
    public List<ID> getSelectedClassIds() {
        return new ArrayList<>(selectedClassIds);
    }

    public Long getCutoffTimeMs() {
        return cutoffTimeMs;
    }

    public void setCutoffTimeMs(Long cutoffTimeMs) {
        this.cutoffTimeMs = cutoffTimeMs;
    }

    public ID getSingleClassIdFilter() {
        return singleClassIdFilter;
    }

    public void setSingleClassIdFilter(ID classId) {
        this.singleClassIdFilter = classId;
    }

    // Setters
    public void setDayFilter(DayFilterOption dayFilter) {
        this.selectedFilter = dayFilter;
    }

    public void setFilter(FilterOption filter) {
        this.selectedFilter = filter;
    }

    /**
     * Creates a non-UI filter controller that just holds filter state.
     */
    public static ResultsFilter createFilterOnly() {
        return new ResultsFilter();
    }

    // Private constructor for filter-only mode
    private ResultsFilter() {
        // In filter-only mode there are no controls and both class lists stay empty, so
        // getSelectedClassIds returns an empty list.
        super();
        dayFilterComboBox = null;
        showAllClassesCheckBox = null;
        editClassesButton = null;
        selectedFilter = DayFilterOption.createAllDaysFilter();
    }
}
