/*
 * Holds one form row: a title, its input control, optional help text, and the title Label that
 * SimpleForm creates and attaches through package-private setLabel. getLabel returns null until
 * then.
 */
package com.dormerix.timer.ui.forms;

import javafx.scene.Node;
import javafx.scene.control.Label;

public class FormField {
    private final String title;
    private final Node node;
    private Label label;
    private final String optionalHelp;

    public FormField(String title, Node node, String optionalHelp) {
        this.title = title;
        this.node = node;
        this.optionalHelp = optionalHelp;
    }

    public String getTitle() { return title; }
    public Node getNode() { return node; }
    public String getOptionalHelp() { return optionalHelp; }
    public Label getLabel() { return label; }

    void setLabel(Label label) { this.label = label; }
}
