/*
 * Functional interface for a callback that receives two values, possibly of different types.
 */
package com.dormerix.timer;

@FunctionalInterface
public interface Callback2P<A, B> {
    void call(A first, B second);
}
