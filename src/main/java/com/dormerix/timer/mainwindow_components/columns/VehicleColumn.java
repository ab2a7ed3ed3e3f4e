/*
 * Shows each event entry's vehicle as a label and, while a cell is being edited, swaps in a
 * drop-down plus a New Vehicle button. The drop-down lists the entry driver's vehicles and the
 * shared global vehicles, in sections. Each cell owns its combo box, label and item list. A pick
 * from the drop-down flows through commitEdit, which writes the vehicle id onto the entry and
 * hands the entry to AppEvent.editEventEntry. The event state can be replaced through update, and
 * later cell calls read the replacement.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.CreateVehicleWindow;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

public class VehicleColumn extends TableColumn<UIEventEntry, UIVehicle> {
    /**
     * Not final: update swaps it, and both the cell code and the cell value factory read this
     * field at call time, so they see the latest state.
     */
    EventState eventState;

    public VehicleColumn(EventState eventState) {
        super("Vehicle");
        this.eventState = eventState;

        setCellFactory(column -> new TableCell<>() {
            final ComboBox<UIVehicle> comboBox = new ComboBox<>();
            private final ObservableList<UIVehicle> itemsForThisRow = FXCollections.observableArrayList();
            private final Label label = new Label();
            // Raised during startEdit so that loading the items and current value into the combo
            // box does not count as a user pick and commit.
            private boolean ignoreListener = false;
            // Cell width from before an edit widened it to 330; it stays null until the first
            // edit, and cancelEdit and updateItem restore it.
            private Double lastPrefWidth = null;

            {
                comboBox.setConverter(new StringConverter<UIVehicle>() {
                    @Override
                    public String toString(UIVehicle vehicle) {
                        // A null vehicle reads as "N/A" both in the drop-down and in the label
                        // built from this converter.
                        if (vehicle == null) return "N/A";
                        return vehicle.toString();
                    }

                    @Override
                    public UIVehicle fromString(String s) {
                        // Text is never turned back into a vehicle; the combo box is not made
                        // editable, so its value is only set from the list items.
                        return null;
                    }
                });

                // List cells are reused for different items, so every branch resets disable, mouse
                // and style; only section headers get the greyed, unclickable look.
                comboBox.setCellFactory(listView -> new ListCell<>() {
                    @Override
                    protected void updateItem(UIVehicle item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setDisable(false);
                            setMouseTransparent(false);
                            setStyle("");
                        } else if (item.isSectionHeader()) {
                            setText(item.toString());
                            setDisable(true);
                            setMouseTransparent(true);
                            setStyle("-fx-font-weight: bold; -fx-text-fill: gray;");
                        } else {
                            setText(comboBox.getConverter().toString(item));
                            setDisable(false);
                            setMouseTransparent(false);
                            setStyle("");
                        }
                    }
                });

                // when the combobox value changes, update the label and commit the selection while editing
                comboBox.valueProperty().addListener((observable, oldVehicle, newVehicle) -> {
                    // Prevent selecting section headers
                    if (newVehicle != null && newVehicle.isSectionHeader()) {
                        // Revert to the old value
                        Platform.runLater(() -> comboBox.setValue(oldVehicle));
                        // The old value is put back on a later pulse rather than inside this
                        // listener, and the early return keeps a header out of the label and out
                        // of commitEdit.
                        return;
                    }
                    // A reference comparison, so the label only changes when a different object is
                    // chosen.
                    if (newVehicle != oldVehicle) {
                        label.setText(comboBox.getConverter().toString(newVehicle));
                    }
                    // Commits only a non-null pick made while the cell is editing and outside
                    // startEdit's setup.
                    if (!ignoreListener) {
                        if (newVehicle != null) {
                            if (isEditing()) {
                                commitEdit(newVehicle);
                            }
                        }
                    }
                });

                // The label is the cell's graphic whenever it is not editing.
                setGraphic(label);

                // If the item changes for any reason (eg a new value is set into the cell for some other reason),
                // we want to display the value so we add it to the label
                itemProperty().addListener((observable, oldType1, newType1) -> {
                    // A null item here blanks the label, whereas updateItem shows "N/A" for a null
                    // vehicle in a non-empty row.
                    if (newType1 == null) {
                        label.setText("");
                    } else {
                        label.setText(comboBox.getConverter().toString(newType1));
                    }
                });
            }

            @Override
            public void startEdit() {
                // super.startEdit runs first so isEditing is true before the combo box is filled.
                super.startEdit();
                ignoreListener = true;
                // The entry is found by this cell's index in the table's items, not through the
                // cell item, which holds only the vehicle.
                UIEventEntry entry = getTableView().getItems().get(getIndex());

                itemsForThisRow.clear();
                UICompetitor driver = entry.getDriver(VehicleColumn.this.eventState);
                // With no driver, null is passed on and only the global vehicles make up the list;
                // the list is rebuilt on every edit because the driver can differ per row and over
                // time.
                List<UIVehicle> specificVehicles = driver != null ? 
                    VehicleColumn.this.eventState.vehiclesByCompetitor.get(driver.getId()) : null;
                itemsForThisRow.addAll(UIVehicle.buildSectionedList(specificVehicles,
                        VehicleColumn.this.eventState.globalVehicles));
                comboBox.setItems(itemsForThisRow);

                // Set while ignoreListener is true, so showing the current vehicle does not commit
                // it again.
                comboBox.setValue(getItem());
                Button button = new Button("New Vehicle");
                // Keeps the button from being squeezed below its text width inside the HBox.
                button.setMinWidth(Region.USE_PREF_SIZE);
                button.setOnAction(event -> {
                    // A vehicle saved in the new-vehicle window is added to the event state before
                    // the entry points to it. The row's entry is kept now: while the window is
                    // open a refresh can give this cell's index to another row.
                    UIEventEntry rowEntry = getTableRow().getItem();
                    // The order matters: the vehicle joins the event state before the entry refers
                    // to its id, then the entry is saved, the edit closed, and the refresh reruns
                    // the cell value factory so the label shows the new vehicle.
                    new CreateVehicleWindow(savedType -> {
                        AppEvent.addVehicle(VehicleColumn.this.eventState, savedType);
                        rowEntry.setVehicleId(savedType.getId());
                        AppEvent.editEventEntry(VehicleColumn.this.eventState, rowEntry);
                        cancelEdit();
                        getTableView().refresh();
                    }).showWindow();
                });

                // While editing, the graphic is the combo box and button spaced 5 pixels apart.
                setGraphic(new HBox(5, comboBox, button));
                comboBox.show();
                // The current width is saved before widening so cancelEdit and updateItem can put
                // it back.
                lastPrefWidth = getPrefWidth();
                setPrefWidth(330);
                ignoreListener = false;
            }

            @Override
            public void cancelEdit() {
                super.cancelEdit();
                // The label is rebuilt from the committed item, so a value left in the combo box
                // without a commit is not shown.
                label.setText(comboBox.getConverter().toString(getItem()));
                setGraphic(label);
                if (lastPrefWidth != null) {
                    setPrefWidth(lastPrefWidth);
                }
            }

            @Override
            public void updateItem(UIVehicle item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // Cells are reused while scrolling; an editing cell keeps the combo box in
                    // step with its item, but its graphic becomes the bare combo box without the
                    // New Vehicle button.
                    if (isEditing()) {
                        comboBox.setValue(getItem());
                        setGraphic(comboBox);
                    } else {
                        label.setText(comboBox.getConverter().toString(item));
                        setGraphic(label);
                        if (lastPrefWidth != null) {
                            setPrefWidth(lastPrefWidth);
                        }
                    }
                }
            }

            @Override
            public void commitEdit(UIVehicle newItem) {
                // Null and section headers are dropped silently and the cell stays in edit mode.
                if (newItem == null || newItem.isSectionHeader()) {
                    return;
                }
                super.commitEdit(newItem);

                // The entry is fetched by index, like startEdit, and saved with its new vehicle id
                // before the label switches back.
                UIEventEntry entry = getTableView().getItems().get(getIndex());

                entry.setVehicleId(newItem.getId());
                AppEvent.editEventEntry(VehicleColumn.this.eventState, entry);
                label.setText(comboBox.getConverter().toString(newItem));
                setGraphic(label);
                // The index is captured now because by the time the deferred task runs, this cell
                // may have been given another row.
                final int index = getIndex();
                Platform.runLater(() -> {
                    TableView<UIEventEntry> table = getTableView();
                    table.requestFocus();
                    table.getSelectionModel().clearSelection();
                    // Clearing first then selecting the saved index re-selects the edited row and
                    // returns keyboard focus to the table.
                    table.getSelectionModel().select(index);
                });
            }
        });

        // Each call builds a new property from entry.getVehicle using whatever event state is
        // current, so a refresh picks up a swapped state.
        setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue().getVehicle(this.eventState)));
    }

    /**
     * Only later reads see the new state; the table is not refreshed here.
     */
    public void update(EventState eventState) {
        this.eventState = eventState;
    }
}
