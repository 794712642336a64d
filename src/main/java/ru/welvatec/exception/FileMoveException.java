/*
 * Exception for a failed file move; code outside this package and its subclasses can only get one
 * through the static factory, since both constructors are protected.
 */
package ru.welvatec.exception;

import java.nio.file.Path;

public class FileMoveException extends PbRuntimeException {

    protected FileMoveException(String message) {
        super(message);
    }

    protected FileMoveException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Puts both paths into the message text and keeps e as the cause.
     */
    public static FileMoveException moveFileError(Path filePath, Path targetDirectoryPath, Exception e) {
        return new FileMoveException("Ошибка при переносе файла '" + filePath
                + "' в папку '" + targetDirectoryPath + "'", e);
    }
}
