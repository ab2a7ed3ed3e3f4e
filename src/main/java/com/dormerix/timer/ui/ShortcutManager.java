package com.dormerix.timer.ui;

import com.dormerix.timer.EmptyCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ShortcutManager
{
    /**
     * The scene for which shortcuts will be managed.
     */
    private final Scene scene;

    /**
     * The list of shortcuts.
     */
    private final List<Shortcut> shortcuts = new ArrayList<>(4);

    /**
     * Key combination for the Enter key.
     */
    private static final KeyCombination ENTER_COMBO = new KeyCodeCombination(KeyCode.ENTER);

    /**
     * Key combination for the Escape key.
     */
    private static final KeyCombination ESCAPE_COMBO = new KeyCodeCombination(KeyCode.ESCAPE);

    /**
     * Whether to allow handling in text inputs.
     */
    private boolean allowHandleInTextInputs = false;

    /**
     * Whether shortcut handling is enabled.
     */
    private boolean isEnabled = true;

    /**
     * Maps pressed modifier keys to the time they were registered.
     */
    private final Map<KeyCode, Long> pressedModifiers = new HashMap<>();

    /**
     * Maps pressed keys to the time they were registered.
     */
    private final Map<KeyCode, Long> pressedKeys = new HashMap<>();

    /**
     * Maximum delay for pressing keys.
     */
    private static final long MAX_DELAY = 100;

    /**
     * Represents a keyboard shortcut with associated actions and properties.
     */
    public static class Shortcut
    {
        /**
         * The key combination for this shortcut.
         */
        KeyCombination combination;

        /**
         * The name of this shortcut.
         */
        String name;

        /**
         * The callback to execute when this shortcut is activated.
         */
        EmptyCallback cb;

        /**
         * Whether to show this shortcut in the toolbar.
         */
        boolean showInShortcutsToolbar;

        /**
         * Creates a new Shortcut.
         *
         * @param combination The key combination for this shortcut
         * @param name The name of this shortcut
         * @param callback The callback to execute when this shortcut is activated
         * @param showInShortcutsToolbar Whether to show this shortcut in the toolbar
         */
        public Shortcut(KeyCombination combination, String name, EmptyCallback callback, boolean showInShortcutsToolbar)
        {
            this.combination = combination;
            this.name = name;
            this.cb = callback;
            this.showInShortcutsToolbar = showInShortcutsToolbar;
        }

        /**
         * Creates a new Shortcut with default toolbar visibility.
         *
         * @param combination The key combination for this shortcut
         * @param name The name of this shortcut
         * @param callback The callback to execute when this shortcut is activated
         */
        public Shortcut(KeyCombination combination, String name, EmptyCallback callback)
        {
            this(combination, name, callback, true);
        }
    }

    /**
     * Creates a new ShortcutManager for the given scene.
     *
     * @param scene The scene to manage shortcuts for
     */
    public ShortcutManager(Scene scene)
    {
        // Filters run before handlers on scene nodes, so shortcuts are seen before focused
        // controls act on the keys.
        this.scene = scene;

        // Filter key pressed and released events into their respective handler functions.
        scene.addEventFilter(
            KeyEvent.KEY_PRESSED,
            (event) -> { ShortcutManager.this.handleKeyPressed(event); }
        );
        scene.addEventFilter(
            KeyEvent.KEY_RELEASED,
            (event) -> { ShortcutManager.this.handleKeyReleased(event); }
        );
    }

    /**
     * Records key presses for modifier keys (SHIFT, ALT and CONTROL).
     */
    private void handleKeyPressed(KeyEvent event)
    {
        // While disabled, presses are not recorded, so a modifier held across re-enabling is
        // missed until pressed again.
        if (!this.isEnabled) {
            return;
        }

        KeyCode code = event.getCode();
        // Only these three codes count as modifiers; matchShortcut never looks for META.
        final boolean isModifierKey = (code == KeyCode.ALT || code == KeyCode.SHIFT || code == KeyCode.CONTROL);

        if (!isModifierKey) {
            // Only handle recording modifier keys, key presses are handled when the key is released.
            return;
        }

        long now = System.currentTimeMillis();

        // The press time is stored but never compared with MAX_DELAY, so a modifier stays recorded
        // until released or cleared.
        this.pressedModifiers.put(event.getCode(), now);
    }

    /**
     * Checks if a keyboard shortcut should be triggered.
     */
    private void handleKeyReleased(KeyEvent event)
    {
        if (!this.isEnabled) {
            return;
        }

        // Enter and Escape fall through to normal matching here; every other key released in a
        // text field only updates modifier state.
        if (!this.allowHandleInTextInputs && (this.scene.getFocusOwner() instanceof TextArea || this.scene.getFocusOwner() instanceof TextField)) {
            // Inside text inputs only Enter and Escape are handled.

            final boolean isEnter = ENTER_COMBO.match(event);
            final boolean isEscape = ESCAPE_COMBO.match(event);

            if (!isEnter && !isEscape) {
                // Only forget the released modifier, no shortcut is checked.
                this.pressedModifiers.remove(event.getCode());
                return;
            }
        }

        long now = System.currentTimeMillis();

        // The modifiers are read from this release itself, so one still held after an earlier
        // shortcut counts and one released in another window does not.
        this.pressedModifiers.clear();
        if (event.isAltDown()) {
            this.pressedModifiers.put(KeyCode.ALT, now);
        }
        if (event.isControlDown()) {
            this.pressedModifiers.put(KeyCode.CONTROL, now);
        }
        if (event.isShiftDown()) {
            this.pressedModifiers.put(KeyCode.SHIFT, now);
        }

        // Drops keys recorded more than MAX_DELAY (100 ms) ago before adding this one, so a key
        // released at 1000 ms no longer counts once another key is released at 1150 ms.
        this.pressedKeys.entrySet().removeIf(entry -> now - entry.getValue() > ShortcutManager.MAX_DELAY);
        // Non-modifier keys are only recorded here, on release, so a held key never triggers a
        // shortcut until it is let go.
        this.pressedKeys.put(event.getCode(), now);

        // Collect the shortcuts matching the keys currently down in the state maps.
        List<Shortcut> matchingShortcuts = new ArrayList<>(0);
        for (Shortcut shortcut : this.shortcuts) {
            if (this.matchShortcut(shortcut.combination)) {
                matchingShortcuts.add(shortcut);
            }
        }

        // Found a matching shortcut.
        if (!matchingShortcuts.isEmpty()) {
            // Consumed at the filter stage, so the focused control never sees a release that fired
            // a shortcut.
            event.consume();

            // Sort longest first
            matchingShortcuts.sort(Comparator.comparingInt(item -> item.combination.getName().length() * -1));

            Shortcut matched = matchingShortcuts.get(0);

            // Clear the pressed keys, so that the shortcut isn't double fired.
            this.pressedKeys.clear();
            // Both maps are emptied before the callback runs, so a callback that re-enters the
            // manager starts from a clean state.
            this.pressedModifiers.clear();

            // Fire it.
            matched.cb.call();
        }

        // This is a keyboard release, so clear out from pressed events.
        this.pressedModifiers.remove(event.getCode());
    }

    /**
     * Checks if the current key combination matches the given shortcut.
     */
    private boolean matchShortcut(KeyCombination combination)
    {
        // Combinations other than KeyCodeCombination skip every check and fall through to true, so
        // they match on any release that gets this far.
        if (combination instanceof KeyCodeCombination) {
            KeyCodeCombination keyCodeCombination = (KeyCodeCombination) combination;

            if (!this.pressedKeys.containsKey(keyCodeCombination.getCode())) {
                return false;
            }

            // Only modifiers required DOWN are checked; extra held modifiers do not stop a match,
            // so Ctrl+Shift+S also satisfies a Ctrl+S shortcut.
            if (combination.getAlt() == KeyCombination.ModifierValue.DOWN && !this.pressedModifiers.containsKey(KeyCode.ALT)) {
                return false;
            }

            if (combination.getControl() == KeyCombination.ModifierValue.DOWN && !this.pressedModifiers.containsKey(KeyCode.CONTROL)) {
                return false;
            }

            if (combination.getShift() == KeyCombination.ModifierValue.DOWN && !this.pressedModifiers.containsKey(KeyCode.SHIFT)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets whether shortcuts can be handled in text input fields.
     */
    public void setAllowHandleInTextInputs(boolean allowHandleInTextInputs)
    {
        this.allowHandleInTextInputs = allowHandleInTextInputs;
    }

    /**
     * Enables or disables shortcut handling.
     */
    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    /**
     * Adds a new shortcut to the manager.
     */
    public void add(Shortcut shortcut)
    {
        this.shortcuts.add(shortcut);
    }

    /**
     * Creates a button with a shortcut.
     */
    public Button createButton(KeyCombination keyCombination, String name, EmptyCallback callback)
    {
        return createButton(keyCombination, name, callback, true);
    }

    /**
     * Creates a button with a shortcut and adds the shortcut to the toolbar if specified.
     */
    public Button createButton(KeyCombination keyCombination, String name, EmptyCallback callback, boolean addToShortcutsToolbar)
    {
        // The button and the key shortcut share one callback, so clicking and pressing behave the
        // same.
        this.add(new Shortcut(keyCombination, name, callback, addToShortcutsToolbar));

        // Label reads like "[Ctrl+S] Save".
        Button button = new Button(String.format("[%s] %s", keyCombination.getName(), name));
        button.setOnAction((event) -> { callback.call(); });

        // This makes the button be sized to its content.
        button.setMinWidth(Double.NEGATIVE_INFINITY);

        return button;
    }

    /**
     * Gets a formatted label for the current shortcuts.
     */
    public String getLabel()
    {
        StringBuilder sb = new StringBuilder();
        final String spaces = "   ";

        List<Shortcut> limit = new ArrayList<>(this.shortcuts.size());
        for (Shortcut shortcut : this.shortcuts) {
            if (shortcut.showInShortcutsToolbar) {
                limit.add(shortcut);
            }
        }

        // With nothing to show the result is an empty string, not a bare heading.
        if (!limit.isEmpty()) {
            sb.append("Shortcuts:");
        }

        for (int i = 0; i < limit.size(); i++) {
            Shortcut shortcut = limit.get(i);

            // Gives each entry three leading spaces and, except for the last, three trailing ones,
            // so neighbours end up six spaces apart.
            boolean last = (i == limit.size() - 1);

            sb.append(spaces);
            sb.append("[");
            sb.append(shortcut.combination.getName());
            sb.append("] ");
            sb.append(shortcut.name);

            if (!last) {
                sb.append(spaces);
            }
        }

        return sb.toString();
    }

    /**
     * Creates a status bar showing current shortcuts.
     */
    public Pane createStatusBar()
    {
        return createStatusBar(null);
    }

    /**
     * Creates a status bar showing current shortcuts and optional text.
     */
    public Pane createStatusBar(String text)
    {
        HBox shortcutsBar = new HBox();

        String labelText = this.getLabel();
        Label label = new Label(labelText);
        // The tooltip shows the full text when the label is cut short.
        label.setTooltip(new Tooltip(labelText));
        shortcutsBar.getChildren().add(label);

        // With extra text the grey padding moves to the outer VBox, so it wraps both rows rather
        // than only the shortcuts row.
        if (text != null) {
            Label info = new Label(text);

            VBox container = new VBox(5);
            container.getChildren().addAll(shortcutsBar, info);
            container.setPadding(new Insets(5, 10, 5, 10));
            container.setStyle("-fx-background-color: #EEE;");

            return container;
        } else {
            shortcutsBar.setPadding(new Insets(5, 10, 5, 10));
            shortcutsBar.setStyle("-fx-background-color: #EEE;");

            return shortcutsBar;
        }
    }
}
