/*
 * Searches the scene graphs of all open stages for nodes and menu items that match a NodeSelector,
 * returning them as FoundElements for the harness's actions. find walks each stage, optionally
 * filtered by a title substring. For each stage it collects matching nodes in a depth-first walk
 * from the root, then matching menu items from any MenuBar in the same tree; an optional index
 * then narrows the list to one element or none. FoundElement records the owning stage and can
 * describe itself as a NodeInfo. Selector fields left null are ignored, and every non-null field
 * must match.
 */
package com.dormerix.timer.testharness;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.testharness.TestHarnessModels.NodeInfo;
import com.dormerix.timer.testharness.TestHarnessModels.NodeSelector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Finds JavaFX nodes across all open windows using a selector query.
 * Must be called on the FX Application Thread.
 */
public final class NodeFinder {

    /**
     * Private so the class is used only through its static methods.
     */
    private NodeFinder() {
    }

    /**
     * Get all open stages from StageProvider and Window.getWindows().
     */
    public static Set<Stage> getAllStages() {
        // Stages from StageProvider come first in their own order; the LinkedHashSet then appends
        // other Stage windows and drops any already present, so each stage is scanned once.
        Set<Stage> stages = new LinkedHashSet<>(StageProvider.getOpenStages());
        for (Window w : Window.getWindows()) {
            // Windows that are not Stages, such as popup windows, are left out, so their contents
            // are not searched.
            if (w instanceof Stage s) {
                stages.add(s);
            }
        }
        return stages;
    }

    /**
     * Find all nodes matching the given selector, scanning all windows.
     *
     * @param selector the search criteria
     * @return list of found elements
     */
    public static List<FoundElement> find(NodeSelector selector) {
        List<FoundElement> results = new ArrayList<>();
        for (Stage stage : getAllStages()) {
            // A stage whose title is null never matches a non-null stage filter.
            if (selector.stage != null && !matchesStage(stage, selector.stage)) {
                continue;
            }
            // Stages without a scene or root have nothing to search.
            if (stage.getScene() == null || stage.getScene().getRoot() == null) {
                continue;
            }
            // Within a stage, nodes are added before menu items, and stages follow the order
            // above; the index filter counts against this combined order.
            collectFromNode(stage.getScene().getRoot(), stage, selector, results);
            collectFromMenuBars(stage.getScene().getRoot(), stage, selector, results);
        }

        // apply index filter
        if (selector.index != null) {
            // The index is zero-based over all matches from all stages. For example, index 2 with
            // five matches keeps only the third, while index 5 or -1 gives an empty list rather
            // than an error.
            if (selector.index >= 0 && selector.index < results.size()) {
                FoundElement chosen = results.get(selector.index);
                results = new ArrayList<>();
                results.add(chosen);
            } else {
                results = new ArrayList<>();
            }
        }
        return results;
    }

    /**
     * Find the first matching node, or null if none found.
     */
    public static FoundElement findOne(NodeSelector selector) {
        List<FoundElement> results = find(selector);
        // Without an index in the selector, this is the first match in find's order: the first
        // stage, nodes before menu items.
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Recursively collect matching Nodes from the scene graph.
     */
    private static void collectFromNode(Node node, Stage stage,
                                         NodeSelector selector, List<FoundElement> results) {
        // A node is tested before its children, so a parent appears in the results ahead of its
        // descendants.
        if (matchesSelector(node, selector)) {
            results.add(new FoundElement(node, stage));
        }
        if (node instanceof Parent parent) {
            // getChildrenUnmodifiable also lists nodes that a control's skin adds, so the internal
            // parts of controls can match too.
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectFromNode(child, stage, selector, results);
            }
        }
    }

    /**
     * Collect MenuItems from any MenuBars in the scene graph.
     */
    private static void collectFromMenuBars(Parent root, Stage stage,
                                             NodeSelector selector, List<FoundElement> results) {
        // Menu items are not Nodes and never appear as children, so a separate walk over the same
        // tree is needed to reach them.
        collectMenuBarsRecursive(root, stage, selector, results);
    }

    private static void collectMenuBarsRecursive(Node node, Stage stage,
                                                   NodeSelector selector, List<FoundElement> results) {
        // A MenuBar is also a Parent, so its child nodes are still walked after its menus.
        if (node instanceof MenuBar menuBar) {
            for (Menu menu : menuBar.getMenus()) {
                collectFromMenu(menu, stage, selector, results);
            }
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectMenuBarsRecursive(child, stage, selector, results);
            }
        }
    }

    private static void collectFromMenu(MenuItem item, Stage stage,
                                         NodeSelector selector, List<FoundElement> results) {
        // Menus are tested as well as their items, and nested submenus are followed recursively.
        if (matchesMenuItemSelector(item, selector)) {
            results.add(new FoundElement(item, stage));
        }
        if (item instanceof Menu menu) {
            for (MenuItem child : menu.getItems()) {
                collectFromMenu(child, stage, selector, results);
            }
        }
    }

    /**
     * Check if a node matches the selector criteria.
     */
    private static boolean matchesSelector(Node node, NodeSelector selector) {
        // check id
        if (selector.id != null) {
            // The comparison is exact, and a node with no id never matches a non-null id.
            if (!selector.id.equals(node.getId())) {
                return false;
            }
        }

        // check type (simple class name)
        if (selector.type != null) {
            // Matching uses the exact simple class name, so a subclass of Button reports its own
            // name and does not match "Button".
            if (!node.getClass().getSimpleName().equals(selector.type)) {
                return false;
            }
        }

        // check text content
        if (selector.text != null) {
            String nodeText = getNodeText(node);
            // Text is a substring match; for example, "Save" matches a label reading "Save all".
            // Nodes that are neither Labeled nor text inputs have no text and fail.
            if (nodeText == null || !nodeText.contains(selector.text)) {
                return false;
            }
        }

        // check css class
        if (selector.cssClass != null) {
            // The selector names a single style class, which must be one of the node's classes.
            if (!node.getStyleClass().contains(selector.cssClass)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if a MenuItem matches the selector criteria.
     */
    private static boolean matchesMenuItemSelector(MenuItem item, NodeSelector selector) {
        // Applies the same rules as matchesSelector, except that the text comes straight from the
        // item's own text.
        if (selector.id != null) {
            if (!selector.id.equals(item.getId())) {
                return false;
            }
        }

        if (selector.type != null) {
            if (!item.getClass().getSimpleName().equals(selector.type)) {
                return false;
            }
        }

        if (selector.text != null) {
            String itemText = item.getText();
            if (itemText == null || !itemText.contains(selector.text)) {
                return false;
            }
        }

        if (selector.cssClass != null) {
            if (!item.getStyleClass().contains(selector.cssClass)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if a stage's title contains the given substring.
     */
    private static boolean matchesStage(Stage stage, String titleSubstring) {
        String title = stage.getTitle();
        // The match is a plain, case-sensitive substring test; a null title never matches.
        return title != null && title.contains(titleSubstring);
    }

    /**
     * Extract the text content of a node, if it has any.
     */
    static String getNodeText(Node node) {
        // Labeled is checked first; a node that is neither Labeled nor a text input returns null.
        if (node instanceof Labeled labeled) {
            return labeled.getText();
        }
        if (node instanceof TextInputControl tic) {
            return tic.getText();
        }
        return null;
    }

    /**
     * Represents a found element in the UI — either a Node or a MenuItem.
     */
    public static final class FoundElement {
        /**
         * Each constructor sets one of node and menuItem and leaves the other null.
         */
        private final Node node;
        private final MenuItem menuItem;
        private final Stage ownerStage;

        FoundElement(Node node, Stage ownerStage) {
            this.node = node;
            this.menuItem = null;
            this.ownerStage = ownerStage;
        }

        FoundElement(MenuItem menuItem, Stage ownerStage) {
            this.node = null;
            this.menuItem = menuItem;
            this.ownerStage = ownerStage;
        }

        public boolean isNode() {
            return node != null;
        }

        public boolean isMenuItem() {
            return menuItem != null;
        }

        public Node getNode() {
            return node;
        }

        public MenuItem getMenuItem() {
            return menuItem;
        }

        public Stage getOwnerStage() {
            return ownerStage;
        }

        /**
         * Build a NodeInfo representation for this element.
         */
        public NodeInfo toNodeInfo() {
            NodeInfo info = new NodeInfo();

            if (node != null) {
                info.id = node.getId();
                info.type = node.getClass().getSimpleName();
                info.text = NodeFinder.getNodeText(node);
                // A node counts as visible only if its own visible flag is set and it is attached
                // to a scene; ancestors' visibility is not consulted.
                info.visible = node.isVisible() && node.getScene() != null;
                // isDisabled is also true when an ancestor is disabled, not only when this node's
                // own disable flag is set.
                info.disabled = node.isDisabled();
                info.focused = node.isFocused();
                info.cssClasses = new ArrayList<>(node.getStyleClass());
            } else if (menuItem != null) {
                // For menu items, info.id is not filled in; only the type, text, flags and style
                // classes are.
                info.type = menuItem.getClass().getSimpleName();
                info.text = menuItem.getText();
                // Menu items report visible from their own visible property, independent of
                // their enabled state.
                info.visible = menuItem.isVisible();
                info.disabled = menuItem.isDisable();
                // Menu items are not nodes and cannot hold focus, so focused is reported as false.
                info.focused = false;
                info.cssClasses = new ArrayList<>(menuItem.getStyleClass());
            }

            if (ownerStage != null) {
                // The title may be null, in which case stage stays null.
                info.stage = ownerStage.getTitle();
            }

            return info;
        }
    }
}
