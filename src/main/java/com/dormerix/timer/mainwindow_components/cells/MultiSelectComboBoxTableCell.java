/*
 * Edits a list-valued table cell with a CheckComboBox and an Apply button in an HBox that each
 * cell builds once. startEdit checks the combo entries that equal the cell's current values and
 * swaps the editor in. Apply or Enter copies the checked items into a new list, commits it, and
 * then leaves edit mode on a later pulse. Outside editing, the cell shows the formatter's text for
 * its list. The static forTableColumn factories give each new cell the same shared items list.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.Logger;

import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.CheckComboBox;

/**
 * Table cell with a checkbox dropdown for selecting multiple values.
 * Renders as a CheckComboBox during editing (checkboxes + Apply button).
 * Enter or Apply commits the checked items, Escape cancels the edit.
 */
public class MultiSelectComboBoxTableCell<S, T> extends TableCell<S, ObservableList<T>> {
    /**
     * Tag passed to Logger for this cell's key and button events.
     */
    private static final String TAG = "MultiSelectComboBox";
    private final CheckComboBox<T> combo;
    private final Button applyButton;
    private final HBox container;
    /**
     * Turns the cell's list into display text; cancelEdit and updateItem both use it, so it must
     * accept the item as it stands, null included.
     */
    private final Function<List<T>, String> formatter;

    public MultiSelectComboBoxTableCell(ObservableList<T> items) {
        this(items, checkedItems -> {
            // With the default formatter, null or an empty list gives "", and [A, B] gives "A, B".
            if (checkedItems == null) return "";
            return String.join(", ", checkedItems.stream()
                    .map(Object::toString)
                    .toArray(String[]::new));
        });
    }

    public MultiSelectComboBoxTableCell(ObservableList<T> items, Function<List<T>, String> formatter) {
        this.formatter = formatter;
        // Every cell built from the same items list offers the same options, but each cell has its
        // own check state.
        combo = new CheckComboBox<T>(items);
        combo.setPrefWidth(200);

        applyButton = new Button("Apply");
        applyButton.setMinWidth(60);
        // A MAX_VALUE maximum lets the HBox widen the button beyond its 60 px minimum.
        applyButton.setMaxWidth(Double.MAX_VALUE);

        container = new HBox(5, combo, applyButton);

        applyButton.setOnAction(e -> {
            Logger.log(TAG, "Apply button clicked");
            commitChanges();
        });

        // The handler sits on the container, so Enter and Escape bubbling up from either the combo
        // or the button are caught here; consuming them keeps the table from acting on the same
        // key.
        container.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                Logger.log(TAG, "Enter key pressed");
                commitChanges();
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                Logger.log(TAG, "Escape key pressed");
                cancelEdit();
                event.consume();
            }
        });
    }

    // Commit the current checked items, then exit edit mode on
    // the next pulse.
    private void commitChanges() {
        // The checked items are copied into a new list, so the committed value does not follow
        // later changes to the combo's check model.
        var checked = FXCollections.observableArrayList(combo.getCheckModel().getCheckedItems());
        if (checked.isEmpty()) {
            // Commit an empty list instead of null.
            commitEdit(FXCollections.observableArrayList());
        } else {
            commitEdit(checked);
        }
        // The edit ends on a later pulse rather than inside commitChanges itself.
        Platform.runLater(() -> cancelEdit());
    }

    @Override
    public void startEdit() {
        super.startEdit();

        // Restore checked state
        combo.getCheckModel().clearChecks();
        if (getItem() != null) {
            ObservableList<T> current = getItem();
            ObservableList<T> items = combo.getItems();
            // For each current value, the first combo entry that equals it is checked by index;
            // values with no match are simply left out. Example: current [B] with entries [A, B,
            // C] checks index 1.
            for (T currentValue : current) {
                for (int j = 0; j < items.size(); j++) {
                    T item = items.get(j);
                    if (item != null && item.equals(currentValue)) {
                        combo.getCheckModel().check(j);
                        break;
                    }
                }
            }
        }

        setText(null);
        setGraphic(container);

        // Focus is requested later because the container has only just been set as the graphic.
        Platform.runLater(() -> combo.requestFocus());
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // getItem() may be null here, so the formatter is handed null in that case.
        setText(formatter.apply(getItem()));
        setGraphic(null);
    }

    @Override
    public void updateItem(ObservableList<T> item, boolean empty) {
        super.updateItem(item, empty);

        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(container);
        } else {
            setText(formatter.apply(item));
            setGraphic(null);
        }
    }

    public static <S, T> Callback<TableColumn<S, ObservableList<T>>, TableCell<S, ObservableList<T>>> forTableColumn(
            ObservableList<T> items) {
        // Each cell created by the column gets its own combo and button but shares the items list.
        return col -> new MultiSelectComboBoxTableCell<>(items);
    }

    public static <S, T> Callback<TableColumn<S, ObservableList<T>>, TableCell<S, ObservableList<T>>> forTableColumn(
            ObservableList<T> items,
            Function<List<T>, String> formatter) {
        return col -> new MultiSelectComboBoxTableCell<>(items, formatter);
    }
}
