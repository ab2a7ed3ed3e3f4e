/*
 * Functional interface for a callback that receives one value.
 */
package com.dormerix.timer;

@FunctionalInterface
public interface Callback<T> {
    void call(T value);
}
