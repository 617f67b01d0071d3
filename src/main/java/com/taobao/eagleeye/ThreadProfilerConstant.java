package com.taobao.eagleeye;

/**
 * 常量类
 */
class ThreadProfilerConstant {
    /**
     * globalStat 和 globalSingleSnapshotWorker 的线程池大小
     */
    static final int GLOBAL_EXECUTOR_SIZE = 1;

    /**
     * 通用统计型 service 的线程池大小
     */
    static final int COMMON_EXECUTOR_SIZE = 1;

    /**
     * slowInteractionStatSnapshotWorker 的线程池大小
     */
    static final int SLOW_INTERACTION_STAT_EXECUTOR_SIZE = 3;

    /**
     * globalSamplingInterval 设置的最小值（ms）
     */
    static final int MIN_GLOBAL_SAMPLING_INTERVAL = 10;

    /**
     * interactionSamplingInterval 的最小值 (ms)
     */
    static final int MIN_INTERACTION_SAMPLING_INTERVAL = 1;

    /**
     * 全局非智能采样的最大次数
     */
    static final int MAX_GLOBAL_SAMPLING_COUNT = 3000;

    /**
     * global 级别的监听请求间隔时间
     */
    static final int GLOBAL_WATCH_INTERVAL = 30000;

    /**
     * 全局采样 stat 数据 thread profiler type 取值
     */
    static final int GLOBAL_STAT_SAMPLING_TYPE_INDEX = 0;

    /**
     * 全局采样 single 数据 thread profiler type 取值
     */
    static final int GLOBAL_SINGLE_SAMPLING_TYPE_INDEX = 1;

    /**
     * 慢调用 stat 数据 thread profiler type 取值
     */
    static final int SLOW_INTERACTION_TYPE_INDEX = 3;

    /**
     * anomaly service 的 thread profiler type 取值
     */
    static final int GENERAL_SERVICE_TYPE_INDEX = 5;

    /**
     * slowRt 的定义，默认下界为 100
     */
    static final int MIN_SLOW_RT = 100;

}
