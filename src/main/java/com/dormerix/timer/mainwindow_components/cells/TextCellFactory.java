/*
 * Free-text string cell that edits through its own TextField, which is created on the first edit
 * and reused after. Enter or focus loss submits; Escape sets a flag so the later focus loss does
 * not submit as well. Submitting trims the text and strips '#', turns blank into null, and hands
 * the row item and value to the callback instead of calling commitEdit. An optional predicate on
 * the row item gives the cell an orange border.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.Callback2P;

import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.util.converter.DefaultStringConverter;

// Free-text cell that commits on Enter or when the text field loses focus.
public class TextCellFactory<R> extends TextFieldTableCell<R, String> {
    private TextField textField;
    /**
     * Set by Escape and cleared at each startEdit; the focus listener reads it to skip submitting.
     */
    private boolean escaped;
    private final Callback2P<R, String> commitCB;
    /**
     * Null means no cell is ever highlighted.
     */
    private final Predicate<R> highlightPredicate;

    public TextCellFactory(Callback2P<R, String> commitCB) {
        this(commitCB, null);
    }

    public TextCellFactory(Callback2P<R, String> commitCB, Predicate<R> highlightPredicate) {
        super(new DefaultStringConverter());
        this.commitCB = commitCB;
        this.highlightPredicate = highlightPredicate;
    }

    @Override // TableCell
    public void startEdit() {
        super.startEdit();
        // Cleared on each edit so that an Escape from an earlier edit does not block this one.
        escaped = false;

        if (textField == null) {
            createTextField();
        }

        textField.setText(getString());
        setText(null);
        setGraphic(textField);

        textField.requestFocus();
        // Selecting all means the first keystroke replaces the old value.
        textField.selectAll();
    }

    private void createTextField() {
        textField = new TextField(getString());
        // The width is taken only once, at creation, from the cell's width at that moment.
        textField.setMinWidth(getWidth() - getGraphicTextGap()*2);
        textField.setOnKeyPressed(t -> {
            if (t.getCode() == KeyCode.ENTER) {
                submit();
            } else if (t.getCode() == KeyCode.ESCAPE) {
                escaped = true;
                cancelEdit();
            }
        });
        textField.focusedProperty().addListener((ChangeListener<Boolean>) (o, oldVal, newVal) -> {
            // A focus loss submits unless the edit was ended with Escape.
            if (!newVal && !escaped) {
                submit();
            }
        });
    }

    private void submit() {
        String newValue = getValue();
        // The cell is redrawn as empty when the value is null; for example "  #12 " becomes "12",
        // while "#" becomes null and shows as empty.
        updateItem(newValue, newValue == null || newValue.isEmpty());
        // commitEdit is not called on this path, so saving the value is left to the callback,
        // which gets the row item.
        commitCB.call(getTableRow().getItem(), newValue);
        // Edit mode is left after the current key or focus event has been handled.
        Platform.runLater(this::loseFocus);
    }

    private String getValue() {
        // The '#' pattern matches every literal '#', wherever it appears in the text.
        String value = textField.getText().trim().replaceAll("#", "");
        if (value.isEmpty()) {
            value = null;
        }
        return value;
    }

    @Override // TableCell
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
    }

    private void loseFocus() {
        setText(getString());
        setGraphic(null);
        cancelEdit();
    }

    @Override // TextFieldTableCell
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (textField != null) {
                textField.setText(getString());
            }
            setText(null);
            setGraphic(textField);
        } else {
            setText(getString());
            setGraphic(null);
        }

        // Apply highlight style when the row matches the predicate.
        // The predicate is tested against the row item, not the cell item.
        Object rowItem = getTableRow() != null ? getTableRow().getItem() : null;
        // The test runs on the row item through an unchecked cast to R; the else branch resets the
        // style so a reused cell drops an earlier border.
        if (!empty && rowItem != null && highlightPredicate != null && highlightPredicate.test((R) rowItem)) {
            setStyle("-fx-border-color: orange; -fx-border-width: 1px;");
        } else {
            setStyle("");
        }
    }

    private String getString() {
        // A null item is shown as an empty string, both in the field and as cell text.
        return getItem() == null ? "" : getItem();
    }
}
