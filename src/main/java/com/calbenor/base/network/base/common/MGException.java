package com.calbenor.base.network.base.common;

/**
 * Thrown when an application problem occurs. Carries an optional error code. It is also possible
 * to attach nested exceptions to this exception, e.g. an IOException holding additional information
 * about what went wrong.
 */
public class MGException extends Exception {

    /**
     * -1 means no code was given; constructors that take no errorCode argument keep it.
     */
    private int errorCode = -1;

    /**
     * Constructs a new MGException without an error code, detail message or nested exception.
     */
    public MGException() {
    }

    /**
     * Constructs a new MGException without a detail message or nested exception.
     *
     * @param errorCode the error identifier
     */
    public MGException(int errorCode) {
        this.errorCode = errorCode;
    }


    public MGException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public MGException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public MGException(String detailMessage) {
        super(detailMessage);
    }

    public MGException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MGException(Throwable throwable) {
        // The cause's toString becomes the detail message, so getMessage is null only when
        // throwable is null.
        super(throwable == null ? null : throwable.toString(), throwable);
    }


    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Gives the same result as the int constructor.
     */
    public static MGException fromErrorCode(int errorCode) {
        MGException mgException = new MGException();
        mgException.errorCode = errorCode;
        return mgException;
    }

    public static MGException fromThrowable(Throwable throwable) {
        return new MGException(throwable);
    }

}
