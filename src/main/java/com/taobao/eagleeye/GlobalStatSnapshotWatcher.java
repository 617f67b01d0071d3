package com.taobao.eagleeye;

/**
 * 全局统计型快照监听器
 */
class GlobalStatSnapshotWatcher extends ThreadProfilerWatcher {

    /**
     * 设置单例的线程池大小
     */
    private GlobalStatSnapshotWatcher() {
        super(ThreadProfilerConstant.GLOBAL_EXECUTOR_SIZE, "EagleEye-Global-Stat-Snapshot-");
    }

    private static final GlobalStatSnapshotWatcher INSTANCE = new GlobalStatSnapshotWatcher();

    /**
     * 获取 GlobalStatSnapshotWatcher 单例
     * @return GlobalStatSnapshotWatcher 的实例
     */
    public static GlobalStatSnapshotWatcher getInstance() {
        return INSTANCE;
    }

    /**
     * 下次可以 watch 的时间
     */
    private long nextWatchTime = 0;

    /**
     * 请求进行 dump all threads 操作
     *
     * @param samplingCount 采样次数
     */
    void requestWatch(int samplingCount) {
        requestWatch(samplingCount, "System");
    }

    /**
     * 请求进行 dump all threads 操作
     *
     * @param samplingCount 采样次数
     * @param user          触发快照的用户名
     */
    void requestWatch(int samplingCount, String user) {
        // 不启用则直接忽略
        if (!ThreadProfilerConfig.enableThreadProfiler) {
            return;
        }

        // This uses the same 30000 ms gate as the single snapshot: requestResource() is tried only
        // after the time check, and the next time is set only on success.
        long curTime = System.currentTimeMillis();

        // 拦截距离上次请求未超过 30s 的请求
        if (curTime > nextWatchTime && requestResource()) {
            // 规定下次请求时间 30s 之后
            nextWatchTime = curTime + ThreadProfilerConstant.GLOBAL_WATCH_INTERVAL;

            // 成功则开始监听
            startWatch(samplingCount, user);
        }
    }

    /**
     * 启动新线程开始监听
     *
     * @param samplingCount 采样次数
     * @param user          触发快照的用户名
     */
    private void startWatch(int samplingCount, String user) {
        // 限制一次性采样次数，超出范围则只采样一次
        if (samplingCount > ThreadProfilerConstant.MAX_GLOBAL_SAMPLING_COUNT || samplingCount < 1) {
            // Counts outside 1..3000 fall back to one sample. For example, 0, -5 and 3001 become
            // 1, while 3000 is kept.
            samplingCount = 1;
        }

        // INSTANCE is passed in so the worker's releaseResource can free this watcher's resource.
        GlobalStatSnapshotWorker worker = new GlobalStatSnapshotWorker(executor, samplingCount, user, INSTANCE);
        worker.start();
        EagleEye.selfLog("[INFO] Thread profiler global stat snapshot watch begin: " + samplingCount);
    }

    /**
     * 回收资源，停止监听
     */
    void stopWatch() {
        super.releaseResource();
    }
}
