package com.dormerix.timer.ui;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Finds the largest default-family font size at which a text fits a given box.
 */
public class FontSizeFinder {
    private static final int MIN_SIZE = 1;

    /**
     * @return the largest whole font size at which the text fits within width x height pixels; at
     *         least 1
     */
    public static double findFontSizeThatCanFit(String text, int width, int height) {
        // Null or empty text is measured as a single space, so the height check still applies and
        // the result stays at least 1.
        Text measure = new Text(text == null || text.isEmpty() ? " " : text);
        int low = MIN_SIZE;
        // A line is at least as tall as its font size, so no size above the height can fit.
        int high = Math.max(MIN_SIZE, height);
        while (low < high) {
            // Rounds up so that "low = mid" always moves low; rounding down would loop forever
            // once high is low + 1, e.g. low 3, high 4.
            int mid = (low + high + 1) / 2;
            measure.setFont(new Font(mid));
            if (measure.getLayoutBounds().getWidth() <= width && measure.getLayoutBounds().getHeight() <= height) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }
}
