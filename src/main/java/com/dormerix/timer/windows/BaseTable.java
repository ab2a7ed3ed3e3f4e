package com.dormerix.timer.windows;

import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * A table view shown in the center of the main window. Only the visible table has its shortcuts
 * enabled, and its toolbar (if any) is placed in the main window's bottom bar.
 */
public abstract class BaseTable extends VBox {

    /**
     * Must be false while the table is not the visible one, so a hidden table's shortcuts never
     * fire.
     */
    public abstract void setShortcutsEnabled(boolean enabled);

    /**
     * @return the table's own toolbar, or null if it has none
     */
    public abstract Pane getToolbar();
}
