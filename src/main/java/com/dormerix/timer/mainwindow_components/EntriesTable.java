/*
 * Builds the entries screen: an editable JavaFX table of UIEventEntry rows with a stat bar above
 * it and a toolbar of Add, Find and Check In buttons with matching keyboard shortcuts. Most cell
 * edits write the new value onto the row object and then report it through
 * AppEvent.editEventEntry, and some also redraw the row. Cell values are computed when read, from
 * the row and an EventState, so what a cell shows depends on which EventState it reads. update
 * swaps in a new EventState, reloads the rows, restores the sort and refreshes the class options,
 * the vehicle column and the co-driver column's visibility. The toolbar is not placed by this
 * component; callers take it from getToolbar.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.QuestionSchema;
import com.dormerix.timer.mainwindow_components.cells.MultiSelectComboBoxTableCell;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.mainwindow_components.columns.AttributeColumn;
import com.dormerix.timer.mainwindow_components.columns.DateColumn;
import com.dormerix.timer.mainwindow_components.columns.EventEntryPenaltiesColumn;
import com.dormerix.timer.mainwindow_components.columns.VehicleColumn;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.SegmentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.StatBar;
import com.dormerix.timer.windows.AddEntryWindow;
import com.dormerix.timer.windows.BaseTable;
import com.dormerix.timer.windows.CheckInWindow;
import com.dormerix.timer.windows.EditAddOnsWindow;
import com.dormerix.timer.windows.EntryPromptDialog;
import com.dormerix.timer.windows.HistoryWindow;
import com.dormerix.timer.windows.PaymentLinkHelper;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

/**
 * A vertical pane from BaseTable holding the stat bar and the table. The constructor parameter
 * eventState shadows the field, so lambdas that write plain eventState keep the state given at
 * construction, while those that write EntriesTable.this.eventState read the field that update
 * replaces.
 */
public class EntriesTable extends BaseTable {

    private enum StatBarItem {
        COUNT
    }

    public final TableView<UIEventEntry> tableView = new TableView<>();
    /**
     * Backing list bound to tableView; update replaces its contents with setAll, while addEntry
     * appends and the delete button removes rows directly.
     */
    private final ObservableList<UIEventEntry> items = FXCollections.observableArrayList();
    private final TableColumn<UIEventEntry, String> coDriverNameCol;
    private final VehicleColumn vehicleColumn;
    private final StatBar<StatBarItem> statBar = new StatBar<>();
    /**
     * Not final because update assigns each newly supplied state here.
     */
    private EventState eventState;
    private final VBox bottomToolbar;
    private final ShortcutManager shortcutManager;
    private final PenaltyWindowManager penaltyWindowManager = new PenaltyWindowManager();
    /**
     * Kept as a field so update can refresh the class choices that the Class column's combo box
     * shows.
     */
    private CompClassOptionsProvider compClassOptionsProvider;
    private ImageTextButton addButton;

    public EntriesTable(Scene scene, EventState eventState) {
        this.eventState=  eventState;
        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(5));

        tableView.setItems(items);
        tableView.setEditable(true);
        // Unconstrained resizing keeps each column at its own width and scrolls horizontally
        // rather than squeezing columns to fit the view.
        tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<UIEventEntry, String> vehicleNumberCol = new TableColumn<>("#");
        TableColumn<UIEventEntry, String> driverNameCol = new TableColumn<>("Driver");
        TableColumn<UIEventEntry, String> compClassCol = new TableColumn<>("Class");

        vehicleNumberCol.setMinWidth(70);
        vehicleNumberCol.setPrefWidth(70);
        // The callback gets the row, the previous text and the new value. The row is changed and
        // saved only when the new value is non-null.
        vehicleNumberCol.setCellFactory(col -> new TextIntegerFieldCellFactory<>((vehicle, original, newValue) -> {
            if (newValue != null) {
                vehicle.setVehicleNumber(original, newValue);
                AppEvent.editEventEntry(eventState, vehicle);
            }
        }));
        // An ObservableValueBase whose getValue is called on each read and which never fires
        // change events, so a cell updates only when its row is re-rendered or the items are
        // replaced.
        vehicleNumberCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return cellData.getValue().getVehicleNumberDisplay();
            }
        });
        // Sorts by the int that TextIntegerFieldCellFactory.parse yields instead of by text, with
        // a null display value counted as 0.
        vehicleNumberCol.setComparator(Comparator.comparingInt(val -> {
            if (val == null) {
                return 0;
            }
            return TextIntegerFieldCellFactory.parse(val);
        }));
        tableView.getColumns().add(vehicleNumberCol);

        driverNameCol.setMinWidth(120);
        driverNameCol.setPrefWidth(180);
        driverNameCol.setCellFactory(column -> new TextCellFactory<>((row, newValue) -> {
            row.setDriverName(newValue);
            AppEvent.editEventEntry(eventState, row);
        }));
        driverNameCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                // Reads the field, not the constructor argument, so driver names follow the state
                // most recently passed to update.
                return cellData.getValue().getDriverName(EntriesTable.this.eventState);
            }
        });

        tableView.getColumns().add(driverNameCol);

        coDriverNameCol = new TableColumn<>("Co Driver");
        coDriverNameCol.setMinWidth(120);
        coDriverNameCol.setPrefWidth(150);
        // The stock text-field cell is used here; the commit handler set below replaces the
        // column's default one, so the edit goes to the model instead of the cell's value
        // property.
        coDriverNameCol.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        coDriverNameCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return cellData.getValue().getCoDriverName(eventState);
            }
        });

        coDriverNameCol.setOnEditCommit((TableColumn.CellEditEvent<UIEventEntry, String> event) -> {
            UIEventEntry row = event.getRowValue();
            row.setCoDriverName(event.getNewValue());
            AppEvent.editEventEntry(eventState, row);
        });

        tableView.getColumns().add(coDriverNameCol);

        compClassCol.setMinWidth(80);
        compClassCol.setPrefWidth(130);
        this.compClassOptionsProvider = new CompClassOptionsProvider(eventState);
        // The combo box offers the provider's compClassesList; update refreshes that provider so
        // the choices follow the current state.
        compClassCol.setCellFactory(ComboBoxTableCell.forTableColumn(new DefaultStringConverter(), this.compClassOptionsProvider.compClassesList));
        compClassCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                UICompClass compClass = cellData.getValue().getCompClass(eventState);
                // Entries with no resolvable class show "N/A" rather than an empty cell.
                if (compClass == null) return "N/A";
                return compClass.toString();
            }
        });

        compClassCol.setOnEditCommit((TableColumn.CellEditEvent<UIEventEntry, String> event) -> {
            UIEventEntry row = event.getRowValue();
            // The chosen text is mapped back to a class ID. When no ID matches, nothing is saved
            // or redrawn.
            ID id = compClassOptionsProvider.getIdFromText(event.getNewValue());
            if (id != null) {
                row.setCompClassId(id);
                AppEvent.editEventEntry(eventState, row);
                // Redraws the row after saving so the class cell rereads its value from the new
                // ID.
                reRenderEntry(row);
            }
        });

        tableView.getColumns().add(compClassCol);

        vehicleColumn = new VehicleColumn(eventState);
        tableView.getColumns().add(vehicleColumn);

        TableColumn<UIEventEntry, ObservableList<String>> paymentOptionCol = new TableColumn<>("Payment Option");
        paymentOptionCol.setMinWidth(100);
        paymentOptionCol.setPrefWidth(200);

        // Setup the cell factory for multi-select payment options
        PaymentOptionsProvider paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
        // The display text joins the chosen options with commas, for example Cash and Card give
        // "Cash, Card"; no options gives "N/A".
        paymentOptionCol.setCellFactory(MultiSelectComboBoxTableCell.forTableColumn(
                paymentOptionsProvider.paymentOptions,
                (List<String> options) -> {
                    if (options == null || options.isEmpty()) {
                        return "N/A";
                    }
                    return String.join(", ", options);
                }
        ));

        // Maps each stored payment option ID to its text. IDs with no text in paymentOptionText
        // are skipped, so they never reach the cell.
        paymentOptionCol.setCellValueFactory(cellData -> {
            // Get all selected payment option IDs
            List<String> selectedOptionTexts = new ArrayList<>();
            List<Long> paymentOptionIds = cellData.getValue().getPaymentOptionIds();

            for (Long optionId : paymentOptionIds) {
                String text = paymentOptionsProvider.paymentOptionText.get(optionId);
                if (text != null) {
                    selectedOptionTexts.add(text);
                }
            }

            return new SimpleObjectProperty<>(FXCollections.observableArrayList(selectedOptionTexts));
        });

        // Each selected text is mapped back to an ID and texts without an ID are dropped. The
        // resulting list replaces the row's payment option IDs as a whole, so an ID that was not
        // shown is not kept.
        paymentOptionCol.setOnEditCommit(event -> {
            UIEventEntry row = event.getRowValue();
            ObservableList<String> newValue = event.getNewValue();

            // Convert the selected text values to option IDs
            List<Long> newOptionIds = new ArrayList<>();
            for (String selectedText : newValue) {
                Long optionId = paymentOptionsProvider.getIdFromText(selectedText);
                if (optionId != null) {
                    newOptionIds.add(optionId);
                }
            }

            row.setPaymentOptionIds(newOptionIds);
            AppEvent.editEventEntry(eventState, row);

            // Re-render the row to update the display
            reRenderEntry(row);
        });

        tableView.getColumns().add(paymentOptionCol);

        TableColumn<UIEventEntry, Boolean> isPaidCol = new TableColumn<>("Paid");
        isPaidCol.setMinWidth(70);
        isPaidCol.setPrefWidth(70);

        // A custom cell holding one CheckBox per cell. The box mirrors the value computed from
        // isPaid, and clicking it writes straight to the row instead of through the cell value.
        isPaidCol.setCellFactory(new Callback<>() {
            @Override
            public TableCell<UIEventEntry, Boolean> call(TableColumn<UIEventEntry, Boolean> param) {
                return new TableCell<>() {
                    private final CheckBox checkBox = new CheckBox();

                    {
                        // Show only the checkbox, no text
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                        // Center the checkbox in the cell
                        setAlignment(javafx.geometry.Pos.CENTER);

                        // When the checkbox is clicked, update the data model
                        checkBox.setOnAction(event -> {
                            int rowIndex = getIndex();
                            // A reused or empty cell can have an index of -1 or past the end of
                            // the list, so the click is only applied to a real row.
                            if (rowIndex >= 0 && rowIndex < getTableView().getItems().size()) {
                                UIEventEntry row = getTableView().getItems().get(rowIndex);
                                row.setIsPaid(checkBox.isSelected());
                                AppEvent.editEventEntry(eventState, row);
                            }
                        });
                    }

                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);

                        // Empty cells and null values show no checkbox at all, not an unchecked
                        // one.
                        if (empty || item == null) {
                            setGraphic(null);
                        } else {
                            // Set the checkbox's state based on the item value
                            checkBox.setSelected(item);
                            setGraphic(checkBox);
                        }
                    }
                };
            }
        });

        // A new property is built from isPaid on every read, so the box reflects the row's current
        // flag each time the cell is updated.
        isPaidCol.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().isPaid()));

        tableView.getColumns().add(isPaidCol);

        var additionalItemsCol = new TableColumn<UIEventEntry, String>("Additional Items");
        additionalItemsCol.setMinWidth(100);
        additionalItemsCol.setPrefWidth(150);
        additionalItemsCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                var row = cellData.getValue();
                // Rows with no ID, or whose ID holds no value, show an empty string without asking
                // the state for add-ons.
                if (row.getId() == null || row.getId().id == null) return "";
                return eventState.getEntryAdditionalItems(row);
            }
        });

        // Use a TableCell with custom mouse event handling
        additionalItemsCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused across rows, so an empty cell must clear its text, style and
                // click handler, or a later click would act on the row it showed before.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setGraphic(null);
                    setOnMouseClicked(null);
                    setStyle("");
                } else {
                    setText(item);
                    var entry = getTableRow().getItem();

                    // Only entries with an ID are clickable
                    if (entry.getId() != null) {
                        setStyle("-fx-cursor: hand; -fx-text-fill: #0066cc;");

                        setOnMouseClicked(event -> {
                            // Find the registration for this entry, creating one if there is none
                            var registration = EntriesTable.this.eventState.getOwningRegistrationForEntry(entry);
                            // When the entry has no owning registration, one is created for the
                            // entry's driver with this entry alone and announced through
                            // AppEvent.newRegistration before the editor opens.
                            if (registration == null) {
                                registration = UIRegistration.createNew(entry.getDriverId(), List.of(entry.getId()));
                                AppEvent.newRegistration(EntriesTable.this.eventState, registration);
                            }

                            // Copied into a new local because registration is reassigned above and
                            // so cannot be captured by the lambda.
                            var regForCallback = registration;
                            var readableEntry = entry.toReadable(EntriesTable.this.eventState, false);
                            new EditAddOnsWindow(EntriesTable.this.eventState, regForCallback, entry.getId(), readableEntry, changesApplied -> {
                                if (changesApplied) {
                                    // When the editor reports applied changes, the state's
                                    // defaults are set and the whole table is reloaded through
                                    // update.
                                    EntriesTable.this.eventState.setDefaults();
                                    EntriesTable.this.update(EntriesTable.this.eventState);
                                }
                            });
                        });
                    } else {
                        setStyle("");
                        setOnMouseClicked(null);
                    }
                }
            }
        });

        tableView.getColumns().add(additionalItemsCol);

        // Present Segments column
        TableColumn<UIEventEntry, ObservableList<UIEventSegment>> presentSegmentsCol = new TableColumn<>("Present Segments");
        presentSegmentsCol.setMinWidth(120);
        presentSegmentsCol.setPrefWidth(150);

        // Create segment options provider
        SegmentOptionsProvider segmentOptionsProvider = new SegmentOptionsProvider(eventState);

        // Setup the cell factory for multi-select with summary text converter
        presentSegmentsCol.setCellFactory(MultiSelectComboBoxTableCell.forTableColumn(
            segmentOptionsProvider.segmentOptionsList,
            (List<UIEventSegment> segments) -> {
                if (segments == null || segments.isEmpty()) {
                    return "None";
                }
                int count = segments.size();
                if (count == 1) {
                    return segments.get(0).toString();
                }
                return count + " Selected Segments";
            }
        ));

        presentSegmentsCol.setCellValueFactory(cellData -> {
            UIEventEntry entry = cellData.getValue();
            // Segments are resolved from the row through the state on every read and wrapped in a
            // new list, so the cell never holds the row's own list.
            List<UIEventSegment> segments = entry.getSegments(eventState);
            return new SimpleObjectProperty<>(FXCollections.observableArrayList(segments));
        });

        presentSegmentsCol.setOnEditCommit(event -> {
            UIEventEntry row = event.getRowValue();
            ObservableList<UIEventSegment> newValue = event.getNewValue();

            // Convert to segment IDs
            List<ID> newSegmentIds = newValue.stream()
                .map(UIEventSegment::getId)
                .collect(Collectors.toList());

            row.setSegmentIds(newSegmentIds);
            AppEvent.editEventEntry(eventState, row);
        });

        tableView.getColumns().add(presentSegmentsCol);

        var noteCol = new TableColumn<UIEventEntry, String>("Note");
        noteCol.setMinWidth(100);
        noteCol.setPrefWidth(120);

        noteCol.setCellFactory(column -> new TextCellFactory<>((row, newValue) -> {
            row.setNote(newValue);
            AppEvent.editEventEntry(eventState, row);
        }));

        noteCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                String note = cellData.getValue().getNote();
                // A null note is shown as an empty string so the text cell never receives null.
                return note == null ? "" : note;
            }
        });

        tableView.getColumns().add(noteCol);

        // DateColumn is subclassed inline to read and write registeredAt; here the row is redrawn
        // before the edit is reported, the reverse of most other columns.
        var dateCol = new DateColumn<UIEventEntry>("Date") {

            @Override
            public String getModelValue(UIEventEntry obj) {
                // Null rows yield null so empty cells show nothing.
                if (obj == null) return null;
                return obj.getRegisteredAt();
            }

            @Override
            public void setModelValue(UIEventEntry row, String value) {
                row.setRegisteredAt(value);
                reRenderEntry(row);
                AppEvent.editEventEntry(eventState, row);
            }

        };
        dateCol.setMinWidth(100);
        dateCol.setPrefWidth(150);
        tableView.getColumns().add(dateCol);

        // One AttributeColumn is added for each default question of the event type, after Date.
        // These columns are built once here; update does not add or remove them.
        var defaultQuestions = eventState.event.getType().getDefaultQuestions();
        for (QuestionSchema questionSchema : defaultQuestions) {
            tableView.getColumns().add(new AttributeColumn(eventState, questionSchema));
        }

        var runsCol = new TableColumn<UIEventEntry, Integer>("Runs");
        runsCol.setMinWidth(70);
        runsCol.setPrefWidth(70);
        runsCol.setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public Integer getValue() {
                // The run count is computed from the state on each read; there is no edit handler,
                // so the column is display-only.
                return cellData.getValue().getRunCount(eventState);
            }
        });
        tableView.getColumns().add(runsCol);

        // Shares penaltyWindowManager with the P shortcut below, so both open penalty windows
        // through the same manager.
        var penaltiesColumn = new EventEntryPenaltiesColumn(eventState, penaltyWindowManager);
        tableView.getColumns().add(penaltiesColumn);

        // Add Actions column
        TableColumn<UIEventEntry, Void> col = new TableColumn<>("Actions");
        col.setMinWidth(180); 
        col.setPrefWidth(200);
        col.setCellFactory(column -> new TableCell<>() {
            private final Button deleteBtn = new Button("Delete");
            private final Button viewHistoryBtn = new Button("View History");
            final HBox actionPane;
            {
                deleteBtn.setOnAction(event -> {
                    UIEventEntry row = tableView.getItems().get(getIndex());
                    // The header falls back to "(no number assigned)?" when the entry has no
                    // vehicle number to show.
                    Optional<ButtonType> result = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, "Confirm Delete",
                            "Delete Entry: #" + (row.getVehicleNumberDisplay() != null ? row.getVehicleNumberDisplay() : "(no number assigned)?"),
                            String
                                    .format("Are you sure you want to delete \"%s\"?",
                                            row.toReadable(eventState)))
                            .showAndWait();
                    // Only an OK press deletes. The row is removed from the state's entries and
                    // from the table's items before the deletion is reported through AppEvent.
                    if (result.isPresent() && result.get() == ButtonType.OK) {
                        eventState.entries.remove(row);
                        getTableView().getItems().remove(row);
                        AppEvent.deleteEventEntry(eventState, row);
                    }
                });
                viewHistoryBtn.setOnAction(event -> {
                    UIEventEntry row = tableView.getItems().get(getIndex());
                    // A history window is opened for the clicked entry and titled with its
                    // readable form.
                    if (row != null) {
                        // Create a new HistoryWindow with appropriate title
                        var historyWindow = new HistoryWindow(eventState, "History for Entry " + row.toReadable(eventState));
                        historyWindow.showForEntry(row);
                    }
                });
                actionPane = new HBox(5, deleteBtn, viewHistoryBtn);
                actionPane.setAlignment(Pos.CENTER);
                sizeColumn();
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && getIndex() > -1) {
                    UIEventEntry row = tableView.getItems().get(getIndex());
                    actionPane.getChildren();
                }
                // Empty cells show no buttons, so rows past the last entry stay blank.
                setGraphic(empty ? null : actionPane);
                sizeColumn();
            }

            // Sums the preferred widths of the pane's children and uses the total as the pane's
            // minimum width. Each child is cast to Button, so only buttons may be placed in
            // actionPane.
            private void sizeColumn() {
                var children = actionPane.getChildren();
                int width = 0;
                for (var child: children) {
                    width += (int) ((Button)child).getPrefWidth();
                }
                actionPane.setMinWidth(width);
            }

        });
        tableView.getColumns().add(col);

        // Rows whose entry has action items get a tomato border. Every other case resets the
        // style, because rows are reused for different entries.
        tableView.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(UIEventEntry entry, boolean empty) {
                super.updateItem(entry, empty);
                if (entry == null || empty) {
                    setStyle("");
                } else {
                    if (entry.hasActionItems()) {
                        setStyle("-fx-border-color: tomato;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });

        // The stat bar sits above the table, and the table takes all spare vertical space.
        getChildren().addAll(statBar, tableView);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // Ctrl+E adds an entry; its name is passed to the button so the shortcut is shown with the
        // label.
        var addKeyCombination = new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN);
        this.addButton = new ImageTextButton(
            ImageAssets.get("add"),
            "Add Entry",
            addKeyCombination.getName(),
            false
        );
        addButton.setOnAction(event -> addEntry());

        var searchKeyCombination = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);
        var find = new ImageTextButton(ImageAssets.get("magnifying-glass"), "Find", searchKeyCombination.getName(), false);
        find.setOnAction(event -> findEntry());

        var checkInKeyCombination = new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN);
        ImageTextButton checkin = new ImageTextButton(ImageAssets.get("racer"), "Check In", checkInKeyCombination.getName(), false);
        checkin.setId("checkin-button");
        checkin.setOnAction(event -> checkIn());

        shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(addKeyCombination, "Add Entry", this::addEntry));
        shortcutManager.add(new ShortcutManager.Shortcut(searchKeyCombination, "Find", this::findEntry));
        shortcutManager.add(new ShortcutManager.Shortcut(checkInKeyCombination, "Check In", this::checkIn));

        // Plain P with no modifier opens penalties for the selected row and does nothing when no
        // row is selected.
        shortcutManager.add(new ShortcutManager.Shortcut(
                new KeyCodeCombination(KeyCode.P),
                "Penalties",
                () -> {
                    var row = tableView.getSelectionModel().getSelectedItem();
                    if (row != null) {
                        // Opened as the Penalties column opens it, so added penalties belong to the entry.
                        penaltyWindowManager.open(eventState, row, finalPenalties -> {
                            // The row is redrawn only when the window returns a non-null penalty
                            // list.
                            if (finalPenalties != null) {
                                reRenderEntry(row);
                            }
                        });
                    }
                }
        ));

        // Create the bottom toolbar container
        this.bottomToolbar = new VBox(10,
            new HBox(10, addButton, find, checkin),
            shortcutManager.createStatusBar()
        );
    }

    /**
     * The row must be in the table's items. For a missing row indexOf gives -1 and set then
     * throws. Setting the same object at its index makes the table treat the row as changed and
     * recompute its cells.
     */
    private void reRenderEntry(UIEventEntry row) {
        // Replace the row with itself so the table redraws it
        var index = tableView.getItems().indexOf(row);
        tableView.getItems().set(index, row);
    }


    private void addEntry() {
        // A null result means the window closed without adding. A new vehicle is reported before
        // the entry that refers to it.
        new AddEntryWindow(eventState, result -> {
            if (result == null) return;
            if (result.isNewVehicle) {
                AppEvent.addVehicle(eventState, result.newVehicle);
            }
            items.add(result.newEntry);
            AppEvent.newEventEntry(eventState, result.newEntry);
            // The scroll is deferred by two pulses so the table has taken in the appended row
            // before scrolling to the last index.
            Platform.runLater(() -> Platform.runLater(() -> tableView.scrollTo(tableView.getItems().size() - 1)));
            if (result.hasPaymentLink()) {
                // The link is requested first, then a non-blocking alert tells the user whether it
                // will be sent now or once the device is back online, depending on
                // ServerAvailableChecker.status.
                PaymentLinkHelper.createPaymentLink(eventState, result.newEntry, result.paymentLinkEmail, result.paymentLinkPhone);
                Alert alert = new Alert(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION);
                alert.setTitle("Payment Link");
                alert.setHeaderText(null);
                alert.setContentText(ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE ?
                        "The device is offline. The payment link will be sent when the device is back online." :
                        "Payment link will be sent to the driver."
                );
                alert.initModality(Modality.NONE);
                alert.show();
            }
        });
    }

    private void findEntry() {
        // When the dialog returns an entry, the table selects it and scrolls to it; a null result
        // leaves the selection as it was.
        new EntryPromptDialog(eventState, (row) -> {
            if (row != null) {
                tableView.getSelectionModel().select(row);
                tableView.scrollTo(row);
            }
        });
    }

    private void checkIn() {
        // The selected row, which may be null when nothing is selected, is handed to the check-in
        // window as its starting entry.
        var row = tableView.getSelectionModel().getSelectedItem();
        new CheckInWindow(eventState, row, (entry) -> {
            if (entry != null) {
                tableView.getSelectionModel().select(entry);
                tableView.scrollTo(entry);
                // After a check-in the whole table is reloaded so run counts and other derived
                // cells reflect the change.
                update(eventState);
            }
        });
    }

    /**
     * Replaces the current state and reloads every row from it. A null entries list is treated as
     * empty, so the count reads "Entries: 0".
     */
    public void update(EventState eventState) {
        this.eventState = eventState;
        List<UIEventEntry> eventEntries = eventState.entries == null ? new ArrayList<>(0) : eventState.entries;
        this.statBar.set(StatBarItem.COUNT, String.format("Entries: %s", eventEntries.size()));
        // keep the current sort order so it can be restored after replacing the items
        var order = new ArrayList<>(tableView.getSortOrder());
        // setAll replaces the contents in place, so the list stays bound to tableView.
        items.setAll(eventEntries);
        if (this.compClassOptionsProvider != null) {
            this.compClassOptionsProvider.refresh();
        }
        // Putting back the saved columns and sorting again orders the new rows by the sort the
        // user had chosen.
        tableView.getSortOrder().setAll(order);
        tableView.sort();
        this.vehicleColumn.update(eventState);
        // The co-driver column is shown only when the event type allows a co-driver; without an
        // event its visibility is left unchanged.
        if (eventState.event != null) {
            var allows = eventState.event.getType().getAllowsCoDriver();
            this.coDriverNameCol.setVisible(allows);
        }
    }

    @Override
    public void setShortcutsEnabled(boolean enabled) {
        // Passes the flag to the shortcut manager so all of this table's key bindings are turned
        // on or off together.
        shortcutManager.setEnabled(enabled);
    }

    @Override
    public Pane getToolbar() {
        // Returns the toolbar built in the constructor, with the buttons row and the shortcut
        // status bar.
        return bottomToolbar;
    }

    /**
     * Gives callers the same Add Entry button that Ctrl+E triggers.
     */
    public ImageTextButton getAddEntryButton() {
        return addButton;
    }

}
