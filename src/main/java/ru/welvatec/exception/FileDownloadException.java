/*
 * Unchecked failure of a download, built from either a message or a wrapped cause and passed
 * straight to the library base.
 */
package ru.welvatec.exception;

public class FileDownloadException extends PbRuntimeException {

    public FileDownloadException(String message) {
        super(message);
    }

    public FileDownloadException(Throwable cause) {
        super(cause);
    }
}
