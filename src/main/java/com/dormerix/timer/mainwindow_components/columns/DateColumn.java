/*
 * Generic column that shows a date string read from the row model and parses edited text back into
 * it, through getModelValue and setModelValue. An edit is uppercased, parsed and stored in server
 * format; empty text clears the value, and a parse error opens a dialog. The displayed text is the
 * stored value converted to local format, and sorting parses the displayed strings.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Objects;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;

public class DateColumn<T> extends TableColumn<T, String> {

    public DateColumn(String header) {
        super(header);

        setCellFactory(c -> new TextCellFactory<>((entry, text) -> {
            try {
                // Empty or missing text clears the stored date.
                if (text == null || text.isEmpty()) {
                    setModelValue(entry, null);
                } else {
                    setModelValue(entry, Dates.formatForServer(Dates.parse(text.toUpperCase(), true)));
                }
            } catch (IllegalArgumentException e) {
                ErrorDialog.showAndWait("Invalid Date", "Invalid Date/Time", e.getMessage());
            }
        }));
        setCellValueFactory(entry -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return DateColumn.this.getModelValue(entry.getValue());
            }
        });
        // This factory replaces the one set just above it. A stored value that cannot be converted
        // is shown as it is.
        setCellValueFactory(entry -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                T value = entry.getValue();
                if (value == null) {
                    return null;
                }
                String modelValue = DateColumn.this.getModelValue(value);
                if (modelValue == null) {
                    return "";
                } else {
                    try {
                        return Dates.serverToLocalFormat(modelValue);
                    } catch (DateTimeParseException e) {
                        e.printStackTrace();
                        return modelValue;
                    }
                }
            }
        });

        // Text that cannot be parsed sorts as the epoch start, 1970-01-01T00:00, so it comes
        // before any later date.
        LocalDateTime defaultTime = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC);
        setComparator((left, right) -> Objects.requireNonNullElse(Dates.parse(left.toUpperCase(), false), defaultTime).compareTo(Objects.requireNonNullElse(Dates.parse(right.toUpperCase(), false), defaultTime)));
    }

    /**
     * The base version returns null, which the cells show as an empty string.
     */
    public String getModelValue(T value) {
        return null;
    }

    /**
     * The base version stores nothing, so edits have no effect unless a subclass overrides it.
     */
    public void setModelValue(T value, String newText) {

    }
}
