package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.Callback2P;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.util.converter.IntegerStringConverter;

/**
 * Integer cell that commits on Enter or when the text field loses focus. Empty text commits
 * null; text that does not parse shows an error and commits nothing.
 */
public class IntegerFieldCellFactory<R> extends TextFieldTableCell<R, Integer> {
    private TextField textField;
    private final Callback2P<R, Integer> commitCB;

    public IntegerFieldCellFactory(Callback2P<R, Integer> commitCB) {
        // The converter only drives display. Parsing on commit goes through
        // TextIntegerFieldCellFactory.
        super(new IntegerStringConverter());
        this.commitCB = commitCB;
    }

    @Override // TableCell
    public void startEdit() {
        super.startEdit();

        // The text field is built once and reused for every later edit of this cell.
        if (textField == null) {
            createTextField();
        }

        // Reloaded from the item on each edit, so text left from a cancelled edit is dropped.
        textField.setText(getString());
        setText(null);
        setGraphic(textField);

        textField.requestFocus();
        textField.selectAll();
    }

    private void createTextField() {
        textField = new TextField(getString());
        // The width is taken only when the field is first built. It does not follow later column
        // resizing.
        textField.setMinWidth(getWidth() - getGraphicTextGap()*2);
        textField.setOnKeyPressed(t -> {
            if (t.getCode() == KeyCode.ENTER) {
                submit();
            } else if (t.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
        // Focus loss also submits, but not after Enter already ended the edit.
        textField.focusedProperty().addListener((ChangeListener<Boolean>) (o, oldVal, newVal) -> {
            // After Enter or Escape has ended the edit, losing focus does not submit a second
            // time.
            if (!newVal && isEditing()) {
                submit();
            }
        });
    }

    private void submit() {
        String rawValue = TextIntegerFieldCellFactory.prepareRawValue(textField.getText());
        Integer newValue = TextIntegerFieldCellFactory.getValue(rawValue);
        // getValue gives null both for empty text and for text it could not parse (after
        // showing an error); only empty text is a real null.
        if (newValue == null && !rawValue.isEmpty()) {
            cancelEdit();
            return;
        }
        // The cell shows the new value right away, before the callback runs.
        updateItem(newValue, false);
        // The value reaches the row only through commitCB, not through the table's commitEdit.
        commitCB.call(getTableRow().getItem(), newValue);
        // The edit is ended later, outside the key or focus handler that called submit.
        Platform.runLater(this::loseFocus);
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
        // cancelEdit, not commitEdit, because the value was already shown and passed to commitCB.
        cancelEdit();
    }

    @Override // TextFieldTableCell
    public void updateItem(Integer item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows show neither text nor the editor.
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
    }

    private String getString() {
        // Null shows as empty text, matching empty text committing null.
        return getItem() == null ? "" : getItem().toString();
    }
}
