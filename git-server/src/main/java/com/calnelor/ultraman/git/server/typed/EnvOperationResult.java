package com.calnelor.ultraman.git.server.typed;

/**
 * Reply of the env entity: a ConfigOperationResult with the name of the state it answers from.
 */
public class EnvOperationResult<T> extends ConfigOperationResult<T> {

    private final String state;

    public EnvOperationResult(int code, String message, T result, String state) {
        super(code, message, result);
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "EnvOperationResult{code=" + getCode() + ", message='" + getMessage() + "', state=" + state + "}";
    }
}
