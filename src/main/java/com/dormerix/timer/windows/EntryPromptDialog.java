/*
 * Shows a window where each keystroke in a search field rebuilds a ranked list of event entries,
 * and the user picks one entry plus an optional class from a combo box. A leading number limits
 * the search to entries with that vehicle number, with an optional class fragment after it. When
 * that finds nothing, or there is no number, every entry in the event is scored against the text
 * instead. The selectedEntry field is kept in step by the list's selection listener, the Up/Down
 * shortcuts and the search handler, and updateClassComboBoxSelection copies its class into the
 * combo box. Select and Cancel close the stage before calling the result callback, and Select also
 * records the entry per vehicle number so it is listed first next time.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Callback2P;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.VehicleColorUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Dialog that allows the user to search for and select an event entry.
 * <p>
 * If the user chooses to manually override the class the entry is using, they can enter that class here too.
 **/
public class EntryPromptDialog
{
    /**
     * Assigned only in the constructor, just before the stage is shown, so it can still point at a
     * dialog that has since closed; isShowing tells the two apart.
     */
    private static EntryPromptDialog mostRecentInstance;
    private final EventState eventState;
    private final Stage stage;
    
    /**
     * Shown by the list whenever searchingEntries is empty, both before any typing and when a
     * search matches nothing.
     */
    private static final String START_TYPING_MESSAGE = "Start searching to show entries...";

    /**
     * Backed by searchingEntries (set in the constructor), so adding to or clearing that list is
     * what redraws the view.
     */
    private final ListView<UIEventEntryReadable> entriesListView = new ListView<>();
    private final ObservableList<UIEventEntryReadable> searchingEntries = FXCollections.observableArrayList();
    private final ComboBox<UICompClass> classComboBox = new ComboBox<>();
    
    /**
     * Name of the placeholder class placed first in the combo box; the converter, the Add-New
     * listener and the Select action all recognise that item by this name, not by its id.
     */
    private static final String ADD_NEW_CLASS_OPTION = "Add New...";
    
    /**
     * Entry currently highlighted, mirrored into the class combo box; the Select action ignores it
     * and reads the list's selected index instead.
     */
    private UIEventEntry selectedEntry = null;

    /** Backing control - exposed through a getter */
    private TextField searchTextField;
    
    /** Backing control - exposed through a getter */
    private Button selectButton;

    /**
     * Create the dialog
     * @param eventState
     * @param resultCallback - UIEventEntry is result, a UICompClass is the overridden class and if the outer UICompClass is not null,
     *     a new override class (either a new class set or an existing class) has been applied to the selected entry.  Otherwise the passed
     *     UIEventEntry has the class default for the existing/current compClassId
     */
    public EntryPromptDialog(EventState eventState, Callback2P<UIEventEntry, UICompClass> resultCallback)
    {
        this.eventState = eventState;
        // Must be bound before any search runs, since the key handler only ever edits
        // searchingEntries.
        entriesListView.setItems(searchingEntries);
        
        // Each cell reuses one label, spacer and swatch; the spacer grows so the swatch sits at
        // the right edge of the row.
        entriesListView.setCellFactory(view ->
        {
            return new ListCell<EntryPromptDialog.UIEventEntryReadable>()
            {
                private final Label label = new Label();
                private final Rectangle colorSwatch   = new Rectangle(16, 16);
                private final javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
                private final HBox container  = new HBox(6, label, spacer, colorSwatch);
                {
                    HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
                    container.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                    
                    // rounded edges on swatch
                    colorSwatch.setArcWidth(3);
                    colorSwatch.setArcHeight(3);
                    // thin border around the swatch
                    colorSwatch.setStroke(javafx.scene.paint.Color.gray(0.6));    // light grey
                    colorSwatch.setStrokeWidth(0.5);
                }

                @Override 
                protected void updateItem(UIEventEntryReadable item, boolean empty)
                {
                    // super.updateItem must run first so the cell's empty/item state is current
                    // before the graphic is chosen.
                    super.updateItem(item, empty);

                    // Cells are recycled, so an empty cell must drop its graphic or it would keep
                    // showing the last entry drawn in it.
                    if (empty || item == null)
                    {
                        setGraphic(null);
                    }
                    else
                    {
                        label.setText(item.toString());
                        UIVehicle vehicle = item.entry.getVehicle(eventState);
                        // A missing vehicle passes null to parse; whenever no color comes back the
                        // swatch is hidden, so a reused cell never shows the previous entry's
                        // fill.
                        Color color = VehicleColorUtil.parse(
                                                vehicle != null
                                                 ? vehicle.getColor() : null);

                        // Visibility is set in both branches because a recycled cell may have had
                        // the swatch hidden or shown before.
                        if (color != null)
                        {
                            colorSwatch.setFill(color);
                            colorSwatch.setVisible(true);
                        }
                        else
                        {
                            colorSwatch.setVisible(false);
                        }
                        setGraphic(container);
                    }
                }
            };
        });

        stage = new Stage();
        VBox root = new VBox(10);
        HBox buttonBox = new HBox(10);

        VBox windowLayout = new VBox(20);
        windowLayout.setPadding(new javafx.geometry.Insets(0,0,10,0));
        
        BorderPane contentPane = new javafx.scene.layout.BorderPane();
        contentPane.setCenter(windowLayout);
        contentPane.setBottom(root); // contains classComboBox + buttonBox
        contentPane.setPadding(new javafx.geometry.Insets(10));
        
        Scene scene = new Scene(contentPane, 450, 400);
                                
        // Enter, Escape, Up and Down below are registered through this manager, and handling
        // inside text inputs is turned on so they can act while the search field has focus.
        ShortcutManager sm = new ShortcutManager(scene);
        sm.setAllowHandleInTextInputs(true);

        searchTextField = new TextField();
        searchTextField.setPromptText("Enter car #, driver, vehicle, or '# class' (e.g. '99 MF')...");

        // Rebuilds the result list from scratch on every keystroke; entryIncluded records which
        // entries have been added during this one rebuild.
        searchTextField.setOnKeyTyped(event ->
        {
            Set<UIEventEntry> entryIncluded = new HashSet<>();
            searchingEntries.clear();
            
            // Removing '#' makes "#99 MF" and "99 MF" identical; blank text leaves the list
            // cleared, so the placeholder shows.
            String search = searchTextField.getText().replaceAll("#", "").trim();

            if (search.isEmpty()) 
            {
                return;
            }
            
            // Check if pattern is "number + class" for number-first search
            Integer searchNumber = null;
            String classPart = null;
            // Splits into at most two parts: "99 mf" gives number 99 and class "MF"; "99" gives 99
            // with no class; "smith 99" fails parseInt on "smith", so both stay null and only the
            // general search runs.
            String[] parts = search.split("\\s+", 2);
            
            try 
            {
                searchNumber = Integer.parseInt(parts[0]);
                if (parts.length > 1) 
                {
                    classPart = parts[1].trim().toUpperCase();
                }
            } 
            catch (NumberFormatException e) 
            {
                // Not a number-first pattern, proceed with normal search
            }
            
            if (searchNumber != null) 
            {
                // Number-first search: get all entries for this number
                List<UIEventEntry> entriesForNumber = UIEventEntry.getAllByVehicleNumber(eventState, searchNumber);
                
                Map<UIEventEntry, Integer> scoredEntries = new HashMap<>();
                for (UIEventEntry entry : entriesForNumber) 
                {
                    int score;
                    
                    // A class fragment keeps an entry only when it is a case-insensitive substring
                    // of its short or full class name; entries with no class are dropped.
                    if (classPart != null)
                    {
                        // Only include entries that match the class
                        UICompClass entryClass = entry.getCompClass(eventState);
                        
                        if (entryClass != null)
                        {
                            String shortName = entryClass.getNameShort();
                            String name = entryClass.getName();
                            
                            if (!((shortName != null && shortName.toUpperCase().contains(classPart)) ||
                                  (name != null && name.toUpperCase().contains(classPart))))
                            {
                                continue; // Skip entries that don't match the class
                            }
                        }
                        else
                        {
                            continue; // Skip entries without a class
                        }
                    }

                    // On the number path every entry that passes the class filter is kept whatever
                    // its score, unlike the general pass below, which needs a score above zero.
                    // The full text, class included, is what gets scored.
                    score = entry.matchesSearchQuery(eventState, search);
                    scoredEntries.put(entry, score);
                    entryIncluded.add(entry);
                }
                
                // Sort by score (descending) and add to searchingEntries
                List<UIEventEntry> sortedEntries = scoredEntries.entrySet().stream()
                    .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                    .map(e -> e.getKey())
                    .collect(Collectors.toList());
                
                // Reorder sortedEntries if there is a last selected entry for this number
                if (sortedEntries.size() > 1)
                {
                    // The entry last chosen for this number is moved to the front. remove returns
                    // false when it is not among the candidates, for example when the class filter
                    // dropped it, and then the order is kept.
                    UIEventEntry lastSelected = eventState.lastSelectedByNumber.get(searchNumber);

                    if (lastSelected != null && sortedEntries.remove(lastSelected))
                    {
                        sortedEntries.add(0, lastSelected);
                    }
                }
                for (UIEventEntry entry : sortedEntries) 
                {
                    searchingEntries.add(new UIEventEntryReadable(entry));
                }
            }
            
            // Also runs when the number path found nothing. For example, "99 XYZ" with no matching
            // class falls through to scoring every entry against "99 XYZ".
            if (searchNumber == null || searchingEntries.isEmpty())
            {
                Map<UIEventEntry, Integer> scoredEntries = new HashMap<>();

                for (UIEventEntry entry : eventState.entries)
                {
                    int score = entry.matchesSearchQuery(eventState, search);

                    if (score > 0)
                    {
                        // add returns false for an entry already counted, so an entry that appears
                        // twice in eventState.entries is listed once.
                        if (entryIncluded.add(entry))
                        {
                            scoredEntries.put(entry, score);
                        }
                    }
                }

                // Sort by score (descending) and add to searchingEntries
                List<UIEventEntry> sortedEntries = scoredEntries.entrySet().stream()
                    .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                    .map(e -> e.getKey())
                    .collect(Collectors.toList());
                
                for (UIEventEntry entry : sortedEntries)
                {
                    searchingEntries.add(new UIEventEntryReadable(entry));
                }
            }

            // The top result is highlighted at once so Enter can pick it straight from the search
            // field. With no results, the earlier selectedEntry and combo value are left
            // unchanged.
            if (!searchingEntries.isEmpty()) 
            {
                // Default selection - first entry
                entriesListView.getSelectionModel().select(searchingEntries.get(0));
                // Update selectedEntry directly
                selectedEntry = searchingEntries.get(0).entry;
                updateClassComboBoxSelection();
            }
        });

        Label placeholderText = new Label();
        placeholderText.setText(START_TYPING_MESSAGE);
        entriesListView.setPlaceholder(placeholderText);
        
        // Reads eventState.compClasses, so it must run after eventState has been assigned above.
        setupClassComboBox();

        Label classLabel = new Label("Override Entry Class:");
        HBox classHbox = new HBox(10, classLabel, classComboBox);
        classHbox.setPadding(new javafx.geometry.Insets(10,0,0,0));
        classHbox.setAlignment(Pos.CENTER_LEFT);

        windowLayout.getChildren().addAll( searchTextField, entriesListView);
        
        // Select Button
        selectButton = sm.createButton( 
                new KeyCodeCombination(KeyCode.ENTER), 
                "Select", 
                () ->
                {
                    // Works from the list's selected index, bounds-checked against
                    // searchingEntries, rather than from the selectedEntry field.
                    MultipleSelectionModel<UIEventEntryReadable> selectionModel = entriesListView.getSelectionModel();

                    if (selectionModel == null)
                    {
                        return;
                    }
                    
                    int selectedIndex = selectionModel.getSelectedIndex();
                    
                    if (selectedIndex >= 0 && selectedIndex < searchingEntries.size()) 
                    {
                        UIEventEntryReadable selectedEntry = searchingEntries.get(selectedIndex);
                        
                        if (selectedEntry != null) 
                        {
                            // Check if a different class is selected than what the entry currently has
                            UICompClass selectedClass = classComboBox.getValue();
                            
                            // Reports null when the combo still shows the entry's own class, so
                            // the callback sees a class only for a real override. Entry in class A
                            // with combo on A gives null; combo on B gives B.
                            if (selectedClass != null && selectedClass.getId().equals(selectedEntry.entry.getCompClassId()) && 
                                    !ADD_NEW_CLASS_OPTION.equals(selectedClass.getName()))
                            {
                                // Don't notify a new class override.
                                selectedClass = null;
                            }
                            
                            // Stored per vehicle number and read back by the number search to list
                            // this entry first.
                            Integer entryNumber = selectedEntry.entry.getVehicleNumber();
                            
                            if (entryNumber != null)
                            {
                                eventState.lastSelectedByNumber.put(entryNumber, selectedEntry.entry);
                            }
                            
                            // The stage is closed before the callback runs, so the callback always
                            // runs with this dialog already gone.
                            StageCloseManager.close(stage);
                            resultCallback.call(selectedEntry.entry, selectedClass);
                        }
                    }
                });

        // Cancel Button
        Button closeButton = sm.createButton(
                new KeyCodeCombination(KeyCode.ESCAPE), 
                "Cancel", 
                () -> 
                {
                    StageCloseManager.close(stage);
                    // Cancel reports (null, null), which the single-argument constructor passes on
                    // as a null entry.
                    resultCallback.call(null, null); // No entry selected when canceling
                });
     
        // The index-0 check comes before the focus check, so Up on the first row returns to the
        // search field even when the list has focus.
        sm.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.UP), "Up", () ->
        {
            if (entriesListView.getSelectionModel().getSelectedIndex() == 0) 
            {
                searchTextField.requestFocus();
                return;
            }

            // Don't handle here if focus is in the list - let default handling work
            if (entriesListView.isFocused()) 
            {
                return;
            }
            
            int selectedEntryIndex = entriesListView.getSelectionModel().getSelectedIndex();

            // Reached only from outside the list, typically the search field: steps up one row and
            // moves focus into the list.
            if (searchingEntries.size() > 1 && selectedEntryIndex > 0)
            {
                entriesListView.getSelectionModel().select(selectedEntryIndex - 1);
                entriesListView.requestFocus();
                selectedEntry = searchingEntries.get(selectedEntryIndex - 1).entry;
                updateClassComboBoxSelection();
            }
        }));
        
        // Down from outside the list moves focus into it; once the list has focus its own key
        // handling takes over.
        sm.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.DOWN), "Down", () ->
        {
            // Don't handle here if focus is in the list - let default handling work
            if (entriesListView.isFocused()) return;
            
            int selectedIndex = entriesListView.getSelectionModel().getSelectedIndex();
            
            if (searchingEntries.isEmpty() || selectedIndex > searchingEntries.size()-1)
            {
                return;
            }
            
            // If focus was in the search field, stay on the current result
            if (searchTextField.isFocused())
            {
                // The decrement cancels the +1 below, so from the search field with row 0
                // highlighted, Down gives 0 - 1 + 1 = 0 and focuses the already highlighted first
                // result instead of skipping it.
                selectedIndex--;
            }
            
            // Capped at the last row, so Down on the final entry keeps it selected.
            int newSelectedIndex = Math.min(selectedIndex + 1, searchingEntries.size() - 1);
            entriesListView.getSelectionModel().select(newSelectedIndex);
            entriesListView.requestFocus();
            selectedEntry = searchingEntries.get(newSelectedIndex).entry;
            updateClassComboBoxSelection();
        }));
        
        // Add listener to update selected entry when selection changes
        entriesListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) ->
        {
            if (newSelection != null)
            {
                selectedEntry = newSelection.entry;
                updateClassComboBoxSelection();
            }
        });
        

        buttonBox.getChildren().addAll(selectButton, closeButton);
        root.getChildren().addAll(classHbox, buttonBox);

        stage.setTitle("Select Entry");
        stage.setScene(scene);
        // Set before show so the instance is reachable as soon as the window appears.
        EntryPromptDialog.mostRecentInstance = this;
        stage.show();
        // Deferred with runLater so centering happens after show() has returned.
        Platform.runLater(() -> stage.centerOnScreen());
    }
    
    /**
     * Create the dialog
     * @param eventState
     * @param resultCallback - receives the selected UIEventEntry, or null when cancelled; any class override is ignored.
     */
    public EntryPromptDialog(EventState eventState, Callback<UIEventEntry> resultCallback)
    {
        // Adapts a one-argument callback by dropping the class; the entry is null on cancel.
        this(eventState, (entry, uicc) -> resultCallback.call(entry));
    }

    /**
     * Fills the combo box once: the Add New item first, then the event's classes. It also sets how
     * items are displayed and wires the Add New item to open AddClassWindow.
     */
    private void setupClassComboBox()
    {
        // Populate combo box with all available classes
        ObservableList<UICompClass> classOptions = FXCollections.observableArrayList();
        
        // Add the "Add New..." special option at the top
        classOptions.add(new UICompClass(new CreateCompClassSchema().nameShort("NEW").name(ADD_NEW_CLASS_OPTION), ID.createLocal()));
        
        // The items list is filled here only once; after this, only classes created through Add
        // New are appended.
        classOptions.addAll(eventState.compClasses);
        classComboBox.setItems(classOptions);
        
        // Set up string converter to display class name instead of toString()
        classComboBox.setConverter(new StringConverter<UICompClass>()
        {
            @Override
            public String toString(UICompClass uiCompClass)
            {
                if (uiCompClass == null) return "";
                // The Add New item shows just its name; any other class shows as "short - name",
                // e.g. "A - Alpha".
                if (Objects.equals(uiCompClass.getName(), ADD_NEW_CLASS_OPTION))
                {
                    return ADD_NEW_CLASS_OPTION;
                }
                return uiCompClass.getNameShort() + " - " + uiCompClass.getName();
            }
            
            @Override
            public UICompClass fromString(String string)
            {
                return null; // Not needed since editable is false
            }
        });
        
        // Add listener for "Add New..." selection
        classComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) ->
        {
            // Choosing Add New opens AddClassWindow, and its result decides what the combo box
            // shows next.
            if (newValue != null && Objects.equals(newValue.getName(), ADD_NEW_CLASS_OPTION))
            {
                // Open AddClassWindow
                new AddClassWindow(eventState, ddto -> 
                {
                    // A new class is appended at the end and selected; that fires this listener
                    // again with a normal class, so no second window opens.
                    if (ddto != null)
                    {
                        // Class was added, select it in the combo box
                        classComboBox.getItems().add(ddto);
                        classComboBox.setValue(ddto);
                    }
                    else
                    {
                        // User cancelled, go back to the highlighted entry (if any)
                        if (selectedEntry != null)
                        {
                            // On cancel the combo goes back to the highlighted entry's class, or
                            // to nothing, so Add New does not stay selected.
                            updateClassComboBoxSelection();
                        }
                        else
                        {
                            classComboBox.getSelectionModel().clearSelection();
                        }
                    }
                    
                }).showWindow();
            }
        });
        
        // No default selection - will be set when entries are selected
        
        classComboBox.setPrefWidth(250);
    }
    
    /**
     * Linear search of the combo items by class id. It does nothing when no entry is highlighted,
     * and clears the combo when the entry has no class or its class is not listed.
     */
    private void updateClassComboBoxSelection()
    {
        if (selectedEntry != null)
        {
            ID entryClassId = selectedEntry.getCompClassId();
            if (entryClassId != null)
            {
                // Find and select the class that matches the entry's compClassId
                for (UICompClass compClass : classComboBox.getItems())
                {
                    if (Objects.equals(compClass.getId(), entryClassId))
                    {
                        classComboBox.setValue(compClass);
                        return;
                    }
                }
            }
            // If no entry class or class not found, clear selection
            classComboBox.getSelectionModel().clearSelection();
        }
    }
    
    public static EntryPromptDialog getMostRecentInstance()
    {
        return mostRecentInstance;
    }
    
    public boolean isShowing()
    {
        // stage is assigned in the constructor, so in practice this reports whether the window is
        // still open.
        return stage != null && stage.isShowing();
    }
    
    public TextField getSearchTextField()
    {
        return searchTextField;
    }
    
    public Button getSelectButton()
    {
        return selectButton;
    }
    
    public ListView<UIEventEntryReadable> getEntriesListView()
    {
        return entriesListView;
    }
    
    /**
     * Returns the live list behind the view: changes appear on screen, and the next keystroke
     * replaces its contents.
     */
    public ObservableList<UIEventEntryReadable> getSearchingEntries()
    {
        return searchingEntries;
    }

    /** Internal helper class to print entries out prettily */
    private class UIEventEntryReadable
    {
        /**
         * The wrapped entry; the cell factory reads it for the vehicle color, and Select and the
         * selection listener read it to get the chosen entry.
         */
        UIEventEntry entry;
        
        public UIEventEntryReadable(UIEventEntry entry)
        {
            this.entry = entry;
        }
        
        @Override
        public String toString()
        {
            // Used as the cell label text; it is formatted against the current date, read again on
            // each call.
            return entry.toReadable(eventState, true, true, LocalDate.now());
        }
    }
}
