package com.taobao.eagleeye;

import java.io.IOException;

/**
 * Turns a context into the line an appender writes; the buffer is per thread
 */
abstract class BaseContextEncoder {

    private static final ThreadLocal<StringBuilder> buffers = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder(512);
        }
    };

    static StringBuilder getBuffer() {
        StringBuilder buffer = buffers.get();
        buffer.setLength(0);
        return buffer;
    }

    public abstract void encode(BaseContext ctx, EagleEyeAppender eea) throws IOException;
}
