package com.taobao.eagleeye.epm;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;
import com.taobao.eagleeye.StatLogger;

/**
 * EPM: while the switch is on, each finished entry (trace or served call) is counted by name and result
 * in eagleeye-epm.log
 */
public final class EpmIntercepter {
    private static final StatLogger epmStat = EagleEye.statLoggerBuilder("eagleeye-epm").maxFileSizeMB(10)
            .maxBackupIndex(1).maxEntryCount(20000).skipWhenFull(true).buildSingleton();

    private EpmIntercepter() {}

    public static void exeEagleEye(RpcContext_inner ctx) {
        if (!EpmSwitch.isEnable() || ctx == null) {
            return;
        }
        String name = ctx.getServiceName() != null ? ctx.getServiceName() + "#" + ctx.getMethodName() : ctx.getTraceName();
        epmStat.stat(String.valueOf(ctx.getRpcType()), String.valueOf(name), String.valueOf(ctx.getResultCode()))
                .countAndSum(ctx.getTimeSpan1());
    }
}
