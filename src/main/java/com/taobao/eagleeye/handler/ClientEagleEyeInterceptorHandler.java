/*
 * Named callback for client calls: it gets the context and arguments before running, then the
 * return value, or the exception alone.
 */
package com.taobao.eagleeye.handler;

import com.taobao.eagleeye.RpcContext_inner;

public interface ClientEagleEyeInterceptorHandler {
    public void setName(String name);

    public String getName();

    public void beforeExec(RpcContext_inner ctx, Object[] params);

    public void afterExec(RpcContext_inner ctx, Object returnObj);

    public void afteException(Exception e);
}
