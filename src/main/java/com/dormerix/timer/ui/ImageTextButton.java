/*
 * Builds a JavaFX Button whose graphic combines an image, a main label and an optional smaller
 * sub-label. The graphic uses either a tall stacked layout or a compact side-by-side one. The
 * constructor keeps the image view and labels in fields so setImage, updateText and setSubText can
 * change them after the button is shown.
 */
package com.dormerix.timer.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ImageTextButton extends Button {
    private ImageView imageView;
    private Label mainText;
    private Label subText;

    /**
     * withSubText picks the layout: true gives a 40px image above the labels at preferred height
     * 70; false gives a 20px image left of a label column at height 35.
     */
    public ImageTextButton(Image image, String text, String subText, boolean withSubText) {
        // Create ImageView and set properties
        this.imageView = new ImageView(image);
        if (withSubText) {
            imageView.setFitHeight(40);
            imageView.setFitWidth(40);
        } else {
            imageView.setFitHeight(20);
            imageView.setFitWidth(20);
        }
        imageView.setSmooth(true);
        // The id comes from the main text, lowercased with spaces turned into hyphens: "Start
        // Race" gives "btn-start-race".
        this.setId("btn-" + text.toLowerCase().replace(" ", "-"));

        // Create main text Label
        Label mainText = new Label(text);
        this.mainText = mainText;
        if (withSubText) {
            mainText.setStyle("-fx-font-size: 12px;");
        } else {
            mainText.setStyle("-fx-font-size: 14px;");
        }

        // Create sub-text Label if provided
        if (subText != null) {
            Label subTextLabel = new Label(subText);
            this.subText = subTextLabel;
            subTextLabel.setStyle("-fx-font-size: 10px;");
        }

        // Create a layout container
        if (withSubText) {
            VBox layout = new VBox(new Node[]{imageView, mainText});
            if (this.subText != null) {
                layout.getChildren().add(this.subText);
            }
            layout.setAlignment(Pos.CENTER);
            layout.setPrefHeight(70);
            this.setGraphic(layout);
        } else {
            VBox layoutText = new VBox(new Node[]{mainText});
            HBox layout = new HBox(10, new Node[]{imageView, layoutText});
            if (this.subText != null) {
                layoutText.getChildren().add(this.subText);
            } else {
                // Without a sub-label, the lone main label is centered in its column.
                layoutText.setAlignment(Pos.CENTER);
            }
            layout.setAlignment(Pos.CENTER);
            layout.setPrefHeight(35);

            this.setGraphic(layout);
        }
    }

    public ImageTextButton(Image image, String text) {
        this(image, text, null, true);
    }

    public ImageTextButton(Image image, String text, String subText) {
        this(image, text, subText, true);
    }

    public ImageTextButton(Image image, String text, boolean withSubText) {
        this(image, text, null, withSubText);
    }

    /**
     * Requires the button to have been built with non-null sub-text, since only then is the
     * sub-label created.
     */
    public void setSubText(String s) {
        subText.setText(s);
    }

    public void setImage(Image image) {
        imageView.setImage(image);
    }

    public void updateText(String name) {
        mainText.setText(name);
    }
}
