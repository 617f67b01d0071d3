/*
 * Abstract, package-private contract for writing an RpcContext_inner through an EagleEyeAppender.
 */
package com.taobao.eagleeye;

import java.io.IOException;

abstract class RpcContextEncoder {
    /**
     * Subclasses define the output format and may throw IOException.
     */
    public abstract void encode(RpcContext_inner rpcContext, EagleEyeAppender appender) throws IOException;
}
