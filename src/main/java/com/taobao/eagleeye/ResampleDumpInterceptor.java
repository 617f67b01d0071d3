package com.taobao.eagleeye;

/**
 * Samples again a finished trace that asks to be dumped (user data "dump" above 0): the soft dump after it
 * dumps only sampled traces
 */
class ResampleDumpInterceptor extends EagleEyeContextListener {
    private static final ResampleDumpInterceptor instance = new ResampleDumpInterceptor();

    static ResampleDumpInterceptor getInstance() {
        return instance;
    }

    @Override
    public void afterEndTrace(RpcContext_inner context) {
        if (EagleEyeCoreUtils.parseUserDataNumber(context, "dump") > 0) {
            context.traceSampled = true;
        }
    }
}
