/*
 * Functional interface for a callback that takes no arguments.
 */
package com.dormerix.timer;

@FunctionalInterface
public interface EmptyCallback {
    void call();
}
