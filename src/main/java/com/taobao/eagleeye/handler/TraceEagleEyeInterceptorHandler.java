/*
 * Named callback for HTTP-request tracing: it gets the context and servlet request before running,
 * then a string result code, or the exception alone.
 */
package com.taobao.eagleeye.handler;

import com.taobao.eagleeye.RpcContext_inner;

import javax.servlet.http.HttpServletRequest;

public interface TraceEagleEyeInterceptorHandler {
    public void setName(String name);

    public String getName();

    public void beforeExec(RpcContext_inner ctx, HttpServletRequest httpRequest);

    public void afterExec(RpcContext_inner ctx, String resultCode);

    public void afteException(Exception e);
}
