package com.dormerix.timer.state;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.ResultsFilter;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timer.windows.ResultsWindow;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.lib.Cell;
import com.dormerix.timing_core.lib.ColType;
import com.dormerix.timing_core.lib.HTMLRenderer;
import com.dormerix.timing_core.lib.HeadingCell;
import com.dormerix.timing_core.lib.Row;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimeFormat;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Builds JavaFX tables of results, with live-ticking run timers and drag selection of runs.
 */
public class ResultsDisplayBuilder {
    public static class ResultsTables {
        public List<TableView<Row>> tableViews = new ArrayList<>(0);
        public VBox ui;

        // One entry per ResultsCell whose backing Cell currently carries a live run timer; this avoids scanning every used cell on each tick that has no time to show.
        private final Set<ResultsCell> liveCells = new HashSet<>();

        // Refresh the text of every visible live cell
        public void tickLiveCells() {
            for (ResultsCell cell: liveCells) {
                cell.refreshLiveText();
            }
        }
    }

    private static TableView<Row> createEmptyTable() {
        TableView<Row> table = new TableView<>();
        table.setEditable(false);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        VBox.setVgrow(table, Priority.ALWAYS);
        return table;
    }

    /**
     * Formats the time elapsed between {@code startWhen} and now with a leading tilde,
     * or returns null if it cannot be computed.
     */
    private static String liveElapsedText(String startWhen, String runTimeFormat) {
        try {
            // Clamped at 0 so a start time slightly in the future, from clock skew, never shows a
            // negative time.
            var elapsedMs = Math.max(0, Duration.between(Dates.serverToLocal(startWhen),
                LocalDateTime.now()).toMillis());

            // The cast to int overflows after about 24.8 days of elapsed time.
            return "~" + TimeFormat.format((int) elapsedMs, runTimeFormat, true);
        } catch (Throwable ex) {
            // Unparsable start: the caller falls back to the stored text
            return null;
        }
    }

    public static ResultsTables createEmpty() {
        ResultsTables ids = new ResultsTables();
        TableView<Row> tableView = createEmptyTable();

        ids.ui = new VBox(tableView);
        ids.tableViews.add(tableView);

        return ids;
    }

    public static ResultsTables build(MainWindow mainWindow, EventState eventState, TimingTableConfig config) {
        return build(mainWindow, eventState, config, null, null);
    }

    public static ResultsTables build(MainWindow mainWindow, EventState eventState, TimingTableConfig config,
                                      ResultsFilter filter) {
        return build(mainWindow, eventState, config, filter, null);
    }

    public static ResultsTables build(MainWindow mainWindow, EventState eventState, TimingTableConfig config,
                                      ResultsFilter filter, Set<ID> onlyRunIds) {
        ResultsTables ids = new ResultsTables();
        // Title labels and table stacks are added alternately, so each table's titles sit directly
        // above it.
        VBox parent = new VBox(10);
        // Center the content horizontally
        parent.setAlignment(Pos.CENTER);

        ids.ui = parent;

        // One range selection shared by every ResultsCell; a drag only extends within
        // the table it started in.
        RangeSelection rangeSelection = new RangeSelection(mainWindow, eventState);

        var data = TimingTableBuilder.buildData(eventState, filter, onlyRunIds);

        var tables = TimingTableBuilder.build(config, data);
        for (Table table: tables.tables) {

            TableView<Row> tableView = createEmptyTable();

            ObservableList<Row> rowList = FXCollections.observableArrayList();

            // Build our titles, note that these are a little strange since columns will be set up with proper names
            // later but the titles can also have text not related to the columns.
            for (String titleString: table.titles) {
                Label label = new Label();
                label.setText(titleString);
                label.setPadding(new Insets(5, 0, 5, 0));
                label.setAlignment(Pos.CENTER);
                parent.getChildren().add(label);
            }

            // Transparent-to-mouse rubber-band rectangle drawn on top of the table while a range drag is in progress.  It is shared by every cell in this table so the selection preview always sits in one overlay pane.
            Rectangle rubberRect = new Rectangle();
            rubberRect.setManaged(false);
            rubberRect.setMouseTransparent(true);
            rubberRect.setVisible(false);
            rubberRect.setFill(Color.rgb(33, 28, 132, 0.25));
            rubberRect.setStroke(Color.rgb(33, 28, 132, 0.9));
            rubberRect.setStrokeWidth(1);
            Pane overlayPane = new Pane(rubberRect);
            // The overlay sits above the table in the StackPane; without this it would swallow
            // clicks and drag events meant for cells.
            overlayPane.setMouseTransparent(true);
            RubberBand rubberBand = new RubberBand(tableView, overlayPane, rubberRect);
            StackPane tableStack = new StackPane(tableView, overlayPane);
            VBox.setVgrow(tableStack, Priority.ALWAYS);
            parent.getChildren().add(tableStack);

            TableColumn<Row, Cell> classColumn = null;
            TableColumn<Row, Cell> placeClassColumn = null;
            TableColumn<Row, Cell> totalTimeColumn = null;
            for (int i = 0; i < table.heading.cells.size(); ++i) {
                HeadingCell headingCell = table.heading.cells.get(i);
                TableColumn<Row, Cell> column = new TableColumn<>(headingCell.content);

                // Set a constant sane width for class and entry number columns
                if (headingCell.colType == ColType.CLASS) {
                    column.setPrefWidth(60);
                    classColumn = column;
                    column.setSortType(TableColumn.SortType.ASCENDING);
                } else if (headingCell.colType == ColType.PLACE_CLASS) {
                    placeClassColumn = column;
                    column.setSortType(TableColumn.SortType.ASCENDING);
                } else if (headingCell.colType == ColType.TOTAL_TIME && Objects.equals(eventState.event.getType().getScoringType(), "CM")) {
                    totalTimeColumn = column;
                    column.setSortType(TableColumn.SortType.ASCENDING);
                } else if (headingCell.colType == ColType.BEST_TIME && Objects.equals(eventState.event.getType().getScoringType(), "FT")) {
                    totalTimeColumn = column;
                    column.setSortType(TableColumn.SortType.ASCENDING);
                } else if (headingCell.colType == ColType.ENTRY_NUMBER) {
                    column.setPrefWidth(60);
                }

                column.setCellFactory(cellFactory -> new ResultsCell(eventState, mainWindow, ids.liveCells, rangeSelection, rubberBand));

                // Sort by the cells' own comparison rather than by their display text
                column.setComparator(Cell::compareTo);

                // Get the value from the row and place it in column
                int colIndex = i;
                // colIndex is a copy of i because a lambda cannot capture the changing loop
                // variable.
                column.setCellValueFactory(features -> new ObservableValueBase<>() {
                    @Override
                    public Cell getValue() {
                        // Assumes every row has at least as many cells as the heading.
                        return features.getValue().cells.get(colIndex);
                    }
                });

                tableView.getColumns().add(column);
            }
            rowList.setAll(table.rows);
            tableView.setItems(rowList);

            // Set up our table so that it is sorted by Class, place/Class, then by time
            if (classColumn != null) {
                classColumn.setSortType(TableColumn.SortType.ASCENDING);
                tableView.getSortOrder().add(classColumn);
            }
            if (placeClassColumn != null) {
                placeClassColumn.setSortType(TableColumn.SortType.ASCENDING);
                tableView.getSortOrder().add(placeClassColumn);
            }
            if (totalTimeColumn != null) {
                totalTimeColumn.setSortType(TableColumn.SortType.ASCENDING);
                tableView.getSortOrder().add(totalTimeColumn);
            }
            // Applies the initial sort once; users may still re-sort by clicking headers.
            tableView.sort();
            ids.tableViews.add(tableView);
        }
        return ids;
    }

    // A custom TableCell renderer that gives us full control of the rendering of each cell in the results table
    private static final class ResultsCell extends TableCell<Row, Cell> {
        private final Label label = new Label();
        private final Set<ResultsCell> liveCells;
        private final RubberBand rubberBand;
        private final String runTimeFormat;

        private ResultsCell(EventState eventState, MainWindow mainWindow, Set<ResultsCell> liveCells,
                            RangeSelection rangeSelection, RubberBand rubberBand) {
            this.liveCells = liveCells;
            this.rubberBand = rubberBand;
            // The time display format for this event
            this.runTimeFormat = eventState.event.getType().getRunTimeFormat();

            // Text goes through the label only, so its style and click handler cover the whole
            // cell content.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER);
            // One Label per cell, reused: updateItem updates the existing label rather
            // than creating a new one on each refresh.
            setGraphic(label);

            label.setOnMouseClicked(e -> {
                // Get the cell value
                Cell cell = getItem();
                if (cell == null) return;

                // This associates this cell with a runResult.  If there isn't a runResult, the cell is
                // not clickable
                if (cell.runResult != null) {
                    // Find the corresponding UIRunResult (requires that it is present in eventState, it should be present)
                    for (UIRunResult r: eventState.runResults) {
                        // Linear scan; a missing run result makes the click do nothing.
                        if (r.getId().equals(cell.runResult.id)) {
                            mainWindow.switchToRunResultSelected(r);
                            return;
                        }
                    }
                }
            });

            // Rubber-band multi-cell selection (mouse drag):
            // pressing the primary button on a cell starts a selection; dragging
            // (a full mouse-drag gesture) over other cells extends a highlighted
            // range and, on release, pops up a menu to open the covered runs.
            //
            // A full press-drag-release gesture is used so that other cells receive
            // MOUSE_DRAG_ENTERED while the button is held, which is how the range
            // is extended.
            addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                // Only non-empty cells start a selection; clicks on blank rows leave any active
                // state untouched.
                if (event.isPrimaryButtonDown()
                    && getIndex() >= 0
                    && getItem() != null) {
                    rangeSelection.begin(rubberBand, getIndex(), columnIndex());
                }
            });
            addEventHandler(MouseEvent.DRAG_DETECTED, event -> {
                if (rangeSelection.isActive()) {
                    // startFullDrag is what makes other cells receive MOUSE_DRAG_ENTERED; plain
                    // MOUSE_DRAGGED stays with the pressed cell.
                    startFullDrag();
                    rangeSelection.markDragging();
                }
            });
            addEventHandler(MouseDragEvent.MOUSE_DRAG_ENTERED, event -> {
                if (rangeSelection.isActive() && getIndex() >= 0) {
                    rangeSelection.extendTo(getTableView(), getIndex(), columnIndex());
                }
            });
            addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
                if (rangeSelection.isActive()) {
                    // Release is handled by whichever cell gets it; finish uses stored anchor and
                    // current indices, not this cell.
                    rangeSelection.finish(event.getScreenX(), event.getScreenY());
                }
            });
        }

        private int columnIndex() {
            TableView<?> tableView = getTableView();
            // Returns -1 when detached, which never falls inside a non-negative column range.
            return tableView == null ? -1 : tableView.getColumns().indexOf(getTableColumn());
        }

        @Override
        protected void updateItem(Cell item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                // The graphic is dropped so empty rows show nothing; the label stays owned and is
                // restored below.
                setGraphic(null);
                // Removing from both sets stops ticks and highlights from touching cells that hold
                // no item.
                liveCells.remove(this);
                rubberBand.cells.remove(this);
                return;
            }
            label.setStyle(HTMLRenderer.getCellStyles(item, "-fx-background-color", "-fx-text-fill"));

            // Register/deregister this cell for live-timer ticking.
            if (item.liveStartWhen != null) {
                // A recycled cell that lost its live start is removed here so it stops being
                // re-rendered each tick.
                liveCells.add(this);
            } else {
                liveCells.remove(this);
            }
            // Keep the rubber-band bookkeeping current (cells get recycled).
            rubberBand.cells.add(this);

            renderText(item);
            setGraphic(label);
        }

        // Re-derive this cell's text if it is live (called on every timer tick)
        private void refreshLiveText() {
            Cell item = getItem();
            if (item == null || item.liveStartWhen == null) {
                return;
            }
            renderText(item);
        }

        private void renderText(Cell item) {
            if (item.liveStartWhen != null) {
                String live = liveElapsedText(item.liveStartWhen, runTimeFormat);
                // live computation failed => fall back to cached item.content
                label.setText(live != null ? live : item.content);
            } else {
                label.setText(item.content);
            }
        }
    }

    /** Tracks a range drag over the cells of one table and its rubber band. */
    private static final class RangeSelection {
        private final MainWindow mainWindow;
        private final EventState eventState;
        private RubberBand active;
        private TableView<Row> sourceTable;
        private int anchorRow = -1;
        private int anchorCol = -1;
        private int currentRow = -1;
        private int currentCol = -1;
        /** Set once a drag gesture is detected; a plain click leaves it false */
        private boolean dragged;

        private RangeSelection(MainWindow mainWindow, EventState eventState) {
            this.mainWindow = mainWindow;
            this.eventState = eventState;
        }

        private boolean isActive() {
            return active != null;
        }

        private void begin(RubberBand band, int row, int col) {
            this.active = band;
            this.sourceTable = band.table;
            this.anchorRow = row;
            this.anchorCol = col;
            this.currentRow = row;
            this.currentCol = col;
            this.dragged = false;
        }

        /** Called once a full mouse-drag gesture starts. Makes the rectangle appear from the anchor cell onward. */
        private void markDragging() {
            if (active == null) {
                return;
            }
            dragged = true;
            refreshHighlight();
        }

        /** Extends the selection to a newly entered cell (only while dragging on the same table that started the gesture). */
        private void extendTo(TableView<Row> tableView, int row, int col) {
            // Entering cells of another table is ignored, so the range never spans tables.
            if (active == null || tableView != sourceTable) {
                return;
            }
            currentRow = row;
            currentCol = col;
            refreshHighlight();
        }

        private void refreshHighlight() {
            if (active == null || !dragged) {
                return;
            }
            // Normalises the corners so dragging up or left still gives min <= max, e.g. anchor
            // row 5 to row 2 gives rows 2..5.
            active.highlight(Math.min(anchorRow, currentRow), Math.max(anchorRow, currentRow),
                    Math.min(anchorCol, currentCol), Math.max(anchorCol, currentCol));
        }

        /**
         * Called on mouse release. Hides the rectangle and, if a real drag happened,
         * shows the menu for the covered cells. Resets state either way.
         */
        private void finish(double screenX, double screenY) {
            if (active == null) {
                return;
            }
            // Values are captured before reset() clears them, since the menu needs them after.
            boolean wasDragged = dragged;
            TableView<Row> table = sourceTable;
            int rowMin = Math.min(anchorRow, currentRow);
            int rowMax = Math.max(anchorRow, currentRow);
            int colMin = Math.min(anchorCol, currentCol);
            int colMax = Math.max(anchorCol, currentCol);

            active.hide();
            reset();

            // A plain click resets without a menu, leaving the label's own click handler to open
            // the run.
            if (!wasDragged) {
                return;
            }
            showMenu(table, rowMin, rowMax, colMin, colMax, screenX, screenY);
        }

        private void reset() {
            active = null;
            sourceTable = null;
            anchorRow = anchorCol = currentRow = currentCol = -1;
            dragged = false;
        }

        private void showMenu(TableView<Row> table, int rowMin, int rowMax, int colMin, int colMax,
                              double screenX, double screenY) {
            // Gather the distinct runResult ids whose cells are covered by the range (a single
            // run can span several cells, so they must be de-duplicated).
            List<Row> rows = table.getItems();
            // Insertion order keeps runs in the order they appear in the table.
            Set<ID> runIds = new LinkedHashSet<>();
            // Clamped to the current items, which may have shrunk since the drag began.
            for (int r = Math.max(0, rowMin); r <= rowMax && r < rows.size(); r++) {
                Row row = rows.get(r);
                if (row == null || row.cells == null) {
                    continue;
                }
                for (int c = Math.max(0, colMin); c <= colMax && c < table.getColumns().size(); c++) {
                    Cell cell = (Cell) table.getColumns().get(c).getCellData(row);
                    if (cell == null || cell.runResult == null || cell.runResult.id == null) {
                        continue;
                    }
                    runIds.add(cell.runResult.id);
                }
            }
            if (runIds.isEmpty()) {
                return; // nothing selectable in the drag box: no runs to open
            }

            ContextMenu menu = new ContextMenu();
            String label = "Open results for " + runIds.size() + " selected run" + (runIds.size() == 1 ? "" : "s");
            MenuItem openItem = new MenuItem(label);

            openItem.setOnAction(menuEvent -> {
                // runIds is captured by the action and shared with the window, not copied here.
                new ResultsWindow(mainWindow, eventState, runIds);
            });

            menu.getItems().add(openItem);

            menu.show(table, screenX, screenY);
        }
    }

    private static final class RubberBand {
        private final TableView<Row> table; // the table this band overlays
        private final Pane overlay;
        private final Rectangle rect;
        /**
         * Only cells currently showing an item; highlight uses these, so rows scrolled out of view
         * are not covered by the rectangle.
         */
        private final Set<ResultsCell> cells = new HashSet<>();

        private RubberBand(TableView<Row> table, Pane overlay, Rectangle rect) {
            this.table = table;
            this.overlay = overlay;
            this.rect = rect;
        }

        /**
         * Positions the rectangle around the bounding box of all cells whose row index
         * is within [rowMin, rowMax] and column index is within [colMin, colMax].
         * Each cell's bounds are converted into the overlay pane's coordinates so the
         * rectangle is placed correctly over the table.
         */
        private void highlight(int rowMin, int rowMax, int colMin, int colMax) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            boolean any = false;
            for (ResultsCell cell: cells) {
                int r = cell.getIndex();
                if (r < rowMin || r > rowMax) {
                    continue;
                }
                int c = cell.columnIndex();
                if (c < colMin || c > colMax) {
                    continue;
                }
                // Cell bounds are converted via scene coordinates because the cell and overlay
                // have unrelated parents.
                Bounds inScene = cell.localToScene(cell.getBoundsInLocal());
                Bounds inPane = overlay.sceneToLocal(inScene);
                minX = Math.min(minX, inPane.getMinX());
                minY = Math.min(minY, inPane.getMinY());
                maxX = Math.max(maxX, inPane.getMaxX());
                maxY = Math.max(maxY, inPane.getMaxY());
                any = true;
            }
            if (!any) {
                // No rendered cell in range, e.g. all scrolled away, hides the rectangle instead
                // of drawing with infinite bounds.
                hide();
                return;
            }
            rect.setX(minX);
            rect.setY(minY);
            rect.setWidth(maxX - minX);
            rect.setHeight(maxY - minY);
            rect.setVisible(true);
        }

        private void hide() {
            rect.setVisible(false);
            // Zeroing size as well keeps a stale box from briefly flashing when it is next made
            // visible.
            rect.setWidth(0);
            rect.setHeight(0);
        }
    }
}
