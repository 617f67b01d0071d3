/*
 * Sends each finished context to a metrics function chosen by its numeric rpcType from a fixed
 * table; contexts whose type has no entry are ignored. At class load it also builds two reporters
 * with 60-second periods, writing to metrics-struct.log and metrics.log under the log folder, and
 * exposes them through getters.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.reporter.bin.StructMetricManagerReporter;
import com.alibaba.metrics.reporter.file.FileMetricManagerReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Hands each finished context to the middleware metrics of its rpcType, and holds the two reporters that write
 * the metrics to the log folder every minute
 */
final class StatMetrics {

    private static final StructMetricManagerReporter binReporter = new StructMetricManagerReporter(
            EagleEye.EAGLEEYE_LOG_DIR + "metrics/metrics-struct.log", 60, TimeUnit.SECONDS);

    private static final FileMetricManagerReporter fileReporter = new FileMetricManagerReporter(
            EagleEye.EAGLEEYE_LOG_DIR + "metrics/metrics.log", 60, TimeUnit.SECONDS);

    /**
     * Filled only in the static initializer and read afterwards, so the plain HashMap is never
     * written once the class is loaded.
     */
    private static final Map<Integer, MetricStatFunc> funcs = new HashMap<Integer, MetricStatFunc>();

    static {
        funcs.put(0, new MetricStat_Tomcat());
        funcs.put(1, new MetricStat_HsfConsumer());
        funcs.put(2, new MetricStat_HsfProvider());
        funcs.put(3, new MetricStat_Notify());
        funcs.put(4, new MetricStat_Tddl());
        funcs.put(5, new MetricStat_Tair());
        funcs.put(13, new MetricStat_Metaq());
        funcs.put(40, new MetricStat_Local());
    }

    private StatMetrics() {}

    static void metricsReporter(AbstractContext ctx) {
        MetricStatFunc func = funcs.get(ctx.getRpcType());
        if (func == null) {
            return;
        }
        // Any Throwable from a metrics function is logged and swallowed, so a failing metric never
        // reaches the code finishing the context.
        try {
            func.reportMetrics(ctx);
        } catch (Throwable t) {
            EagleEye.selfLog("[WARN] fail to report metrics of rpcType " + ctx.getRpcType(), t);
        }
    }

    static StructMetricManagerReporter getBinReporter() {
        return binReporter;
    }

    static FileMetricManagerReporter getFileReporter() {
        return fileReporter;
    }
}
