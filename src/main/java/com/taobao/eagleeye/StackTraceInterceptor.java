/*
 * Runs at most one stack trace worker for the whole process, tracking it in a shared atomic slot.
 * Trace start and server receive events start a worker when the context's "stackTrace" user data
 * parses to a number from 1 to 5000. Trace end and server send events stop it, as does a beforeSet
 * that clears the current context or replaces it with one of a different traceId. Stopping only
 * happens when the event's context is the worker's own context or shares its traceId.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicReference;

/**
 * definition of stack trace interceptor.
 */
class StackTraceInterceptor extends EagleEyeContextListener {
    private static final StackTraceInterceptor instance = new StackTraceInterceptor();

    private StackTraceInterceptor() {
        this.priority = 500;
    }

    public static StackTraceInterceptor getInstance() {
        return instance;
    }

    /**
     * Holds the single running worker, or null; all threads share this slot.
     */
    private final AtomicReference<StackTraceWorker> wref = new AtomicReference<StackTraceWorker>(null);
    private static final String STACK_TRACE_TOKEN = "stackTrace";

    private void checkStart(RpcContext_inner context) {
        final String intervalText = context.getUserData(STACK_TRACE_TOKEN);
        if (intervalText == null) {
            return;
        }
        // Unparsable text yields 0, so "abc" is rejected by the range check just like "0" or
        // "9000".
        final int value = EagleEyeCoreUtils.parseIntQuietly(intervalText, 0);
        if (value < 1 || value > 5000) {
            return;
        }

        StackTraceWorker worker = wref.get();
        if (worker != null) {
            EagleEye.selfLog("[INFO] Cannot start stack tracing, since a worker is running, traceId="
                + context.getTraceId());
            return;
        }

        worker = new StackTraceWorker(context);
        // Another thread may have filled the slot since the get above; the loser drops its
        // unstarted worker.
        if (!wref.compareAndSet(null, worker)) {
            return;
        }
        worker.start(value);
    }

    private void checkStop(RpcContext_inner context) {
        StackTraceWorker worker = wref.get();
        if (worker == null) {
            return;
        }

        stopWorkerIfContextMatches(worker, context);
    }

    /**
     * Stop the worker if the context matches the worker's target context.
     */
    private void stopWorkerIfContextMatches(StackTraceWorker worker, RpcContext_inner context) {
        RpcContext_inner targetContext = worker.getRpcContext();
        // A null context never matches, because the worker's context was dereferenced in its
        // constructor and so is never null.
        if (targetContext == context
            || (context != null && targetContext.getTraceId().equals(context.getTraceId()))) {
            worker.stop();
            // Clears the slot only if it still holds this worker, so a worker stored since then is
            // kept.
            wref.compareAndSet(worker, null);
        }
    }

    @Override
    public void beforeSet(RpcContext_inner context) {
        StackTraceWorker worker = wref.get();
        if (worker == null) {
            return;
        }
        // The context about to be replaced, used to decide whether the running worker belongs to
        // it.
        RpcContext_inner old = EagleEye.getRpcContext();
        if (context == null) { // clear
            stopWorkerIfContextMatches(worker, old);
        } else if (old == null || context.getTraceId().equals(old.getTraceId())) {
            // assume that the same traceId means the same context (with multiple updates)
            return;
        } else {
            stopWorkerIfContextMatches(worker, old);
        }
    }

    @Override
    public void afterStartTrace(RpcContext_inner context) {
        checkStart(context);
    }

    @Override
    public void afterRpcServerRecv(RpcContext_inner context) {
        checkStart(context);
    }

    @Override
    public void afterEndTrace(RpcContext_inner context) {
        checkStop(context);
    }

    @Override
    public void afterRpcServerSend(RpcContext_inner context) {
        checkStop(context);
    }
}
