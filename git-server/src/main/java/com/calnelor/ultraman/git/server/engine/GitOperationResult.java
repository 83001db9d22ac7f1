/*
 * Immutable carrier of a git engine outcome: a status code, a message and a typed payload, all
 * fixed once in the constructor.
 */
package com.calnelor.ultraman.git.server.engine;

/**
 * Result of a git engine operation: code 1 for success, -1 for failure.
 */
public class GitOperationResult<T> {

    private final int code;

    private final String message;

    private final T result;

    public GitOperationResult(int code, String message, T result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        // The payload is printed through its own toString, and a null message or result shows as
        // the text null.
        return "GitOperationResult{code=" + code + ", message='" + message + "', result=" + result + "}";
    }
}
