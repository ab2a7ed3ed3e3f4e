package com.dormerix.timer.ui;

import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * A row of status labels, one per enum key, kept in the enum's declared order. A key's label is
 * created the first time it is set.
 */
public class StatBar<E extends Enum<E>> extends HBox {
    private static final String DEFAULT_COLOR = "#333333";
    /**
     * Enum keys in a TreeMap sort by declaration order.
     */
    private final Map<E, Label> labels = new TreeMap<>();

    public StatBar() {
        // 15 px between labels.
        super(15);
    }

    public void set(E key, String text) {
        set(key, text, DEFAULT_COLOR);
    }

    public void set(E key, String text, String color) {
        Label label = labels.get(key);
        if (label == null) {
            label = new Label();
            labels.put(key, label);
            // Rebuilt from the sorted map so labels stay in enum order whatever order they are set
            // in.
            getChildren().setAll(labels.values());
        }
        label.setText(text);
        // Replaces the label's whole inline style each time; the color text is put into the CSS as
        // given.
        label.setStyle("-fx-text-fill: " + color + ";");
    }
}
