/*
 * Each of the eleven listener callbacks forwards to the subclass's single process method through
 * call, tagging it with a call-site constant so one rule body can branch on where it runs. Only
 * the two local-call callbacks pass a local context; every other callback passes null. Whatever
 * process throws is caught in call and written to the self log, and the callback returns normally,
 * so a failing rule does not reach the traced code.
 */
package com.taobao.eagleeye;

/**
 * The base of the listeners compiled from source at runtime (EagleEyeContextListenerController.addListener):
 * every callback calls process with the context, the local context (or null) and the call site
 */
public abstract class DynamicContextRule extends EagleEyeContextListener {

    /**
     * These run 1 to 11 and are not EagleEye's private point numbers: AFTER_START_TRACE is 3 here
     * while EagleEye fires point 2 for it.
     */
    public static final int BEFORE_SET = 1, AFTER_SET = 2, AFTER_START_TRACE = 3, AFTER_END_TRACE = 4,
            AFTER_START_RPC = 5, AFTER_END_RPC = 6, AFTER_RPC_CLIENT_SEND = 7, AFTER_RPC_SERVER_RECV = 8,
            AFTER_RPC_SERVER_SEND = 9, AFTER_START_LOCAL = 10, AFTER_END_LOCAL = 11;

    /**
     * lctx is null at every call site except AFTER_START_LOCAL and AFTER_END_LOCAL.
     */
    protected abstract void process(RpcContext_inner ctx, LocalContext_inner lctx, int callSite) throws Exception;

    private void call(RpcContext_inner ctx, LocalContext_inner lctx, int callSite) {
        try {
            process(ctx, lctx, callSite);
        } catch (Throwable t) {
            EagleEye.selfLog("[WARN] rule " + getClass().getSimpleName() + " failed at call site " + callSite, t);
        }
    }

    @Override
    public void beforeSet(RpcContext_inner context) {
        call(context, null, BEFORE_SET);
    }

    @Override
    public void afterSet(RpcContext_inner context) {
        call(context, null, AFTER_SET);
    }

    @Override
    public void afterStartTrace(RpcContext_inner context) {
        call(context, null, AFTER_START_TRACE);
    }

    @Override
    public void afterEndTrace(RpcContext_inner context) {
        call(context, null, AFTER_END_TRACE);
    }

    @Override
    public void afterStartRpc(RpcContext_inner context) {
        call(context, null, AFTER_START_RPC);
    }

    @Override
    public void afterEndRpc(RpcContext_inner context) {
        call(context, null, AFTER_END_RPC);
    }

    @Override
    public void afterRpcClientSend(RpcContext_inner context) {
        call(context, null, AFTER_RPC_CLIENT_SEND);
    }

    @Override
    public void afterRpcServerRecv(RpcContext_inner context) {
        call(context, null, AFTER_RPC_SERVER_RECV);
    }

    @Override
    public void afterRpcServerSend(RpcContext_inner context) {
        call(context, null, AFTER_RPC_SERVER_SEND);
    }

    @Override
    public void afterStartLocal(RpcContext_inner context, LocalContext_inner localContext) {
        call(context, localContext, AFTER_START_LOCAL);
    }

    @Override
    public void afterEndLocal(RpcContext_inner context, LocalContext_inner localContext) {
        call(context, localContext, AFTER_END_LOCAL);
    }
}
