/*
 * Opens a window that splits an event's entries into numbered run groups and shows them as a tree
 * of groups and class counts. The constructor builds a segment filter and a max-entries field.
 * Each change to either, plus a first call with null, runs render, which rebuilds everything from
 * eventState.entries and the shared selectedSegments list. render filters entries by segment,
 * sorts them by class priority, packs whole classes into groups no bigger than the limit, then
 * replaces the tree root and the total label. compareClasses and getClassPriority supply the sort
 * order, and TreeNodeData carries the name and count shown in each row.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.SegmentOptionsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

@SuppressWarnings("unchecked")
public class RunGroupsWindow {

    private final EventState eventState;
    private final TreeTableView<TreeNodeData> treeTable = new TreeTableView<>();
    private final VBox topArea = new VBox(10);
    private final HBox topStats = new HBox(3);
    /**
     * Mirror of the combo box's checked segments; the listener refills it before each render, and
     * render reads it for filtering, for the placeholder text and for the Filtered marker.
     */
    private final ObservableList<UIEventSegment> selectedSegments = FXCollections.observableArrayList();
    /**
     * Its raw text is read again on every render, including those triggered by segment changes, so
     * a typed but unapplied limit takes effect as soon as the segment selection changes.
     */
    private TextField maxEntriesInput;

    public RunGroupsWindow(EventState eventState) {
        this.eventState = eventState;
        Stage stage = StageProvider.createStage();
        BorderPane root = new BorderPane();
        Scene scene = new Scene(root, 860, 480);

        stage.setTitle("Sideways Data - Run Groups - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);

        // Max entries filter
        Label maxEntriesLabel = new Label("Max Entries Per Group:");
        maxEntriesInput = new TextField();
        maxEntriesInput.setPromptText("Enter a number");
        maxEntriesInput.setMaxWidth(100);
        // Pressing Enter in the field and clicking Apply do the same thing; the text is parsed
        // inside render, so non-numeric text means no limit.
        maxEntriesInput.setOnAction(e -> render(maxEntriesInput.getText()));
        Button applyButton = new Button("Apply");
        applyButton.setOnAction(e -> render(maxEntriesInput.getText()));

        // Segment filter
        SegmentOptionsProvider segmentOptionsProvider = new SegmentOptionsProvider(eventState);
        CheckComboBox<UIEventSegment> segmentComboBox = new CheckComboBox<>(segmentOptionsProvider.segmentOptionsList);
        segmentComboBox.setTitle("Filter by segments");
        segmentComboBox.setConverter(new StringConverter<>() {
            @Override public String toString(UIEventSegment segment) {
                if (segment == null) return "";
                String display = segment.getName();
                if (segment.getDescription() != null && !segment.getDescription().isEmpty()) {
                    display += " - " + segment.getDescription();
                }
                return display;
            }
            // The combo box only displays segments, so text is never parsed back into a segment
            // here.
            @Override public UIEventSegment fromString(String s) { return null; }
        });
        segmentComboBox.getCheckModel().getCheckedItems().addListener(new ListChangeListener<>() {
            @Override public void onChanged(Change<? extends UIEventSegment> c) {
                var checkedItems = segmentComboBox.getCheckModel().getCheckedItems();
                // Copying the checked items before render keeps the filter in step with the combo;
                // the title then shows the default text, the single segment's name, or a count
                // such as "3 Selected Segments".
                selectedSegments.setAll(checkedItems);
                if (checkedItems.isEmpty()) {
                    segmentComboBox.setTitle("Filter by segments");
                } else if (checkedItems.size() == 1) {
                    segmentComboBox.setTitle(checkedItems.get(0).getName());
                } else {
                    segmentComboBox.setTitle(checkedItems.size() + " Selected Segments");
                }
                render(maxEntriesInput.getText());
            }
        });

        // Layout
        Label segmentFilterLabel = new Label("Filter by Segments:");
        HBox segmentFilterBox = new HBox(10, segmentFilterLabel, segmentComboBox);
        segmentFilterBox.setAlignment(Pos.CENTER_LEFT);

        HBox maxEntriesBox = new HBox(10, maxEntriesLabel, maxEntriesInput, applyButton);
        maxEntriesBox.setAlignment(Pos.CENTER_LEFT);

        VBox filtersVBox = new VBox(10, segmentFilterBox, maxEntriesBox);
        filtersVBox.setPadding(new Insets(10));

        topStats.setAlignment(Pos.CENTER);
        topStats.setPadding(new Insets(0, 0, 10, 0));
        topArea.getChildren().addAll(filtersVBox, topStats);
        root.setTop(topArea);

        setupTreeTable();
        root.setCenter(treeTable);

        // First render with no limit: parseMaxEntries turns null into Integer.MAX_VALUE, so every
        // entry that has a class lands in Group 1.
        render(null);
    }

    private void setupTreeTable() {
        TreeTableColumn<TreeNodeData, String> nameCol = new TreeTableColumn<>("Group / Class");
        // Both columns read the properties held by each row's TreeNodeData; asObject adapts the
        // int property to the Integer column type.
        nameCol.setCellValueFactory(p -> p.getValue().getValue().nameProperty());
        nameCol.setPrefWidth(300);

        TreeTableColumn<TreeNodeData, Integer> countCol = new TreeTableColumn<>("Count");
        countCol.setCellValueFactory(p -> p.getValue().getValue().countProperty().asObject());
        countCol.setPrefWidth(100);

        treeTable.getColumns().addAll(nameCol, countCol);
    }

    private void render(String maxEntriesStr) {
        final int maxEntries = parseMaxEntries(maxEntriesStr);
        // TreeMap keeps groups in numeric order (e.g. "Group 1", "Group 2").
        // The comparator extracts the number so insertion order doesn't matter.
        TreeMap<String, List<UIEventEntry>> runGroups = new TreeMap<>(
            Comparator.comparingInt(s -> {
                // Example: "Group 10" yields 10 and sorts after "Group 2", where plain string
                // order would put it first. Keys whose remainder is not an integer all yield
                // Integer.MAX_VALUE and compare equal, which a TreeMap treats as one key; the keys
                // built below are always "Group N".
                try { return Integer.parseInt(s.replace("Group ", "").trim()); }
                catch (NumberFormatException e) { return Integer.MAX_VALUE; }
            }));

        // --- Filter entries by selected segments ---
        // An entry passes if it has at least one of the selected segments assigned.
        // If no segments are selected, all entries pass.
        List<UIEventEntry> filteredEntries = new ArrayList<>();
        for (UIEventEntry entry : eventState.entries) {
            boolean include = true;
            if (!selectedSegments.isEmpty()) {
                include = false;
                // With any segment checked, an entry with null or empty segment IDs can never
                // match and is dropped; the nested loops stop at the first ID equal to any checked
                // segment's ID.
                if (entry.getSegmentIds() != null && !entry.getSegmentIds().isEmpty()) {
                    for (UIEventSegment selectedSegment : selectedSegments) {
                        for (ID segmentId : entry.getSegmentIds()) {
                            if (segmentId.equals(selectedSegment.getId())) {
                                include = true;
                                break;
                            }
                        }
                        if (include) break;
                    }
                }
            }
            if (include) {
                filteredEntries.add(entry);
            }
        }

        // --- Sort: non-null comp classes by priority, null comp classes last ---
        filteredEntries.sort(Comparator.comparing(
                (UIEventEntry entry) -> entry.getCompClass(eventState),
                Comparator.nullsLast(this::compareClasses)));
        // Counted before grouping, so the total label includes filtered entries whose class is
        // null even though they appear in no group.
        int entryCount = filteredEntries.size();

        // --- Build run groups ---
        // Entries are sorted by class. We walk through classes in order and pack them
        // into groups up to maxEntries per group.
        // Entries with no comp class are left out of the groups.
        int groupNumber = 1;
        List<UIEventEntry> currentGroup = new ArrayList<>();
        int currentGroupSize = 0;

        // Assign entries to groups, keeping classes together.
        for (UIEventEntry entry : new ArrayList<>(filteredEntries)) {
            UICompClass compClass = entry.getCompClass(eventState);
            if (compClass == null) {
                continue;
            }

            // How many entries share this exact comp class?
            int entriesWithClass = (int) filteredEntries.stream()
                    .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
                    .count();

            // If adding this class would exceed maxEntries, start a new group.
            if (currentGroupSize + entriesWithClass > maxEntries || entriesWithClass > maxEntries) {
                if (!currentGroup.isEmpty()) {
                    runGroups.put("Group " + groupNumber++, new ArrayList<>(currentGroup));
                    currentGroup.clear();
                    currentGroupSize = 0;
                }
                // A class larger than the limit gets a group of its own; classes are never split.
                if (entriesWithClass > maxEntries) {
                    List<UIEventEntry> classEntries = filteredEntries.stream()
                            .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
                            .collect(Collectors.toList());
                    runGroups.put("Group " + groupNumber++, classEntries);
                    // Removing the class keeps its later entries from being counted or placed
                    // again; currentGroup stays empty for the next class.
                    filteredEntries.removeAll(classEntries);
                    continue;
                }
            }

            // Add all entries of this class to the current group.
            List<UIEventEntry> classEntries = filteredEntries.stream()
                    .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
                    .collect(Collectors.toList());
            currentGroup.addAll(classEntries);
            currentGroupSize += entriesWithClass;
            filteredEntries.removeAll(classEntries);
        }

        // Flush the last group.
        if (!currentGroup.isEmpty()) {
            // The list is stored without copying because currentGroup is not used after the loop.
            runGroups.put("Group " + groupNumber++, currentGroup);
        }

        // --- Build the tree ---
        if (runGroups.isEmpty()) {
            Label placeholder = new Label();
            // runGroups is empty when no filtered entry has a comp class. The message depends on
            // whether a segment filter is active and, if not, on whether the event has any entries
            // at all.
            if (selectedSegments.isEmpty()) {
                if (eventState.entries.isEmpty()) {
                    placeholder.setText("No entries in this event");
                } else {
                    placeholder.setText("No entries have segments assigned. Assign segments to entries before creating run groups.");
                }
            } else {
                placeholder.setText("No entries have been assigned to the selected segment(s)");
            }
            placeholder.setStyle("-fx-text-fill: gray; -fx-font-size: 14px;");
            treeTable.setPlaceholder(placeholder);
            // Clearing the root makes the table show the placeholder instead of the previous
            // render's tree.
            treeTable.setRoot(null);
        } else {
            treeTable.setPlaceholder(null);
            // The root row's count is the number of groups, and each group row's count is its
            // number of entries.
            TreeItem<TreeNodeData> rootItem = new TreeItem<>(new TreeNodeData("Run Groups", runGroups.size()));
            rootItem.setExpanded(true);

            runGroups.forEach((groupName, groupEntries) -> {
                TreeItem<TreeNodeData> groupTreeItem = new TreeItem<>(new TreeNodeData(groupName, groupEntries.size()));
                groupTreeItem.setExpanded(true);

                // Count entries per class name within the group.
                Map<String, Long> classCounts = groupEntries.stream()
                        .filter(e -> e.getCompClass(eventState) != null)
                        .collect(Collectors.groupingBy(e -> e.getCompClass(eventState).getNameShort(), Collectors.counting()));
                classCounts.forEach((name, count) -> {
                    TreeItem<TreeNodeData> classItem = new TreeItem<>(new TreeNodeData(name, count.intValue()));
                    groupTreeItem.getChildren().add(classItem);
                });

                rootItem.getChildren().add(groupTreeItem);
            });
            treeTable.setRoot(rootItem);
        }

        // Update stats label.
        topStats.getChildren().clear();
        String filterIndicator = selectedSegments.isEmpty() ? "" : " (Filtered)";
        Label totalLabel = new Label("Total Entries: " + entryCount + filterIndicator);
        totalLabel.setStyle("-fx-font-weight: bold");
        topStats.getChildren().add(totalLabel);
    }

    // ---------------------------------------------------------------------------
    // Class sorting
    // ---------------------------------------------------------------------------
    // Classes are ordered by getClassPriority (lower first), then alphabetically.
    // The priority starts at 0 for names ending in F, R or 2, at 10 for names ending
    // in SxS and at 1 otherwise; names starting with S, P or M add 0, 1 or 2.
    // Names with any other first letter sort after all of these.
    private int compareClasses(UICompClass a, UICompClass b) {
        // In render, nullsLast handles null classes before this comparator is reached, so this
        // guard only matters for direct calls.
        if (a == null || b == null) return 0;
        int aRank = getClassPriority(a.getNameShort());
        int bRank = getClassPriority(b.getNameShort());
        if (aRank != bRank) return Integer.compare(aRank, bRank);
        // Equal priorities fall back to case-sensitive String ordering of the short names, which
        // also orders all the Integer.MAX_VALUE names among themselves.
        return a.getNameShort().compareTo(b.getNameShort());
    }

    private int getClassPriority(String nameShort) {
        int base = 1;
        // Requires a non-null name. Worked examples: "SF" ends in F and starts with S, giving 0;
        // "P2" gives 0+1 = 1; "MSxS" gives 10+2 = 12; "SA" gives 1; "X2" gives Integer.MAX_VALUE
        // whatever its ending.
        if (nameShort.endsWith("SxS")) base = 10;
        else if (nameShort.endsWith("F") || nameShort.endsWith("R") || nameShort.endsWith("2")) base = 0;

        if (nameShort.startsWith("S")) return base;
        if (nameShort.startsWith("P")) return base + 1;
        if (nameShort.startsWith("M")) return base + 2;
        return Integer.MAX_VALUE;
    }

    private int parseMaxEntries(String input) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            // Null (from the constructor's first render), blank and non-numeric text all land
            // here; zero and negative numbers parse and are used as given.
            return Integer.MAX_VALUE; // No limit if invalid input
        }
    }

    // Helper class for TreeTableView data
    private static class TreeNodeData {
        /**
         * Rows hold JavaFX properties so the column cell value factories can return them directly.
         */
        private final SimpleStringProperty name;
        private final SimpleIntegerProperty count;

        public TreeNodeData(String name, int count) {
            this.name = new SimpleStringProperty(name);
            this.count = new SimpleIntegerProperty(count);
        }

        public SimpleStringProperty nameProperty() { return name; }
        public SimpleIntegerProperty countProperty() { return count; }
    }
}
