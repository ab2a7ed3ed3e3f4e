/*
 * Checks that a digit typed into the Sign Delay field of the Timing Device Setup window ends up in
 * the shared auto-timing config. The test puts a fresh config into GlobalState and opens the
 * window on the FX thread. It then waits for the form's delayed save to fill the value. Afterwards
 * it closes the window and puts the earlier config back, so other tests see the GlobalState they
 * started with.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.UiFixture;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.forms.SimpleForm;
import com.dormerix.timer.windows.AutoTimingConfigWindow;

import org.junit.jupiter.api.Test;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import static com.dormerix.timer.UiFixture.await;
import static com.dormerix.timer.UiFixture.fx;
import static com.dormerix.timer.UiFixture.stage;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Tools > Timing Device Setup: what is typed in its form goes into the timing config. */
class TimingSetupFormTest {

    @Test
    void signDelayTypedInTheFormIsSaved() throws Exception {
        UiFixture.startFx();
        // Kept so the finally block can restore it, even when an assertion fails.
        AutoTimingConfig saved = GlobalState.getInstance().autoTimingConfig;
        AutoTimingConfig config = new AutoTimingConfig();
        GlobalState.getInstance().autoTimingConfig = config;
        // The window is built and looked up by its title on the FX thread, because JavaFX nodes
        // must be touched there.
        Stage stage = fx(() -> {
            new AutoTimingConfigWindow().show();
            return stage("Timing Device Setup");
        });
        try {
            fx(() -> {
                // The field is found through its label's text, then through the SimpleForm entry
                // whose label is that same Label object. This throws if the label or the entry is
                // missing.
                Label label = (Label) stage.getScene().getRoot().lookupAll(".label").stream()
                        .filter(l -> "Sign Delay (seconds):".equals(((Label) l).getText())).findFirst().orElseThrow();
                TextField field = (TextField) ((SimpleForm) label.getParent()).fields.stream()
                        .filter(f -> f.getLabel() == label).findFirst().orElseThrow().getNode();
                // A KEY_TYPED event carrying the character "3" stands in for a real key press on
                // the field.
                field.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "3", "", KeyCode.UNDEFINED, false, false, false, false));
                return null;
            });
            // The form saves a second after the last key.
            await(() -> fx(() -> config.signDelaySeconds) != null);
            // The typed text "3" must arrive as the number 3.
            assertEquals(3, fx(() -> config.signDelaySeconds));
        } finally {
            fx(() -> { StageCloseManager.close(stage); return null; });
            GlobalState.getInstance().autoTimingConfig = saved;
        }
    }
}
