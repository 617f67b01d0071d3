/*
 * Bridges jvm.IEagleEye to EagleEye's static RPC-context methods through one shared singleton, so
 * code holding only EagleEyeHolder.instance can export, import and clear the current RPC context.
 */
package com.taobao.eagleeye;

import jvm.EagleEyeHolder;
import jvm.IEagleEye;

final class EagleEyeJVMPatchImpl implements IEagleEye {

    private static final EagleEyeJVMPatchImpl instance = new EagleEyeJVMPatchImpl();

    private EagleEyeJVMPatchImpl() {}

    /**
     * Each call stores the same singleton into the static holder and returns it, so repeating the
     * call stores the same object again.
     */
    public static IEagleEye setupInstance() {
        EagleEyeHolder.instance = instance;
        return instance;
    }

    @Override
    public Object exportRpcContext() {
        return EagleEye.currentRpcContext();
    }

    @Override
    public void importRpcContext(Object ctx) {
        EagleEye.setRpcContext(ctx);
    }

    @Override
    public void clearRpcContext() {
        EagleEye.clearRpcContext();
    }

}
