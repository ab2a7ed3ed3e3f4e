package com.dormerix.invoker;

import java.util.List;
import java.util.Map;

/**
 * An API call that could not be made or that the server answered with an error. Checked, so
 * every call site handles it.
 */
public class ApiException extends Exception {
    /**
     * 0 stands for no reply; any HTTP status a server sends is 100 or more.
     */
    private final int code;
    private final Map<String, List<String>> responseHeaders;
    private final String responseBody;

    public ApiException(String message) {
        // For errors raised before any request goes out, such as a bad URL, so there is no status,
        // headers or body.
        this(message, null, 0, null, null);
    }

    public ApiException(Throwable cause) {
        // For a failure with no reply. The message is the cause's, which can be null.
        this(cause.getMessage(), cause, 0, null, null);
    }

    /**
     * @param message the message
     * @param cause the cause, or null
     * @param code the HTTP status code, or 0 if there was no reply
     * @param responseHeaders reply headers, or null if there was no reply
     * @param responseBody reply body text, or null
     */
    public ApiException(String message, Throwable cause, int code, Map<String, List<String>> responseHeaders, String responseBody) {
        super(message, cause);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    /** @return the HTTP status code, or 0 if there was no reply */
    public int getCode() {
        return code;
    }

    /** @return the reply headers, or null if there was no reply */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /** @return the reply body text, or null */
    public String getResponseBody() {
        return responseBody;
    }
}
