package com.dormerix.timer;

import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.ErrorDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Saves tables as a CSV file: for each table its visible column headers, then one line per row
 * with the text its cells show. Tables are separated by an empty line.
 */
public class Exporter {
    /**
     * CRLF after every line, including the last, as CSV files commonly use.
     */
    private static final String LINE_END = "\r\n";

    /**
     * Asks where to save, then writes the file. Cancelling the save dialog writes nothing. The
     * event state is not needed to build the file; the tables already hold what they show.
     */
    public static void doExport(Stage stage, String title, String defaultFileName, EventState eventState, List<TableView<?>> tables) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.setInitialFileName(fileName(defaultFileName));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        File file = fileChooser.showSaveDialog(stage);
        // A null file means the dialog was cancelled; nothing is written and no error is shown.
        if (file == null) {
            return;
        }
        try {
            // Replaces any existing file at that path with the full text, written as UTF-8.
            Files.writeString(file.toPath(), toCsv(tables), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // String.valueOf keeps a null exception message from failing the dialog call.
            ErrorDialog.showAndWait("Export Failed", "Could Not Save " + file.getName(), String.valueOf(e.getMessage()));
        }
    }

    /**
     * The name with the characters a file name can't hold replaced; names hold the event's title,
     * whose dates read like 6/13/2026.
     */
    static String fileName(String name) {
        // Replaces each of \ / : * ? " < > | with "-", e.g. "Autocross 6/13/2026" becomes
        // "Autocross 6-13-2026".
        return name.replaceAll("[\\\\/:*?\"<>|]", "-");
    }

    public static String toCsv(List<TableView<?>> tables) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tables.size(); i++) {
            // Every table already ends in CRLF, so one more here leaves a single empty line
            // between tables.
            if (i > 0) {
                sb.append(LINE_END);
            }
            appendTable(sb, tables.get(i));
        }
        return sb.toString();
    }

    private static <S> void appendTable(StringBuilder sb, TableView<S> table) {
        // Only visible leaf columns are exported: hidden columns are left out, and a grouped
        // column's parent header is not written.
        List<TableColumn<S, ?>> columns = table.getVisibleLeafColumns();
        List<String> headers = new ArrayList<>(columns.size());
        for (TableColumn<S, ?> column : columns) {
            headers.add(column.getText());
        }
        appendLine(sb, headers);
        // Goes through every item, not only the rows on screen, so rows scrolled out of view are
        // exported too.
        for (int index = 0; index < table.getItems().size(); index++) {
            List<String> values = new ArrayList<>(columns.size());
            for (TableColumn<S, ?> column : columns) {
                values.add(cellText(table, column, index));
            }
            appendLine(sb, values);
        }
    }

    /**
     * Renders the row's cell through the column's own cell factory, as the table would, and reads
     * the text it shows.
     */
    private static <S, T> String cellText(TableView<S> table, TableColumn<S, T> column, int index) {
        // Without a factory there is no cell to render, so the raw cell data is used, with null
        // giving "".
        TableCell<S, T> cell = column.getCellFactory() == null ? null : column.getCellFactory().call(column);
        if (cell == null) {
            T value = column.getCellData(index);
            return value == null ? "" : value.toString();
        }
        // The row gets its table and index before the cell does, and the cell's index is set last.
        // That way, when the cell loads its item, the table, row and column are already in place.
        TableRow<S> row = new TableRow<>();
        row.updateTableView(table);
        row.updateIndex(index);
        cell.updateTableView(table);
        cell.updateTableRow(row);
        cell.updateTableColumn(column);
        cell.updateIndex(index);
        String text = shownText(cell);
        // Emptying the cell lets it drop anything it registered while showing the row.
        cell.updateIndex(-1);
        return text;
    }

    /**
     * The cell's text and the labels and texts in its graphic (buttons and input fields are not
     * values). A cell that shows no text at all, such as a checkbox, gives its value instead.
     */
    private static String shownText(TableCell<?, ?> cell) {
        List<String> parts = new ArrayList<>();
        // A GRAPHIC_ONLY cell hides its text on screen, so that text is not exported.
        if (cell.getContentDisplay() != ContentDisplay.GRAPHIC_ONLY && cell.getText() != null) {
            parts.add(cell.getText());
        }
        collectText(cell.getGraphic(), parts);
        // Only a cell that gave no parts falls back to its item. A label with empty text still
        // counts as a part, so such a cell gives "" instead.
        if (parts.isEmpty()) {
            Object item = cell.getItem();
            return cell.isEmpty() || item == null ? "" : item.toString();
        }
        // Empty parts are dropped before joining, so blank labels add no extra spaces.
        return String.join(" ", parts.stream().filter(p -> !p.isEmpty()).toList());
    }

    private static void collectText(Node node, List<String> parts) {
        // ButtonBase is tested before Labeled, because buttons and checkboxes are Labeled too and
        // would otherwise export their captions.
        if (node == null || node instanceof ButtonBase || node instanceof TextInputControl) {
            return;
        }
        // A Labeled adds its own text only; its graphic is not searched.
        if (node instanceof Labeled labeled) {
            parts.add(labeled.getText() == null ? "" : labeled.getText());
        } else if (node instanceof Text text) {
            parts.add(text.getText() == null ? "" : text.getText());
        } else if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectText(child, parts);
            }
        }
    }

    private static void appendLine(StringBuilder sb, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Quotes a value holding a comma, quote or line break, doubling its quotes.
            sb.append(StringEscapeUtils.escapeCsv(Objects.toString(values.get(i), "")));
        }
        sb.append(LINE_END);
    }
}
