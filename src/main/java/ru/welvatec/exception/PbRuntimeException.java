/*
 * Unchecked exception whose three constructors pass a message, a cause or both unchanged to
 * RuntimeException, so callers need not declare it.
 */
package ru.welvatec.exception;

/**
 * The unchecked base of the library's exceptions.
 */
public class PbRuntimeException extends RuntimeException {

    public PbRuntimeException(String message) {
        super(message);
    }

    public PbRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public PbRuntimeException(Throwable cause) {
        super(cause);
    }
}
