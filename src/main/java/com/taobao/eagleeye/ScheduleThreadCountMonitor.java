/*
 * Scheduled once a minute, each run reads the JVM's live thread count and asks the global snapshot
 * watcher for one thread snapshot. The request is tagged as a thread-count anomaly when the count
 * exceeds the configured threshold, and otherwise as periodic sampling on every tenth run.
 */
package com.taobao.eagleeye;

import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

/**
 * 检测线程数异常的定时器
 */
public class ScheduleThreadCountMonitor implements ScheduleTask {

    /**
     * threadMXBean
     */
    private static ThreadMXBean threadMXBean = EagleEyeCoreUtils.getThreadMXBean();

    /**
     * 检测周期（单位：分钟）
     */
    private static final int CYCLE = 10;

    /**
     * 计数器，周期为 CYCLE * 一分钟
     */
    private static int count = 1;

    /**
     * 定时执行的代码
     *
     * @throws Exception .
     */
    @Override
    public void run() throws Exception {
        if (threadMXBean == null) {
            return;
        }

        // The counter is incremented before the check, so starting from 1 it runs 2..10 and then
        // wraps to 1; the ninth run reaches 10, and every tenth run after that does too.
        if (++count > CYCLE) {
            count = 1;
        }

        // 超过阈值则进行全局线程快照
        long threadCount = threadMXBean.getThreadCount();
        if (threadCount > ThreadProfilerConfig.anomalyThreadCount) {
            GlobalSingleSnapshotWatcher.getInstance().requestWatch("ThreadCountAnomaly");
        }
        // 10分钟触发一次线程快照
        else if (count == CYCLE) {
            GlobalSingleSnapshotWatcher.getInstance().requestWatch("PeriodicSampling");
        }
    }

    /**
     * 定时的间隔
     *
     * @return 间隔毫秒数
     */
    @Override
    public long getIntervalMillis() {
        return TimeUnit.MINUTES.toMillis(1);
    }

}
