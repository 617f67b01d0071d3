/*
 * Takes a single dump of all JVM threads without lock details, turns each non-null ThreadInfo into
 * a GlobalSingleSnapshot whose stack text holds at most the top five frames, and writes the list
 * plus thread counts and identifying properties through AtpTraceClient to the single-snapshot
 * logger. The finally block in run always hands the slot back to the watcher, whether the dump
 * succeeds, returns early or throws.
 */
package com.taobao.eagleeye;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 全局单次快照线程工人
 */
class GlobalSingleSnapshotWorker extends ThreadProfilerWorker {

    /**
     * 触发快照的类型
     */
    private final String type;

    /**
     * 触发快照的用户名
     */
    private final String user;

    /**
     * globalSingleSnapshotWatcher 用于资源回收
     */
    private GlobalSingleSnapshotWatcher watcher;

    /**
     * GlobalSingleSnapshotWorker 构造器
     *
     * @param executor 可执行的线程池
     * @param type     触发快照的类型
     * @param user     触发快照的用户
     * @param watcher  资源回收站
     */
    public GlobalSingleSnapshotWorker(ExecutorService executor, String type, String user, GlobalSingleSnapshotWatcher watcher) {
        super(executor);
        this.type = type;
        this.user = user;
        this.watcher = watcher;
    }

    /**
     * 执行监听方法，记录 dump all threads 结果
     */
    @Override
    public void run() {
        try {
            // 暂时不去寻找锁对象，缩短快照时间
            ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(false, false);
            // A null dump ends the run with nothing logged, but the finally block still releases
            // the watcher's slot.
            if (threadInfos == null) {
                return;
            }
            // 将 ThreadInfo 封装成全局型单次快照
            List<GlobalSingleSnapshot> snapshotList = new ArrayList<GlobalSingleSnapshot>(threadInfos.length);
            for (ThreadInfo threadInfo : threadInfos) {
                // 线程这个时候可能为null
                if (threadInfo != null) {
                    snapshotList.add(convert2GlobalSingleSnapshot(threadInfo));
                }
            }

            // 生成 id
            String id = (ThreadProfilerConstant.GLOBAL_SINGLE_SAMPLING_TYPE_INDEX + System.currentTimeMillis()) + TraceIdGenerator.getIp16() + EagleEyeCoreUtils.getCurrrentPid();

            // 自定义存储的内容
            HashMap<String, Object> props = new HashMap<String, Object>(8);
            // Both counts are read after the dump, so they can differ from the number of snapshots
            // in the list.
            props.put("atc", threadMXBean.getThreadCount());
            props.put("dtc", threadMXBean.getDaemonThreadCount());
            props.put("type", type);
            props.put("user", user);
            props.put("ip", EagleEyeCoreUtils.getLocalAddress());
            props.put("pid", EagleEyeCoreUtils.getCurrrentPid());
            props.put("id", id);

            // 使用 AtpTraceClient 进行存储
            AtpTraceClient.doHardDump(EagleEye.singleSnapshotLogger, false, ';', '|', null, "GlobalSingleSnapshot", "", snapshotList, props);
        } catch (Throwable t) {
            // Any Throwable is only self-logged, so a failed dump never escapes the worker thread.
            EagleEye.selfLog("[ERROR] exception in running ThreadProfilerWorker", t);
        } finally {
            // Releasing in finally keeps the watcher's slot from staying taken after an early
            // return or an exception.
            if (watcher != null) {
                watcher.stopWatch();
            }
        }
    }

    /**
     * 将 threadInfo 转换成 GlobalSingleSnapshot 并将堆栈信息填充成字符串形式
     *
     * @param threadInfo 线程对象
     * @return GlobalSingleSnapshot
     */
    private GlobalSingleSnapshot convert2GlobalSingleSnapshot(ThreadInfo threadInfo) {
        StringBuilder sb = new StringBuilder(256);

        // 默认只取 5 层堆栈
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        if (stackTrace != null) {
            // Caps the frames at five: a stack of 3 frames gives 3 entries, one of 12 gives 5.
            int len = stackTrace.length < 5 ? stackTrace.length : 5;
            for (int i = 0; i < len; i++) {
                // Each frame becomes "class.method:line;", for example "a.B.run:42;".
                sb.append(stackTrace[i].getClassName()).append(".").append(stackTrace[i].getMethodName()).append(":").append(stackTrace[i].getLineNumber()).append(";");
            }

            // Drops the trailing ';', so two frames read "a.B.f:1;c.D.g:2"; the length check
            // covers a thread with no frames, which leaves the text empty.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }

        return new GlobalSingleSnapshot(threadInfo, sb.toString());
    }
}
