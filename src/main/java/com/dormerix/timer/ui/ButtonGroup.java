package com.dormerix.timer.ui;

import java.util.List;

import javafx.scene.control.Button;

/**
 * A set of buttons where one is marked active, like tabs: the active button gets the active
 * background color and the others the inactive one.
 */
public class ButtonGroup {
    private final List<? extends Button> buttons;
    private final String inactiveColor;
    private final String activeColor;

    public ButtonGroup(List<? extends Button> buttons, String inactiveColor, String activeColor) {
        this.buttons = buttons;
        this.inactiveColor = inactiveColor;
        this.activeColor = activeColor;
        // Starts with no button active, so every button shows the inactive color.
        setActive(null);
    }

    /**
     * Marks the given button active; null marks none.
     */
    public void setActive(Button active) {
        for (Button button : buttons) {
            String color = button == active ? activeColor : inactiveColor;
            // setStyle replaces the button's whole inline style, so any other inline style set on
            // these buttons is lost.
            button.setStyle("-fx-background-color: " + color + ";");
        }
    }
}
