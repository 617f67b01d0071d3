/*
 * Formats a self-log entry as the log time in brackets, then the message and CRLF, then the result
 * code if it is non-empty (with no line ending after it), and hands the string to the appender.
 */
package com.taobao.eagleeye;

import java.io.IOException;

class SelfLogEncoder extends BaseContextEncoder {
    private FastDateFormat fmt = new FastDateFormat();

    @Override
    public void encode(BaseContext ctx, EagleEyeAppender eea) throws IOException {
        StringBuilder buffer = getBuffer();
        buffer.append('[');
        fmt.formatAndAppendTo(ctx.logTime, buffer);
        buffer.append("] ");
        buffer.append(ctx.callBackMsg).append("\r\n");
        if(ctx.resultCode != null && ctx.resultCode.length() > 0) {
            buffer.append(ctx.resultCode);
        }
        eea.append(buffer.toString());
    }
}
