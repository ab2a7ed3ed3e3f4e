package com.dormerix.timer.ui;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * Images loaded once at start-up and looked up by name.
 */
public class ImageAssets {
    /**
     * One map shared by all callers; adding again under the same name replaces the earlier image.
     */
    private static final Map<String, Image> images = new HashMap<>();

    public static void add(String name, InputStream inputStream) {
        images.put(name, new Image(inputStream));
    }

    /**
     * @return the image added under that name, or null if none was added
     */
    public static Image get(String name) {
        return images.get(name);
    }
}
