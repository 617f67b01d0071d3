/*
 * Static facade that routes monitoring counters into one shared EagleEye stat logger writing
 * monitor/monitor-app.log. The working add methods find a stat entry by its key strings, or take
 * the entry held by an NKeys object. They then count one hit, add a count and a sum, or add an
 * array of values. The configuration methods and the string-valued methods are deprecated empty
 * stubs, so calling them changes nothing.
 */
package com.taobao.monitor;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.StatLogger;

public class NMonitorLog {
    private NMonitorLog() {
    }

    /**
     * Built once through buildSingleton when the class initializes; every writing method below
     * shares this logger.
     */
    static final StatLogger statLogger = EagleEye
            .statLoggerBuilder("monitor-app")
            .baseLogFilePath("monitor/monitor-app.log")
            .maxBackupIndex(5) //最多保存5个备份文件
            .buildSingleton();

    @Deprecated
    public static void setHostName() {
        // do nothing
    }
    
    @Deprecated
    public static void runWriteThread() {
        // do nothing
    }

    public static void addStat(String statKey1, String statKey2, String statKey3) {
        statLogger.stat(statKey1, statKey2, statKey3).count();
    }

    /**
     * Counts one hit and adds value2 to the sum, so value2 = 30 records a count of 1 and a sum of
     * 30.
     */
    public static void addStatValue2(String statKey1, String statKey2, String statKey3, long value2) {
        statLogger.stat(statKey1, statKey2, statKey3).countAndSum(1, value2);
    }

    /**
     * value1 is added as the count instead of a fixed one, so value1 = 3 and value2 = 90 record
     * three hits totalling 90.
     */
    public static void addStat(String statKey1, String statKey2, String statKey3, long value1, long value2) {
        statLogger.stat(statKey1, statKey2, statKey3).countAndSum(value1, value2);
    }

    /**
     * The extra leading name becomes the first key, so these entries stay apart from three-key
     * entries that use the same keys.
     */
    public static void addStatWithAppName(String appName, String statKey1, String statKey2, String statKey3,
                                          long value1, long value2) {
        statLogger.stat(appName, statKey1, statKey2, statKey3).countAndSum(value1, value2);
    }

    public static void addMiddlewareStat(String middlewareName, String statKey1, String statKey2, String statKey3) {
        statLogger.stat(middlewareName, statKey1, statKey2, statKey3).count();
    }

    public static void addMiddlewareStat(String middlewareName, String statKey1, String statKey2, String statKey3,
                                         long value1, long value2) {
        statLogger.stat(middlewareName, statKey1, statKey2, statKey3).countAndSum(value1, value2);
    }
    
    /**
     * Skips the key lookup by using the stat entry the NKeys object already holds.
     */
    public static void addStat(NKeys nKeys, long value1, long value2) {
        nKeys.getStatEntry().countAndSum(value1, value2);
    }
    
    /**
     * Unboxes values for arrayAdd: a null array gives an empty array and each null element becomes
     * 0, so {5, null, 7} becomes {5, 0, 7}.
     */
    private static final long[] cast(Long[] src) {
        if (src == null) {
            return new long[0];
        }
        long[] ret = new long[src.length];
        for (int i = 0; i < src.length; i++) {
            Long value = src[i];
            ret[i] = value == null ? 0 : value.longValue();
        }
        return ret;
    }

    public static void addStat(String[] keys, Long[] values) {
        statLogger.stat(keys).arrayAdd(cast(values));
    }

    @Deprecated
    public static void addStat(String[] keys, String[] values) {
        // do nothing
    }

    /**
     * statFile is not read; values go to the same shared logger as the two-argument overload.
     */
    public static void addStat(String statFile, String[] keys, Long[] values) {
        statLogger.stat(keys).arrayAdd(cast(values));
    }
    
    public static void addStat(String statFile, NKeys nKeys, Long[] values) {
        nKeys.getStatEntry().arrayAdd(cast(values));
    }

    /**
     * Delegates unchanged, so the keys are not compressed and statFile is ignored.
     */
    @Deprecated
    public static void addStatWithCompressKey(String statFile, String[] keys, Long[] values) {
        addStat(statFile, keys, values);
    }

    @Deprecated
    public static void addStatWithCompressKey(String statFile, String[] keys, String[] values) {
        // do nothing
    }

    @Deprecated
    public static void setWaitTime(long millis) {
        //do nothing
    }

    @Deprecated
    public static void setCompress(boolean compress) {
        //do nothing
    }

    @Deprecated
    public static void setMaxKeySize(int maxKeySize) {
        //do nothing
    }

    @Deprecated
    public static void setMaxCompressKeySize(int maxCompressKeySize) {
        //do nothing
    }

    /**
     * Reports true whatever was passed to setWriteLog, because that setter stores nothing.
     */
    @Deprecated
    public static boolean isWriteLog() {
        return true;
    }

    @Deprecated
    public static void setWriteLog(boolean writeLog) {
        //do nothing
    }
}
