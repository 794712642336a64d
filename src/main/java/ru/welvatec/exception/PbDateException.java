/*
 * Exception type whose three public constructors pass a message, a cause, or both unchanged to
 * PbRuntimeException.
 */
package ru.welvatec.exception;

public class PbDateException extends PbRuntimeException {
    public PbDateException(String message, Throwable cause) {
        super(message, cause);
    }

    public PbDateException(String message) {
        super(message);
    }

    public PbDateException(Throwable cause) {
        super(cause);
    }

}
