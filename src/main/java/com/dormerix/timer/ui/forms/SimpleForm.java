/*
 * Lays out FormField entries as a two-column grid with one row per field, in list order. The title
 * Label goes in column 0 and the control in column 1, and each Label is handed back to its
 * FormField.
 */
package com.dormerix.timer.ui.forms;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

public class SimpleForm extends GridPane {
    /**
     * The same list that was passed to the constructor, not a copy.
     */
    public final List<FormField> fields;

    public SimpleForm(List<FormField> formFields) {
        fields = formFields;

        // Setup GridPane
        setAlignment(Pos.CENTER);
        setHgap(10);
        setVgap(10);
        setPadding(new Insets(25, 25, 25, 25));

        int row = 0;
        for (FormField field : formFields) {
            Label label = new Label(field.getTitle());
            add(label, 0, row);
            field.setLabel(label);

            Node node = field.getNode();
            add(node, 1, row);

            // Add tooltips if optional help is provided
            if (field.getOptionalHelp() != null && !field.getOptionalHelp().isEmpty()) {
                Tooltip tooltip = new Tooltip(field.getOptionalHelp());
                label.setTooltip(tooltip);

                // Add tooltip to the node if it's a TextField or ComboBox
                if (node instanceof TextField textField) {
                    textField.setTooltip(tooltip);
                } else if (node instanceof ComboBox<?> comboBox) {
                    comboBox.setTooltip(tooltip);
                }
            }

            row++;
        }
    }
}
