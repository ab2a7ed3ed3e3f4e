package com.dormerix.timer.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The program's version, read at start from the version resource. A version marked "dev" is not a
 * production build.
 */
public class VersionProvider {
    private static String version;

    public static void setup(InputStream in) {
        try (in) {
            // trim drops surrounding whitespace, such as a trailing newline, which would otherwise
            // become part of the version.
            version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getVersion() {
        return version;
    }

    public static boolean isProd() {
        // Before setup, version is null and this gives false.
        return version != null && !version.contains("dev");
    }
}
