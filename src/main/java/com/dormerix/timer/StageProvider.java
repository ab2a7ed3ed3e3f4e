package com.dormerix.timer;

import com.dormerix.timer.ui.ImageAssets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Keeps track of open stages, and provides a consistent user experience when opening dialogs.
 */
public class StageProvider {
    private static final Set<Stage> openStages = Collections.synchronizedSet(new HashSet<>());

    private static EmptyCallback allClosedCallback;

    private static Stage primaryStage;

    /**
     * Gets the focused stage, falling back to the primary stage or any other open stage
     * @return the owner stage, or null if no open stage has a scene
     */
    public static Stage getOwnerStage() {
        // Iterating a synchronized set requires holding its lock.
        synchronized (openStages) {
            // Priority: focused stage, then the primary stage if still open, then any open stage,
            // each only if it has a scene.
            for (Stage stage : openStages) {
                if (stage.isFocused() && stage.getScene() != null) {
                    return stage;
                }
            }
            if (primaryStage != null && openStages.contains(primaryStage) && primaryStage.getScene() != null) {
                return primaryStage;
            }
            for (Stage stage : openStages) {
                if (stage.getScene() != null) {
                    return stage;
                }
            }
            return null;
        }
    }

    /**
     * Informs the StageProvider that the given stage is the primary stage, no matter which order it was opened in.
     * @param stage the primary stage
     */
    public static void setPrimaryStage(Stage stage) {
        primaryStage = stage;
    }

    /**
     * Adds the given stage to the managed list
     * @param stage the stage to add
     */
    public static void addStage(Stage stage) {
        var icons = stage.getIcons();
        // Only adds the default icon when none is set, so a caller-supplied icon is kept.
        if (icons.isEmpty()) {
            icons.add(ImageAssets.get("icon"));
        }
        // Registered before the stage is added to the set, so removal on close is always wired up.
        StageCloseManager.addCloseListener(stage, StageProvider::onStageClose);
        openStages.add(stage);
    }

    /**
     * Creates a new stage and adds it to the managed list
     * @return a new stage
     */
    public static Stage createStage() {
        var stage = new Stage();
        addStage(stage);
        return stage;
    }

    /**
     * Configures a Dialog so that it appears as a dialog on the last focused/non-dialog stage
     * @param dialog the dialog to configure
     */
    public static void configureDialog(Dialog<?> dialog) {
        Stage stage = getOwnerStage();
        // With no usable owner the dialog is left unconfigured and opens unowned.
        if (stage == null || stage.getScene() == null) {
            return;
        }
        // initOwner and initModality must be called before the dialog is first shown.
        dialog.initOwner(stage);
        dialog.initModality(Modality.NONE);
        double w = stage.getWidth();
        double h = stage.getHeight();
        double x = stage.getX();
        double y = stage.getY();
        boolean maximized = stage.isMaximized();
        // Memorize the owner's w, h, x, y from when the dialog is opened, and reset them when the dialog is closed.
        dialog.setOnHidden(evt -> {
            // Deferred so the restore runs after the hide has been processed, undoing any owner
            // resize or move the dialog caused.
            Platform.runLater(() -> {
                if (maximized) {
                    stage.setMaximized(true);
                }
                else {
                    stage.setWidth(w);
                    stage.setHeight(h);
                    stage.setX(x);
                    stage.setY(y);
                }
                stage.requestFocus();
                stage.toFront();
            });
        });
    }

    /**
     * Configures a Stage so that it appears as a modal stage on the last focused/non-modal stage
     * @param stage the stage to configure
     */
    public static void configureAsModal(Stage stage) {
        Stage ownerStage = getOwnerStage();
        // With no usable owner the stage is left unconfigured and opens unowned.
        if (ownerStage == null || ownerStage.getScene() == null) {
            return;
        }
        // initOwner and initModality throw if the stage has already been shown.
        stage.initOwner(ownerStage);
        stage.initModality(Modality.NONE);
        double w = ownerStage.getWidth();
        double h = ownerStage.getHeight();
        double x = ownerStage.getX();
        double y = ownerStage.getY();
        boolean maximized = ownerStage.isMaximized();
        // Memorize the owner's w, h, x, y from when the stage is opened, and reset them when the stage is closed.
        stage.setOnHidden(evt -> {
            // Deferred so the restore runs after the hide has been processed; this replaces any
            // onHidden handler already set on the stage.
            Platform.runLater(() -> {
                if (maximized) {
                    ownerStage.setMaximized(true);
                }
                else {
                    ownerStage.setWidth(w);
                    ownerStage.setHeight(h);
                    ownerStage.setX(x);
                    ownerStage.setY(y);
                }
                ownerStage.requestFocus();
                ownerStage.toFront();
            });
        });
    }

    /**
     * Sets a callback to be called when all managed stages have been closed
     * @param allClosedCallback the callback to invoke when all stages have closed
     */
    public static void setAllClosedCallback(EmptyCallback allClosedCallback) {
        StageProvider.allClosedCallback = allClosedCallback;
    }

    /**
     * Gets all currently open stages
     * @return a copy of the open stages at the time the method was called
     */
    public static Set<Stage> getOpenStages() {
        synchronized (openStages) {
            return new HashSet<>(openStages);
        }
    }

    /**
     * Removing a stage that is not in the set leaves it unchanged, so a repeated close may fire
     * the callback again when the set is empty.
     */
    private static void onStageClose(Stage stage) {
        openStages.remove(stage);
        if (openStages.isEmpty() && allClosedCallback != null) {
            // Posted to the FX thread so the callback runs after the current close handling
            // finishes.
            Platform.runLater(() -> allClosedCallback.call());
        }
    }
}
