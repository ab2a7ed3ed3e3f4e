/*
 * String table cell for numbers: the user types text that is parsed to an Integer when the edit
 * ends. Enter or focus loss submits, and the submitted flag plus the isEditing check let each edit
 * submit only once. Text that does not parse becomes null and brings up an error dialog later. The
 * callback receives the row item, the cleaned raw text and the parsed value or null. The static
 * parse, prepareRawValue and getValue apply the same cleaning and parsing outside a cell.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.windows.ErrorDialog;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.util.converter.DefaultStringConverter;

public class TextIntegerFieldCellFactory<R> extends TextFieldTableCell<R, String> {
    private TextField textField;
    /**
     * Called with the row item, the cleaned raw text and the parsed Integer, which is null when
     * the text is blank or not a valid integer.
     */
    private final TextualIntegerSubmitCB<R> commitCB;
    // Set once an edit is submitted, so the focus loss to the error alert or to the next node
    // does not submit it again.
    private boolean submitted;

    public TextIntegerFieldCellFactory(TextualIntegerSubmitCB<R> commitCB) {
        super(new DefaultStringConverter());
        this.commitCB = commitCB;
    }

    @Override // TableCell
    public void startEdit() {
        super.startEdit();
        // Cleared on each edit so one submit is allowed per edit.
        submitted = false;

        if (textField == null) {
            createTextField();
        }

        textField.setText(getString());
        setText(null);
        setGraphic(textField);

        textField.requestFocus();
    }

    private void createTextField() {
        textField = new TextField(getString());
        textField.setMinWidth(getWidth() - getGraphicTextGap()*2);
        textField.setOnKeyPressed(t -> {
            if (t.getCode() == KeyCode.ENTER) {
                submit();
            } else if (t.getCode() == KeyCode.ESCAPE) {
                // After cancelEdit the field leaves the scene and loses focus; submit then returns
                // early because isEditing is false.
                cancelEdit();
            }
        });
        textField.focusedProperty().addListener((ChangeListener<Boolean>) (o, oldVal, newVal) -> {
            if (!newVal) {
                submit();
            }
        });
    }

    /**
     * Example: " #42 " becomes "42" and then 42, "" gives null, and "4x" gives null and shows the
     * dialog; a null str throws on trim.
     */
    public static Integer parse(String str) {
        return getValue(prepareRawValue(str));
    }

    public static String prepareRawValue(String str) {
        return str.trim().replaceAll("#", "");
    }
    private void submit() {
        // Enter followed by a focus loss would otherwise submit twice.
        if (submitted || !isEditing()) {
            return;
        }
        submitted = true;
        String rawValue = prepareRawValue(textField.getText());
        // Null means blank or invalid text, and the cell is then redrawn as empty.
        Integer newValueOrDefault = getValueOrDefault(rawValue);
        // Display the raw text as typed while committing the parsed value.
        updateItem(rawValue, newValueOrDefault == null);
        commitCB.call(getTableRow().getItem(), rawValue, newValueOrDefault);
        // Edit mode is left only after the current event has finished.
        Platform.runLater(this::loseFocus);
    }

    private Integer getValueOrDefault(String rawValue) {
        try {
            return getValue(rawValue);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static Integer getValue(String rawValue) {
        Integer value;
        // Blank text counts as no value and shows no dialog.
        if (rawValue.isEmpty()) {
            value = null;
        } else {
            try {
                value = Integer.parseInt(rawValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                value = null;
                // The dialog is opened later, so the submit and the commit callback finish first.
                Platform.runLater(() ->
                        ErrorDialog.showAndWait("Invalid Number",
                                "Invalid Number",
                                "The value you entered is not in a supported format. Please edit it so it can save."));
            }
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
                // The field is given the item as passed in, not the null-safe getString value.
                textField.setText(item);
            }
            setText(null);
            setGraphic(textField);
        } else {
            setText(getString());
            setGraphic(null);
        }
    }

    private String getString() {
        // A null item is shown as an empty string.
        return getItem() == null ? "" : getItem();
    }
}
