/*
 * Empty-bodied callbacks for trace, RPC, local-context and listener lifecycle events, so a
 * subclass overrides only the hooks it needs. Each listener also carries a priority and a source
 * string whose final accessors subclasses cannot redefine.
 */
package com.taobao.eagleeye;

public abstract class EagleEyeContextListener {

    /**
     * Defaults to 100; a subclass may assign a different value here or override getPriority
     * instead.
     */
    protected int priority = 100;

    public int getPriority() {
        return priority;
    }

    private String source;

    public final String getSource() {
        return source;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public void beforeSet(RpcContext_inner context) {}

    public void afterSet(RpcContext_inner context) {}

    public void afterStartTrace(RpcContext_inner context) {}

    public void afterEndTrace(RpcContext_inner context) {}

    public void afterStartRpc(RpcContext_inner context) {}

    public void afterEndRpc(RpcContext_inner context) {}

    public void afterRpcClientSend(RpcContext_inner context) {}

    public void afterRpcServerRecv(RpcContext_inner context) {}

    public void afterRpcServerSend(RpcContext_inner context) {}

    public void afterStartLocal(RpcContext_inner context, LocalContext_inner localContext) {}

    public void afterEndLocal(RpcContext_inner context, LocalContext_inner localContext) {}

    public void afterListenerRemoval() {}
    
    public void afterListenerRegister() {}
    
    public void beforeEagleEyeShutdown() {}

}
