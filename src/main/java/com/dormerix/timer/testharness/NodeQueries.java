/*
 * Answers named read-only queries against an element found elsewhere, for the test harness API.
 * execute sends menu items to a small switch for text, disabled and visible, and sends every other
 * element to executeOnNode. That method switches on the query string and then on the node's
 * control type, and throws IllegalArgumentException for any pair it does not support. Table
 * queries turn each cell into a string through its column's cell observable value, giving either a
 * TableData grid of all rows or a single row keyed by column header.
 */
package com.dormerix.timer.testharness;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dormerix.timer.testharness.TestHarnessModels.NodeInfo;
import com.dormerix.timer.testharness.TestHarnessModels.TableData;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Handles querying properties from JavaFX nodes.
 */
public final class NodeQueries {

    /**
     * The class holds only static methods, so the private constructor stops anyone creating an
     * instance.
     */
    private NodeQueries() {
    }

    /**
     * Execute a query on a found element.
     *
     * @param element the found element
     * @param query   the query type
     * @param rowIndex optional row index for table queries
     * @return the query result
     */
    public static Object execute(NodeFinder.FoundElement element, String query, Integer rowIndex) {
        // A MenuItem is not a JavaFX Node, so it is checked first and gets its own smaller set of
        // queries. rowIndex is ignored on this path.
        if (element.isMenuItem()) {
            return executeOnMenuItem(element.getMenuItem(), query);
        }
        return executeOnNode(element.getNode(), query, rowIndex);
    }

    /**
     * Only text, disabled and visible are answered here. visible reads the item's own property,
     * with no scene check like the one on the node path.
     */
    private static Object executeOnMenuItem(MenuItem menuItem, String query) {
        return switch (query) {
            case "text" -> menuItem.getText();
            case "disabled" -> menuItem.isDisable();
            case "visible" -> menuItem.isVisible();
            default -> throw new IllegalArgumentException("Unsupported query '" + query + "' for MenuItem");
        };
    }

    /**
     * The unchecked warning comes from casting TableView<?> to TableView<Object> so that the
     * helpers can pass any row item to getCellObservableValue.
     */
    @SuppressWarnings("unchecked")
    private static Object executeOnNode(Node node, String query, Integer rowIndex) {
        return switch (query) {
            case "text" -> NodeFinder.getNodeText(node);
            // A node whose visible property is true but which has no scene reports false here, so
            // a detached node counts as hidden. The visibility of its parents is not checked.
            case "visible" -> node.isVisible() && node.getScene() != null;
            case "disabled" -> node.isDisabled();
            case "focused" -> node.isFocused();
            case "selected" -> {
                // Only CheckBox and RadioButton are supported, so any other toggle-style control
                // falls through to the exception.
                if (node instanceof CheckBox cb) yield cb.isSelected();
                if (node instanceof RadioButton rb) yield rb.isSelected();
                throw new IllegalArgumentException("Cannot query 'selected' on " + node.getClass().getSimpleName());
            }
            case "selectedItem" -> {
                if (node instanceof ComboBox<?> combo) {
                    Object item = combo.getSelectionModel().getSelectedItem();
                    // The selected item goes out as its toString text, or as null when nothing is
                    // selected.
                    yield item != null ? item.toString() : null;
                }
                if (node instanceof ListView<?> list) {
                    Object item = list.getSelectionModel().getSelectedItem();
                    yield item != null ? item.toString() : null;
                }
                throw new IllegalArgumentException(
                        "Cannot query 'selectedItem' on " + node.getClass().getSimpleName());
            }
            // The JavaFX selection models return -1 when nothing is selected, and that value is
            // passed through unchanged.
            case "selectedIndex" -> {
                if (node instanceof ComboBox<?> combo) {
                    yield combo.getSelectionModel().getSelectedIndex();
                }
                if (node instanceof ListView<?> list) {
                    yield list.getSelectionModel().getSelectedIndex();
                }
                // TableView is supported for selectedIndex but not for selectedItem, which throws
                // for tables.
                if (node instanceof TableView<?> table) {
                    yield table.getSelectionModel().getSelectedIndex();
                }
                throw new IllegalArgumentException(
                        "Cannot query 'selectedIndex' on " + node.getClass().getSimpleName());
            }
            case "rowCount" -> {
                if (node instanceof TableView<?> table) {
                    // This is the size of the items list, which is the range 0 to size - 1 that
                    // the row query accepts.
                    yield table.getItems().size();
                }
                throw new IllegalArgumentException("Cannot query 'rowCount' on " + node.getClass().getSimpleName());
            }
            case "rows" -> {
                if (node instanceof TableView<?> table) {
                    yield getTableData((TableView<Object>) table);
                }
                throw new IllegalArgumentException("Cannot query 'rows' on " + node.getClass().getSimpleName());
            }
            case "row" -> {
                if (node instanceof TableView<?> table) {
                    // This check must come before the call, because unboxing a null rowIndex into
                    // getTableRow's int parameter would throw NullPointerException instead of this
                    // clearer error.
                    if (rowIndex == null) {
                        throw new IllegalArgumentException("'row' query requires rowIndex");
                    }
                    yield getTableRow((TableView<Object>) table, rowIndex);
                }
                throw new IllegalArgumentException("Cannot query 'row' on " + node.getClass().getSimpleName());
            }
            case "items" -> {
                if (node instanceof ComboBox<?> combo) {
                    List<String> items = new ArrayList<>();
                    for (Object item : combo.getItems()) {
                        // Null items stay as null entries, so each position in the returned list
                        // still matches selectedIndex.
                        items.add(item != null ? item.toString() : null);
                    }
                    yield items;
                }
                if (node instanceof ListView<?> list) {
                    List<String> items = new ArrayList<>();
                    for (Object item : list.getItems()) {
                        items.add(item != null ? item.toString() : null);
                    }
                    yield items;
                }
                throw new IllegalArgumentException("Cannot query 'items' on " + node.getClass().getSimpleName());
            }
            // Only direct children are listed, one level deep. Each NodeInfo gets only type, text,
            // visible and disabled; id, focused, cssClasses and stage keep their defaults.
            case "children" -> {
                if (node instanceof Parent parent) {
                    List<NodeInfo> children = new ArrayList<>();
                    for (Node child : parent.getChildrenUnmodifiable()) {
                        NodeInfo info = new NodeInfo();
                        info.type = child.getClass().getSimpleName();
                        info.text = NodeFinder.getNodeText(child);
                        info.visible = child.isVisible();
                        info.disabled = child.isDisabled();
                        children.add(info);
                    }
                    yield children;
                }
                throw new IllegalArgumentException("Cannot query 'children' on " + node.getClass().getSimpleName());
            }
            // An unknown query name gets this message, while a known query on the wrong control
            // type gets the "Cannot query" messages above.
            default -> throw new IllegalArgumentException("Unknown query: " + query);
        };
    }

    /**
     * Headers come from the table's top-level columns, and each row lists its cells in that same
     * order, so every row has as many entries as there are headers. A cell is null when the column
     * gives no observable value or the value is null. For example, with columns "Name" and "Time",
     * a row whose time is unset becomes ["A1", null].
     */
    private static TableData getTableData(TableView<Object> tableView) {
        // Get column headers
        List<String> headers = new ArrayList<>();
        List<TableColumn<Object, ?>> columns = tableView.getColumns();
        for (TableColumn<Object, ?> col : columns) {
            headers.add(col.getText());
        }

        // Get row data
        List<List<String>> rows = new ArrayList<>();
        for (Object item : tableView.getItems()) {
            List<String> row = new ArrayList<>();
            for (TableColumn<Object, ?> col : columns) {
                ObservableValue<?> cellValue = col.getCellObservableValue(item);
                if (cellValue != null && cellValue.getValue() != null) {
                    row.add(cellValue.getValue().toString());
                } else {
                    row.add(null);
                }
            }
            rows.add(row);
        }

        return new TableData(headers, rows);
    }

    /**
     * Valid indexes run from 0 to size - 1, so rowIndex 3 on a 3-row table throws. The
     * LinkedHashMap keeps column order, but it is keyed by header text, so when two columns share
     * the same text the later column overwrites the earlier one.
     */
    private static Map<String, String> getTableRow(TableView<Object> tableView, int rowIndex) {
        if (rowIndex < 0 || rowIndex >= tableView.getItems().size()) {
            throw new IllegalArgumentException(
                    "Row index " + rowIndex + " out of bounds (table has " + tableView.getItems().size() + " rows)");
        }

        Object item = tableView.getItems().get(rowIndex);
        List<TableColumn<Object, ?>> columns = tableView.getColumns();
        Map<String, String> rowData = new LinkedHashMap<>();

        for (TableColumn<Object, ?> col : columns) {
            ObservableValue<?> cellValue = col.getCellObservableValue(item);
            if (cellValue != null && cellValue.getValue() != null) {
                rowData.put(col.getText(), cellValue.getValue().toString());
            } else {
                rowData.put(col.getText(), null);
            }
        }

        return rowData;
    }
}
