/*
 * Holds, for one thread, a copy of the request it runs, taken from a context by updateCtx and read
 * by the profiler from other threads through volatile fields. traceId also marks whether a request
 * runs: with it null, getStartTime reports 0. The watch flag is the AtomicBoolean itself, so
 * callers can compareAndSet it.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the thread profiler knows of the request a thread is running: its context, traceId, start and service
 */
class ThreadProfilerRecorder {
    private final long threadId;
    private final String threadName;
    private final AtomicBoolean watch = new AtomicBoolean(false);
    private volatile RpcContext_inner ctx;
    private volatile String service;
    private volatile long startTime;
    private volatile String traceId;
    private int index;

    ThreadProfilerRecorder(long threadId, String threadName, RpcContext_inner ctx) {
        this.threadId = threadId;
        this.threadName = threadName;
        updateCtx(ctx);
    }

    void updateCtx(RpcContext_inner ctx) {
        this.ctx = ctx;
        // A blank service name falls back to the trace name; otherwise service and method are
        // joined by concatServiceAndMethod.
        this.service = EagleEyeCoreUtils.isBlank(ctx.getServiceName()) ? ctx.getTraceName()
                : EagleEyeCoreUtils.concatServiceAndMethod(ctx);
        this.startTime = ctx.getStartTime();
        this.traceId = ctx.getTraceId();
    }

    RpcContext_inner getCtx() {
        return ctx;
    }

    long getThreadId() {
        return threadId;
    }

    String getThreadName() {
        return threadName;
    }

    String getService() {
        return service;
    }

    /**
     * @return the start of the running request, 0 when none runs
     */
    long getStartTime() {
        return traceId == null ? 0 : startTime;
    }

    String getTraceId() {
        return traceId;
    }

    void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    AtomicBoolean isWatch() {
        return watch;
    }
}
