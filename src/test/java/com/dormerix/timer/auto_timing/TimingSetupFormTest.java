package com.dormerix.timer.auto_timing;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.forms.SimpleForm;
import com.dormerix.timer.windows.AutoTimingConfigWindow;

import org.junit.jupiter.api.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Tools > Timing Device Setup: what is typed in its form goes into the timing config. */
class TimingSetupFormTest {

    @Test
    void signDelayTypedInTheFormIsSaved() throws Exception {
        TimingFixture.startFx();
        AutoTimingConfig saved = GlobalState.getInstance().autoTimingConfig;
        AutoTimingConfig config = new AutoTimingConfig();
        GlobalState.getInstance().autoTimingConfig = config;
        Stage stage = onFx(() -> {
            new AutoTimingConfigWindow().show();
            return (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && "Timing Device Setup".equals(s.getTitle())).findFirst().orElseThrow();
        });
        try {
            onFx(() -> {
                Label label = (Label) stage.getScene().getRoot().lookupAll(".label").stream()
                        .filter(l -> "Sign Delay (seconds):".equals(((Label) l).getText())).findFirst().orElseThrow();
                TextField field = (TextField) ((SimpleForm) label.getParent()).fields.stream()
                        .filter(f -> f.getLabel() == label).findFirst().orElseThrow().getNode();
                field.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "3", "", KeyCode.UNDEFINED, false, false, false, false));
                return null;
            });
            // The form saves a second after the last key.
            for (int i = 0; i < 100 && onFx(() -> config.signDelaySeconds) == null; i++) Thread.sleep(50);
            assertEquals(3, onFx(() -> config.signDelaySeconds));
        } finally {
            onFx(() -> { StageCloseManager.close(stage); return null; });
            GlobalState.getInstance().autoTimingConfig = saved;
        }
    }

    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
