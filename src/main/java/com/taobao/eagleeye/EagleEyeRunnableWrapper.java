package com.taobao.eagleeye;

/**
 * A wrapper of Runnable, which will bind the RpcContext to the running thread in begin and unbind when finished.
 * <p/>
 * <p/>
 * usage:
 * <pre>
 * new Thread(new EagleEyeRunnableWrapper(actualRunnable,  EagleEye.getRpcContext())).start();
 * </pre>
 */
public class EagleEyeRunnableWrapper implements Runnable {
    private Runnable actualRunnable;

    private Object rpcContext;

    public EagleEyeRunnableWrapper(Runnable actualRunnable, Object rpcContext) {
        this.actualRunnable = actualRunnable;
        this.rpcContext = rpcContext;
    }

    @Override
    public void run() {
        EagleEye.setRpcContext(rpcContext);
        try {
            actualRunnable.run();
        } finally {
            EagleEye.clearRpcContext();
        }
    }
}
