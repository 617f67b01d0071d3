/*
 * Singleton context listener with priority 500. After a trace, RPC, server send or local call
 * ends, it decides whether to request a hard dump for a context that carries _DUMP_ARGS. A dump
 * needs log dumping enabled and a sampled trace. An explicit dump flag in user data always dumps.
 * A span over 3000 or an abnormal result code dumps only when the token bucket grants a token.
 */
package com.taobao.eagleeye;

class SoftDumpIntercepter extends EagleEyeContextListener {
    private static final SoftDumpIntercepter instance = new SoftDumpIntercepter();
    private final TokenBucket bucket = new TokenBucket(10, 1000);

    private SoftDumpIntercepter() {
        this.priority = 500;
    }

    public static SoftDumpIntercepter getInstance() {
        return instance;
    }

    private void checkSoftDump(AbstractContext ctx) {
        Object[] dumpArgs = (Object[]) ctx.getAttachment("_DUMP_ARGS");
        if (dumpArgs == null) {
            // 说明没有 dump 信息
            return;
        }
        if (!EagleEye.isLogDumpEnabled()) {
            // 关闭日志 dump
            return;
        }
        if (!ctx.isTraceSampled()) {
            // 未采样，没有 tree 信息
            return;
        }
        // Any positive dump value bypasses the bucket entirely.
        if (EagleEyeCoreUtils.parseUserDataNumber(ctx, "dump") > 0) {
            // 主动 dump，不受令牌限制
            triggerHardDump(true, ctx, dumpArgs);
        } else if (ctx.getTimeSpan1() > 3000) {
            // 3s 超时
            triggerHardDump(bucket.acquire(ctx.getStartTime()), ctx, dumpArgs);
        } else {
            // Null, empty, 00, 0 and 200 count as success and never trigger a dump here.
            String resultCode = ctx.getResultCode();
            // 结果码异常
            if (resultCode != null
                    && resultCode.length() != 0 && !"00".equals(resultCode) && !"0".equals(resultCode) && !"200".equals(resultCode)) {
                // 获取 token
                triggerHardDump(bucket.acquire(ctx.getStartTime()), ctx, dumpArgs);
            }
        }
    }

    private void triggerHardDump(boolean condition, AbstractContext ctx, Object[] dumpArgs) {
        // Needs exactly four arguments, passed on in order as two strings, an object and an object
        // array.
        if (condition && dumpArgs.length == 4) {
            AtpTraceClient.doHardDump(ctx, (String) dumpArgs[0], (String) dumpArgs[1], dumpArgs[2], (Object[]) dumpArgs[3]);
            // 清除 dump 相关信息，避免重复 dump
            ctx.removeAttachment("_DUMP_ARGS");
            // With _DUMP_ARGS gone, any later callback on this same context stops at the first
            // null check.
            ctx.removeAttachment("_DUMP_BIZ_PARAMS");
        }
    }

    @Override
    public void afterEndTrace(RpcContext_inner context) {
        checkSoftDump(context);
    }

    @Override
    public void afterEndRpc(RpcContext_inner context) {
        checkSoftDump(context);
    }

    @Override
    public void afterRpcServerSend(RpcContext_inner context) {
        checkSoftDump(context);
    }

    @Override
    public void afterEndLocal(RpcContext_inner context, LocalContext_inner localContext) {
        // Local calls are checked on the local context, not on the enclosing RPC context.
        checkSoftDump(localContext);
    }
}
