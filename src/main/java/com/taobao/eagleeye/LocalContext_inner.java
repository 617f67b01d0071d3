package com.taobao.eagleeye;

/**
 * The local context for in a jvm. It is associated with a thread in usual. It's 1- N related with RpcContext.
 */
public class LocalContext_inner extends AbstractContext {

    final RpcContext_inner rpcParent;

    LocalContext_inner localParent;

    volatile boolean isEnd;

    LocalContext_inner(String _traceId, String _rpcId, RpcContext_inner rpcParent) {
        super(_traceId, _rpcId);
        this.rpcParent = rpcParent;
    }

    public LocalContext_inner getLocalParent() {
        return localParent;
    }

    public void setLocalParent(LocalContext_inner localParent) {
        this.localParent = localParent;
    }

    public RpcContext_inner getRpcParent() {
        return rpcParent;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }

}
