/*
 * Immutable reply value with a status code, a message and a typed payload, all set once in the
 * constructor; EnvOperationResult extends it with a state name.
 */
package com.calnelor.ultraman.git.server.typed;

/**
 * Reply of the app-side entities: code 1 for success, -1 for failure.
 */
public class ConfigOperationResult<T> {

    private final int code;

    private final String message;

    private final T result;

    public ConfigOperationResult(int code, String message, T result) {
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
        // Unlike the EnvOperationResult version, this text includes the result.
        return "ConfigOperationResult{code=" + code + ", message='" + message + "', result=" + result + "}";
    }
}
