package com.dormerix.timer.ui;

import javafx.scene.control.TextField;

/**
 * A text field that accepts digits only; typed or pasted text with any other character is
 * dropped.
 */
public class NumberTextField extends TextField {

    @Override
    public void replaceText(int start, int end, String text) {
        if (isDigits(text)) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String text) {
        if (isDigits(text)) {
            super.replaceSelection(text);
        }
    }

    private static boolean isDigits(String text) {
        // The empty string matches, so deleting or cutting text still goes through.
        return text.matches("[0-9]*");
    }
}
