package com.taobao.eagleeye;

/**
 * interaction 级别（可以是慢调用watch或通用的采样watch）的统计型快照监听器
 */
class InteractionStatSnapshotWatcher extends ThreadProfilerWatcher {

    /**
     * InteractionStatSnapshotWatcher 构造器
     *
     * @param resourceSize 资源池的大小
     */
    public InteractionStatSnapshotWatcher(int resourceSize) {
        super(resourceSize, "EagleEye-Interaction-Stat-Snapshot-");
    }

    /**
     * 检查 recorder 是否需要监听，由子类实现
     *
     * @param recorder 记录当前线程关键数据的载体
     */
    void checkWatch(ThreadProfilerRecorder recorder) {
    }

    /**
     * 请求进行 dump all threads 操作
     *
     * @param recorder 记录当前线程关键数据的载体
     * @param type     触发 interaction 级别 thread profiler 的类型
     * @return true, 请求成功
     */
    boolean requestWatch(ThreadProfilerRecorder recorder, int type) {
        // 检查当前 service 是否满足监听该服务的条件
        if (!ThreadProfilerConfig.checkService(recorder.getService())) {
            return false;
        }

        // 检查资源是否有空闲
        if (requestResource()) {
            // 检查该 recorder 是否已经处于监听状态
            if (recorder.isWatch().compareAndSet(false, true)) {
                // 成功则开始监听
                startWatch(recorder, type);
                return true;
            }

            // 当前服务已经在监听中，则释放 resource，什么都不需要做
            releaseResource();
        }

        return false;
    }

    /**
     * 启动新线程开始监听
     *
     * @param recorder 记录当前线程关键数据的载体
     * @param type     触发 interaction 级别 thread profiler 的类型
     */
    private void startWatch(ThreadProfilerRecorder recorder, int type) {
        // 将 interaction 的 thread profiler type 写入到 user data 中
        recorder.getCtx().putUserData("st", Integer.toString(type));

        // update WatchServiceSet
        updateWatchServiceSet(recorder.getService());

        // 开启线程开始统计
        InteractionStatSnapshotWorker worker = new InteractionStatSnapshotWorker(executor, recorder, type, this);
        worker.start();

    }

    /**
     * 将 service 加入到 watchingServiceSet & hasWatchServiceSet 中
     *
     * @param service 将要监听的服务名
     */
    private void updateWatchServiceSet(String service) {
        GeneralServiceStatSnapshotWatcher instance = GeneralServiceStatSnapshotWatcher.getInstance();
        if (instance.watchingServiceSet != null) {
            instance.watchingServiceSet.add(service);
        }

        if (instance.hasWatchServiceSet != null) {
            instance.hasWatchServiceSet.add(service);
        }
    }

    /**
     * 回收资源，停止监听
     *
     * @param recorder 记录当前线程关键数据的载体
     */
    void stopWatch(ThreadProfilerRecorder recorder) {
        super.releaseResource();

        if (recorder != null) {
            // 重置 recorder 的 watch 状态
            recorder.isWatch().compareAndSet(true, false);
        }
    }
}
