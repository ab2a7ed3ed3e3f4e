/*
 * UI tests for the entries table: adding, editing, finding and deleting entries, bad input, error
 * dialogs, the penalty shortcut, vehicles, and how cell edits are committed or cancelled. Before
 * each test, a fresh EntriesTable and its toolbar are built over the fixture's event state and
 * shown in their own Stage. Every step that touches nodes runs on the FX thread through fx().
 * Steps that open a modal dialog are fired with Platform.runLater instead, so the test thread can
 * go on and answer the dialog. Some tests send changes to the backend with upload and read them
 * back with get.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.windows.ErrorDialog;

import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.click;
import static com.dormerix.timer.UiFixture.dialogs;
import static com.dormerix.timer.UiFixture.field;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.get;
import static com.dormerix.timer.UiFixture.nodes;
import static com.dormerix.timer.UiFixture.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Entries tab on the stand-in's event: add, edit, find, delete, penalties and vehicles of entries. */
class EntriesTableTest extends UiFixture.EventTest {
    private EntriesTable table;

    @BeforeEach
    void open() throws Exception {
        // A 1400 by 600 scene gives the table room to lay out columns and rows. update(state)
        // fills the rows before the stage is shown.
        table = fx(() -> {
            VBox root = new VBox();
            Scene scene = new Scene(root, 1400, 600);
            EntriesTable t = new EntriesTable(scene, state);
            root.getChildren().addAll(t, t.getToolbar());
            t.update(state);
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.show();
            return t;
        });
    }

    @Test
    void addEntryPutsTheEntryInTheTableAndOnTheBackend() throws Exception {
        fx(() -> { table.getAddEntryButton().fire(); return null; });
        // The add button opens the entry form; its fields are filled by their labels. The first
        // class in the list is picked.
        fx(() -> {
            ((TextField) field("Name")).setText("Jo Tester");
            ((TextField) field("Number")).setText("55");
            ((ComboBox<?>) field("Class")).getSelectionModel().select(0);
            click("Save & Close");
            return null;
        });
        // The new entry is expected at row index 3, just after the rows the fixture event already
        // has.
        assertEquals("55", fx(() -> table.tableView.getItems().get(3).getVehicleNumberDisplay()));
        // Local changes only reach the backend after upload. The GET then proves the name was
        // sent.
        upload(state);
        assertTrue(get("/api/events/100/entries").contains("Jo Tester"));
    }

    @Test
    void anEntryIsEditedFoundAndDeleted() throws Exception {
        UIEventEntry entry = state.entries.get(2);
        typeInNumberCell(2, "77");
        assertEquals(77, entry.getVehicleNumber());

        // The find button is picked by its node id, not its text.
        fx(() -> { nodes(Button.class, b -> "btn-find".equals(b.getId())).get(0).fire(); return null; });
        fx(() -> {
            TextField search = nodes(TextField.class, t -> t.getPromptText() != null && t.getPromptText().startsWith("Enter car #")).get(0);
            search.setText("Keller");
            // An empty KEY_TYPED event makes the search react to the text set just before it.
            search.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "", "", KeyCode.UNDEFINED, false, false, false, false));
            click("Select");
            return null;
        });
        assertEquals(entry, fx(() -> table.tableView.getSelectionModel().getSelectedItem()));

        // The Delete button sits two levels below its TableCell. Matching the cell's row item
        // picks the button of this entry only.
        Button delete = fx(() -> nodes(Button.class, b -> "Delete".equals(b.getText())
                && b.getParent().getParent() instanceof TableCell<?, ?> cell && cell.getTableRow().getItem() == entry).get(0));
        // runLater, not fx, because the confirmation dialog would keep fx from returning.
        Platform.runLater(delete::fire);
        // The title shows the new number 77, so the earlier edit is also visible here.
        await(() -> fx(() -> dialogs("Delete Entry: #77").size() == 1));
        fx(() -> { click("OK"); return null; });
        await(() -> !fx(() -> table.tableView.getItems().contains(entry)));
        upload(state);
        // The JSON must no longer hold an "id" field with this entry's id followed by a comma.
        assertFalse(get("/api/events/100/entries").contains("\"id\":" + entry.getId().id + ","));
    }

    @Test
    void aWrongNumberShowsOneMessageAndTheProgramKeepsResponding() throws Exception {
        // The letter "o" in place of a zero makes the text invalid as a number.
        typeInNumberCell(0, "1o");
        await(() -> fx(() -> dialogs("Invalid Number").size() == 1));
        // A few more pulses: no second message comes, and the FX thread still answers.
        fx(() -> null);
        assertEquals(1, fx(() -> dialogs("Invalid Number").size()));
        fx(() -> { click("OK"); return null; });
        // The old number 12 stays and nothing is queued, so the bad input changed no state.
        assertEquals(12, state.entries.get(0).getVehicleNumber());
        assertEquals(0, state.getUnsavedDataEventCount());
    }

    @Test
    void aSecondErrorWhileOneShowsLeavesBothOpenAndTheProgramResponding() throws Exception {
        // Each call waits for its own dialog. Sending both through runLater shows the second while
        // the first is still open.
        Platform.runLater(() -> ErrorDialog.showAndWait("Error", "First", "first"));
        Platform.runLater(() -> ErrorDialog.showAndWait("Error", "Second", "second"));
        await(() -> fx(() -> dialogs("Second").size() == 1));
        assertEquals(1, fx(() -> dialogs("First").size()));
    }

    @Test
    void thePShortcutAddsAPenaltyToTheSelectedEntry() throws Exception {
        UIEventEntry entry = state.entries.get(0);
        fx(() -> {
            table.tableView.getSelectionModel().select(entry);
            // The shortcut reacts to the P key being released while an entry is selected.
            table.tableView.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.P, false, false, false, false));
            return null;
        });
        // Fired through runLater because the penalties window may still be opening. The fx call on
        // the next line then runs after it.
        Platform.runLater(() -> nodes(Button.class, b -> "penalties-add-cone-button".equals(b.getId())).get(0).fire());
        fx(() -> { nodes(Button.class, b -> "penalties-apply-button".equals(b.getId())).get(0).fire(); return null; });
        List<UIPenalty> added = state.penalties.stream().filter(p -> entry.getId().equals(p.getEntryId())).toList();
        assertEquals(List.of("cone"), added.stream().map(UIPenalty::getType).toList());
        // A penalty added from the entries table is tied to the entry, with no run.
        assertNull(added.get(0).getRunResultId());
    }

    @Test
    void newVehicleGoesToTheRowsEntryAfterTheRowsWereReplaced() throws Exception {
        UIEventEntry entry = state.entries.get(0);
        UIEventEntry other = state.entries.get(2);
        fx(() -> {
            TableColumn<UIEventEntry, ?> vehicle = table.tableView.getColumns().stream().filter(c -> "Vehicle".equals(c.getText())).findFirst().orElseThrow();
            table.tableView.layout();
            // Editing the Vehicle cell of row 0 gives access to the New Vehicle button.
            table.tableView.edit(0, vehicle);
            return null;
        });
        fx(() -> { click("New Vehicle"); return null; });
        // A change from elsewhere reorders the rows while the window is open.
        fx(() -> { Collections.reverse(state.entries); table.update(state); return null; });
        fx(() -> {
            ((TextField) field("Color:")).setText("Green");
            ((TextField) field("Make:")).setText("Lotus");
            click("Add");
            return null;
        });
        // After the reversal, row 0 holds a different entry. The new vehicle must still go to the
        // entry whose row was opened.
        assertEquals("Lotus", entry.getVehicle(state).getMake());
        assertNotEquals("Lotus", other.getVehicle(state).getMake());
    }

    /** Enter saves a typed answer once, Escape drops one, and clicking away saves one. */
    @Test
    void anAnswerIsSavedOnceByEnterDroppedByEscapeAndSavedByClickingAway() throws Exception {
        UIEventEntry entry = fx(() -> table.tableView.getItems().get(0));
        // The baseline lets the checks count only the events that the edits below add.
        int queued = state.getUnsavedDataEventCount();
        typeInCell("Emergency contact", "Mum 555-0100", KeyCode.ENTER);
        assertEquals("Mum 555-0100", fx(() -> column("Emergency contact").getCellData(entry)));
        assertEquals(queued + 1, state.getUnsavedDataEventCount());

        typeInCell("Emergency contact", "Dad", KeyCode.ESCAPE);
        assertEquals("Mum 555-0100", fx(() -> column("Emergency contact").getCellData(entry)));
        assertEquals(queued + 1, state.getUnsavedDataEventCount());

        // With no key pressed, only the focus move in typeInCell ends the edit.
        typeInCell("Emergency contact", "Gran", null);
        assertEquals("Gran", fx(() -> column("Emergency contact").getCellData(entry)));
        assertEquals(queued + 2, state.getUnsavedDataEventCount());
    }

    @Test
    void escapeInATextCellKeepsTheText() throws Exception {
        UIEventEntry entry = fx(() -> table.tableView.getItems().get(0));
        String name = fx(() -> entry.getDriverName(state));
        typeInCell("Driver", "Someone Else", KeyCode.ESCAPE);
        assertEquals(name, fx(() -> entry.getDriverName(state)));
        // Escape must leave the unsaved-event queue empty as well as keep the old name.
        assertEquals(0, state.getUnsavedDataEventCount());
    }

    private TableColumn<UIEventEntry, ?> column(String title) {
        // Matches the header text exactly and throws if no column has it.
        return table.tableView.getColumns().stream().filter(c -> title.equals(c.getText())).findFirst().orElseThrow();
    }

    /** Types into the column's cell of the first row, presses the key, if any, then clicks elsewhere in the table. */
    private void typeInCell(String column, String text, KeyCode key) throws Exception {
        fx(() -> {
            // layout creates the row cells, so edit has a cell to put into editing mode.
            table.tableView.layout();
            table.tableView.edit(0, column(column));
            // The single editing cell's graphic is the TextField its editor shows.
            TextField field = (TextField) nodes(TableCell.class, TableCell::isEditing).get(0).getGraphic();
            // The field's skin, which turns Enter into an action, comes with its CSS.
            field.applyCss();
            field.setText(text);
            if (key != null) {
                field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
            }
            // Moving focus to the table is the "clicking elsewhere" that commits a pending edit.
            table.tableView.requestFocus();
            return null;
        });
    }

    private void typeInNumberCell(int row, String text) throws Exception {
        fx(() -> {
            table.tableView.layout();
            // Column 0 is the number column that these tests edit.
            table.tableView.edit(row, table.tableView.getColumns().get(0));
            TextField field = (TextField) nodes(TableCell.class, TableCell::isEditing).get(0).getGraphic();
            field.setText(text);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            // Focus leaves the field, as it does when a message opens.
            table.tableView.requestFocus();
            return null;
        });
    }
}
