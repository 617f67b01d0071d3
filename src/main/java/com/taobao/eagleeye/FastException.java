/*
 * Runtime exception that is cheap to create: fillInStackTrace returns null, so no stack frames are
 * recorded.
 */
package com.taobao.eagleeye;

class FastException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FastException() {
    }

    public FastException(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return null;
    }
}
