/*
 * Builds one trace log line in the calling thread's reused buffer and passes it to the appender as
 * a single string; null text fields are written empty so the eleven columns stay in place.
 */
package com.taobao.eagleeye;

import java.io.IOException;

/**
 * Writes one trace log line for a finished trace or RPC:
 * traceId|time|rt|rpcId|rpcType|traceName|serviceName|methodName|resultCode|remoteIp|userData
 */
class DefaultRpcContextEncoder extends RpcContextEncoder {
    private static final char DELIMITER = '|';
    private final FastDateFormat fmt = new FastDateFormat();

    @Override
    public void encode(RpcContext_inner ctx, EagleEyeAppender appender) throws IOException {
        StringBuilder buffer = BaseContextEncoder.getBuffer();
        buffer.append(ctx.traceId).append(DELIMITER);
        // The start time is formatted, not logTime; the span written next gives the elapsed
        // milliseconds.
        fmt.formatAndAppendTo(ctx.startTime, buffer);
        buffer.append(DELIMITER).append(ctx.span1)
                .append(DELIMITER).append(ctx.rpcId)
                .append(DELIMITER).append(ctx.rpcType)
                .append(DELIMITER).append(EagleEyeCoreUtils.defaultIfNull(ctx.traceName, ""))
                .append(DELIMITER).append(EagleEyeCoreUtils.defaultIfNull(ctx.serviceName, ""))
                .append(DELIMITER).append(EagleEyeCoreUtils.defaultIfNull(ctx.methodName, ""))
                .append(DELIMITER).append(EagleEyeCoreUtils.defaultIfNull(ctx.resultCode, ""))
                .append(DELIMITER).append(EagleEyeCoreUtils.defaultIfNull(ctx.remoteIp, ""))
                .append(DELIMITER).append(ctx.exportPrintableUserData())
                .append("\r\n");
        // toString copies the text out before the next getBuffer call on this thread resets the
        // buffer.
        appender.append(buffer.toString());
    }
}
