package com.taobao.eagleeye;

/**
 * 全局单次快照监听器
 */
class GlobalSingleSnapshotWatcher extends ThreadProfilerWatcher {

    /**
     * 设置单例的线程池大小
     */
    private GlobalSingleSnapshotWatcher() {
        super(ThreadProfilerConstant.GLOBAL_EXECUTOR_SIZE, "EagleEye-Global-Single-Snapshot-");
    }

    private static final GlobalSingleSnapshotWatcher INSTANCE = new GlobalSingleSnapshotWatcher();

    /**
     * 获取 GlobalSingleSnapshotWatcher 单例
     * @return GlobalSingleSnapshotWatcher 的实例
     */
    public static GlobalSingleSnapshotWatcher getInstance() {
        return INSTANCE;
    }

    /**
     * 下次可以 watch 的时间
     */
    private long nextWatchTime = 0;

    /**
     * 请求进行 dump all threads 操作
     *
     * @param type 触发快照的类型
     */
    void requestWatch(String type) {
        requestWatch(type, "System");
    }

    /**
     * 请求进行 dump all threads 操作
     *
     * @param type 触发快照的类型
     * @param user 触发快照的用户名
     */
    void requestWatch(String type, String user) {
        // 不启用则直接忽略
        if (!ThreadProfilerConfig.enableThreadProfiler) {
            return;
        }

        // nextWatchTime starts at 0, so the first request always passes. requestResource() runs
        // only after the time check passes, and the next time is set only once it succeeds: a
        // request granted at t blocks later requests until t + 30000 ms.
        long curTime = System.currentTimeMillis();

        // 拦截距离上次请求未超过 30s 的请求
        if (curTime > nextWatchTime && requestResource()) {
            // 规定下次请求时间
            nextWatchTime = curTime + ThreadProfilerConstant.GLOBAL_WATCH_INTERVAL;

            // 成功则开始监听
            startWatch(type, user);
        }
    }

    /**
     * 启动新线程开始监听
     *
     * @param type 触发快照的类型
     * @param user 触发快照的用户名
     */
    private void startWatch(String type, String user) {
        // INSTANCE is handed to the worker so it can call stopWatch when it finishes. Each request
        // gets a new worker on the shared executor.
        GlobalSingleSnapshotWorker worker = new GlobalSingleSnapshotWorker(executor, type, user, INSTANCE);
        worker.start();
        EagleEye.selfLog("[INFO] Thread profiler global single snapshot watch begin");
    }

    /**
     * 回收资源，停止监听
     */
    void stopWatch() {
        // The worker calls this from its finally block, so the resource is released even when the
        // dump fails or returns null.
        super.releaseResource();
    }

}
