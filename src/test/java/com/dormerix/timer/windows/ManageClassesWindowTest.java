/*
 * Opens the class-management window on the JavaFX thread and drives it through its buttons and
 * fields. It checks what lands in the event state and what reaches the backend after upload. Add
 * only stages a class in the window, Save commits it to state.compClasses, and Cancel with pending
 * edits raises an Unsaved Changes dialog. The addClass helper runs the add-then-save sequence that
 * the first two tests build on.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UICompClass;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.click;
import static com.dormerix.timer.UiFixture.dialogs;
import static com.dormerix.timer.UiFixture.field;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Manage Classes on the stand-in's event. */
class ManageClassesWindowTest extends UiFixture.EventTest {
    @Test
    void anAddedClassIsSavedToTheEventAndReachesTheBackend() throws Exception {
        UICompClass added = addClass();
        assertEquals("Xtreme", added.getName());
        UiFixture.upload(state);
        // The class name appears in the backend event only after upload pushes the state's queued
        // changes.
        assertTrue(UiFixture.get("/api/events/100").contains("\"Xtreme\""));
    }

    @Test
    void aDiscardedClassEditLeavesTheClassAsItWas() throws Exception {
        UICompClass custom = addClass();
        // The queued-change count after the save, kept to show that the discarded rename queues
        // nothing more.
        int queued = state.getUnsavedDataEventCount();
        fx(() -> {
            new ManageClassesWindow(state).showWindow();
            nodes(TableView.class, t -> true).get(0).getSelectionModel().select(custom);
            // The first Update opens the selected class for editing; the second puts the new name
            // into the window's pending changes only.
            click("Update");
            ((TextField) field("Class Name:")).setText("Renamed");
            click("Update");
            return null;
        });
        // Cancel is queued rather than run inside fx because it opens the Unsaved Changes dialog,
        // which the test waits for and answers from its own thread.
        Platform.runLater(() -> click("Cancel"));
        await(() -> fx(() -> dialogs("Unsaved Changes").size() == 1));
        fx(() -> { click("OK"); return null; });

        // Pressing OK on the dialog drops the rename, so the saved class keeps its name and the
        // queue count is unchanged.
        assertEquals("Xtreme", custom.getName());
        assertEquals(queued, state.getUnsavedDataEventCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchFindsAClassAddedButNotYetSaved() throws Exception {
        List<String> shown = fx(() -> {
            new ManageClassesWindow(state).showWindow();
            click("Add New Class");
            ((TextField) field("Short Name:")).setText("XP");
            ((TextField) field("Class Name:")).setText("Xtreme");
            // Add only puts the class in the window's pending changes; nothing is saved yet.
            click("Add");
            // Lower-case "xtr" has to match "Xtreme", so the filter ignores case, and it has to
            // see classes that were added but never saved.
            nodes(TextField.class, t -> "Search classes...".equals(t.getPromptText())).get(0).setText("xtr");
            return ((TableView<UICompClass>) nodes(TableView.class, t -> true).get(0)).getItems().stream()
                    .map(UICompClass::getNameShort).toList();
        });
        assertEquals(List.of("XP"), shown);
    }

    /** Adds class XP "Xtreme" through the window and saves it. */
    private UICompClass addClass() throws Exception {
        fx(() -> {
            new ManageClassesWindow(state).showWindow();
            click("Add New Class");
            ((TextField) field("Short Name:")).setText("XP");
            ((TextField) field("Class Name:")).setText("Xtreme");
            click("Add");
            click("Save");
            return null;
        });
        // The class is looked up by short name in the saved list; orElseThrow fails the test if
        // Save did not store it.
        return state.compClasses.stream().filter(c -> c.getNameShort().equals("XP")).findFirst().orElseThrow();
    }
}
