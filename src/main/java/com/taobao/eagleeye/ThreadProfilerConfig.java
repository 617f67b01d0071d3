/*
 * Holds the thread profiler's tunable settings as static fields that other code reads directly,
 * with setters for configuration updates. Each numeric setter ignores values below its minimum or
 * equal to the current value, and every setter except the two set setters logs only on an actual
 * change. checkService combines the service name's shape, the core set and the ignored set to
 * decide whether a service may be watched.
 */
package com.taobao.eagleeye;

import java.util.HashSet;
import java.util.Set;

/**
 * 该类负责接受配置文件对 ThreadProfiler 参数的调整
 */
class ThreadProfilerConfig {

    /**
     * 默认不开启线程快照
     */
    static volatile boolean enableThreadProfiler = false;

    /**
     * 默认不开启全局非智能采样
     */
    static volatile boolean enableAutoGlobalSampling = false;

    /**
     * 拦截器实现的默认慢调用耗时 1 second
     */
    static volatile int slowInteractionRt = 1000;

    /**
     * interaction 级别的统计型采样间隔，默认50ms
     */
    static volatile int interactionSamplingInterval = 50;

    /**
     * 全局通用型采样间隔，默认100ms
     */
    static volatile int globalSamplingInterval = 100;

    /**
     * 线程数异常阈值
     */
    static volatile int anomalyThreadCount = 100000;

    /**
     * 允许进行线程级监听的核心服务（包含该服务才允许监听）
     */
    static Set<String> coreServiceSet = new HashSet<String>();

    /**
     * 不需要进行线程级监听的服务
     */
    static Set<String> ignoredServiceSet = new HashSet<String>();

    /**
     * 设置 ThreadProfiler 是否开启
     *
     * @param flag true/false
     */
    static void setEnableThreadProfiler(boolean flag) {
        // Comparing first keeps repeated pushes of the same value from writing the self log again.
        if (enableThreadProfiler != flag) {
            enableThreadProfiler = flag;
            EagleEye.selfLog("[INFO] Thread profiler enableThreadProfiler is " + (flag ? "enable" : "disable"));
        }
    }

    /**
     * 设置是否默认开启全局非智能采样
     *
     * @param flag 设置是否默认开启全局非智能采样
     */
    static void setEnableAutoGlobalSampling(boolean flag) {
        if (enableAutoGlobalSampling != flag) {
            enableAutoGlobalSampling = flag;
            EagleEye.selfLog("[INFO] Thread profiler enableAutoGlobalSampling is " + (flag ? "enable" : "disable"));
        }
    }

    /**
     * 设置拦截器 interceptor 统计慢调用的阈值
     *
     * @param newSlowRt 拦截器 interceptor 统计慢调用的阈值（ms）
     */
    static void setSlowInteractionRt(int newSlowRt) {
        if (newSlowRt >= ThreadProfilerConstant.MIN_SLOW_RT && newSlowRt != slowInteractionRt) {
            slowInteractionRt = newSlowRt;
            EagleEye.selfLog("[INFO] Thread profiler slowCall threshold is set to " + newSlowRt);
        }
    }

    /**
     * 设置 interaction 级别的统计型采样间隔
     *
     * @param newVal interaction 级别的统计型采样间隔
     */
    static void setInteractionSamplingInterval(int newVal) {
        if (newVal >= ThreadProfilerConstant.MIN_INTERACTION_SAMPLING_INTERVAL && newVal != interactionSamplingInterval) {
            interactionSamplingInterval = newVal;
            EagleEye.selfLog("[INFO] Thread profiler interactionSamplingInterval is set to " + newVal);
        }
    }

    /**
     * 设置全局通用型采样间隔
     *
     * @param newVal 全局通用型采样间隔
     */
    static void setGlobalSamplingInterval(int newVal) {
        if (newVal >= ThreadProfilerConstant.MIN_GLOBAL_SAMPLING_INTERVAL && newVal != globalSamplingInterval) {
            globalSamplingInterval = newVal;
            EagleEye.selfLog("[INFO] Thread profiler globalSamplingInterval is set to " + newVal);
        }
    }

    /**
     * 线程数异常阈值
     *
     * @param newVal 线程数异常阈值
     */
    static void setAnomalyThreadCount(int newVal) {
        // Only positive values are accepted, so 0 or -5 leave the current threshold (default
        // 100000) in place; ScheduleThreadCountMonitor compares the live thread count against this
        // value.
        if (newVal > 0 && newVal != anomalyThreadCount) {
            anomalyThreadCount = newVal;
            EagleEye.selfLog("[INFO] Thread profiler anomalyThreadCount is set to " + newVal);
        }
    }

    /**
     * 设置允许进行线程级监听的核心服务
     *
     * @param newCoreServiceSet 允许进行线程级监听的核心服务（包含该服务才允许监听）
     */
    static void setCoreServiceSet(Set<String> newCoreServiceSet) {
        // A null argument becomes a fresh empty set, which checkService treats as allowing every
        // service, while the log still prints the null argument. A non-null set is stored by
        // reference, so the caller's later changes to it are seen here.
        coreServiceSet = newCoreServiceSet != null ? newCoreServiceSet : new HashSet<String>();
        EagleEye.selfLog("[INFO] Thread profiler coreServiceSet is set to: " + newCoreServiceSet);
    }

    /**
     * 设置不需要进行线程级监听的服务
     *
     * @param newIgnoredServiceSet 该 Set 包含的服务都不支持进行快照监听
     */
    static void setIgnoredServiceSet(Set<String> newIgnoredServiceSet) {
        // Null likewise becomes an empty set, meaning no service is ignored.
        ignoredServiceSet = newIgnoredServiceSet != null ? newIgnoredServiceSet : new HashSet<String>();
        EagleEye.selfLog("[INFO] Thread profiler ignoredServiceSet is set to: " + newIgnoredServiceSet);
    }

    /**
     * 检查 service 是否应该被接受
     *
     * @param service 服务名
     * @return true，可以接受
     */
    static boolean checkService(String service) {
        // A service qualifies only if it is non-null, starts with http or com., and does not end
        // with status.taobao; for example com.foo.Bar passes, while rpc.Bar fails.
        boolean isUseful = (service != null && (service.startsWith("http") || service.startsWith("com.")) && !service.endsWith("status.taobao"));
        // An empty or null core set admits every service; otherwise only listed ones pass.
        boolean coreFlag = (coreServiceSet == null || coreServiceSet.isEmpty() || coreServiceSet.contains(service));
        // A name in the ignored set is rejected even when it is also in the core set.
        boolean ignoredFlag = (ignoredServiceSet == null || !ignoredServiceSet.contains(service));
        // 检查当前 service 是否满足监听该服务的条件
        return isUseful && coreFlag && ignoredFlag;
    }
}
