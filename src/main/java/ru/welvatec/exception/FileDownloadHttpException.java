package ru.welvatec.exception;

/**
 * The server answered with an HTTP error status, which is kept.
 */
public class FileDownloadHttpException extends FileDownloadException {

    private final int status;

    public FileDownloadHttpException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
