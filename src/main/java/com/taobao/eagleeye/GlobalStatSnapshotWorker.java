/*
 * Samples all JVM threads repeatedly as a timed worker: the constructor hands the base class a
 * 180000 ms cap and the configured global sampling interval. Each processThread call feeds every
 * live thread except the sampler itself into processGlobalThreadInfo, and isOver counts down the
 * requested number of samplings. storeStackTraceStat gets the aggregated StackTraceStat root,
 * flattens it into a list and writes it with run properties to the stat-snapshot logger.
 * releaseResource returns the slot to the singleton watcher.
 */
package com.taobao.eagleeye;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 全局统计型快照线程工人
 */
class GlobalStatSnapshotWorker extends ThreadProfilerWorker {
    /**
     * 全局监听时持续的最大时间
     */
    private static final int MAX_GLOBAL_LISTEN_TIME_SPAN = 180000;

    /**
     * 采样总次数
     */
    private int samplingCount;

    /**
     * 触发快照的用户名
     */
    private String user;

    /**
     * globalStatSnapshotWatcher 用于资源回收
     */
    private GlobalStatSnapshotWatcher watcher;

    /**
     * globalStatSnapshotWorker 的构造器
     *
     * @param executor      用于执行的线程池
     * @param samplingCount 采样的总次数
     * @param user          触发快照的所属用户名，多为系统所有
     * @param watcher       globalStatSnapshotWatcher 资源回收站
     */
    public GlobalStatSnapshotWorker(ExecutorService executor, int samplingCount, String user, GlobalStatSnapshotWatcher watcher) {
        super(executor, MAX_GLOBAL_LISTEN_TIME_SPAN, ThreadProfilerConfig.globalSamplingInterval);
        this.samplingCount = samplingCount;
        this.user = user;
        this.watcher = watcher;
    }

    /**
     * 判断是否采样要结束了
     *
     * @return true, 采样要结束
     */
    @Override
    public boolean isOver() {
        // Pre-decrement: with samplingCount 3 the calls return false, false, false, then true
        // (3→2→1→0→-1), so isOver reports false exactly samplingCount times.
        return --samplingCount < 0;
    }

    /**
     * 处理线程的方法 供定时器调用
     */
    @Override
    public boolean processThread() {
        // 暂时不去寻找锁对象，缩短快照时间
        long start = System.currentTimeMillis();
        // Locked monitors and synchronizers are skipped to keep each dump short; the cost of every
        // dump is self-logged.
        ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(false, false);
        long cost = System.currentTimeMillis() - start;
        EagleEye.selfLog("[INFO] Thread profiler dump all once cost: " + cost + "ms.");

        // A null dump records nothing for this sample and returns false.
        if (threadInfos == null) {
            return false;
        }

        for (ThreadInfo threadInfo : threadInfos) {
            // 有可能这个时候线程会被清理
            // 去除已经 TERMINATED 的线程
            // 去除监听线程自身
            if (threadInfo == null || threadInfo.getThreadState() == Thread.State.TERMINATED || currentThreadId == threadInfo.getThreadId()) {
                continue;
            }

            processGlobalThreadInfo(threadInfo);
        }

        return true;
    }

    /**
     * 停止监听 回收资源
     */
    @Override
    public void releaseResource() {
        // The null check lets a worker built without a watcher still finish without failing here.
        if (watcher != null) {
            watcher.stopWatch();
        }
    }

    /**
     * 存储 StackTraceStat 树结构
     *
     * @param root 树的根
     */
    @Override
    public void storeStackTraceStat(StackTraceStat root) {
        // 生成 id
        String id = (ThreadProfilerConstant.GLOBAL_STAT_SAMPLING_TYPE_INDEX + System.currentTimeMillis()) + TraceIdGenerator.getIp16() + EagleEyeCoreUtils.getCurrrentPid();

        // 自定义存储的内容
        HashMap<String, Object> props = new HashMap<String, Object>(16);
        // "rt" is the base class's listenSpan, "rc" is fixed at "00", and "stt" is the global stat
        // type value 0, which also prefixes the id.
        props.put("rt", this.listenSpan);
        props.put("rc", "00");
        props.put("stt", ThreadProfilerConstant.GLOBAL_STAT_SAMPLING_TYPE_INDEX);
        props.put("rootCost", root.getAllTime());
        props.put("user", user);
        props.put("ip", EagleEyeCoreUtils.getLocalAddress());
        props.put("pid", EagleEyeCoreUtils.getCurrrentPid());
        props.put("id", id);

        // 将 stackTrace 数据转成 list 格式
        List<StackTraceStat> stackTraceStatList = transformStatsAsList(root);

        // 使用 AtpTraceClient 进行存储
        AtpTraceClient.doHardDump(EagleEye.statSnapshotLogger, false, ';', '|', null, "GlobalStatSnapshot", "", stackTraceStatList, props);
    }

}
