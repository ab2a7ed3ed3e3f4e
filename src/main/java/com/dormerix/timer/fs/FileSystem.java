package com.dormerix.timer.fs;

import java.io.File;

/**
 * The program's data folder, ".dormerix-timer" in the user's home, created on first use.
 */
public class FileSystem {
    public static File getFile(String name) {
        File dir = new File(System.getProperty("user.home"), ".dormerix-timer");
        // Runs on every call. It does nothing when the folder already exists, and its result is
        // ignored.
        dir.mkdirs();
        return new File(dir, name);
    }
}
