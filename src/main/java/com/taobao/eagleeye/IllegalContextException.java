package com.taobao.eagleeye;

/**
 * Exception for illegal context...
 * 
 */
public class IllegalContextException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private static IllegalContextException instance = new IllegalContextException(
            "Illegal EagleEye Context");

    public static IllegalContextException getInstance() {
        return instance;
    }

    private IllegalContextException(String message) {
        super(message);
    }

    /**
     * To save performance and preserve most useful information, here we do not
     * fill in stack trace.
     * 
     * @see java.lang.Throwable#fillInStackTrace()
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return null;
    }
}
