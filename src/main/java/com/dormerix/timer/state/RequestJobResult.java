/*
 * What a RequestJob passes to its onDone: a success flag and value.
 */
package com.dormerix.timer.state;

public class RequestJobResult<T> {
    public final boolean success;
    public final T result;

    public RequestJobResult(boolean success, T result) {
        this.success = success;
        this.result = result;
    }
}
