package com.dormerix.timer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Console log for the program: one time-stamped line per message, tagged with where it came from.
 */
public class Logger {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static void log(String tag, String message) {
        System.out.println(String.format("%s [%s] %s", LocalDateTime.now().format(TIME_FORMAT), tag, message));
    }

    public static void log(String tag, String message, Throwable t) {
        log(tag, message);
        if (t != null) {
            // The stack trace goes to standard output rather than standard error, so it prints
            // right under its logged line.
            t.printStackTrace(System.out);
        }
    }
}
