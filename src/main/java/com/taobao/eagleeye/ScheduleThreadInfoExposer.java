/*
 * Once a minute, when run as a scheduled task, samples JVM threads through the shared ThreadMXBean
 * and writes two kinds of stat records: process-wide counts and per-state tallies go to the
 * eagleeye-jvm logger, and one record per thread (id, daemon flag, CPU and user time) goes to the
 * eagleeye-thread logger. run logs the counts first, then the per-thread detail. The detail comes
 * from walking the root thread group, and if that ever throws, it switches for good to the
 * MXBean's thread ids. Between runs the instance keeps the last total started-thread count and
 * which detail path to use.
 */
package com.taobao.eagleeye;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

class ScheduleThreadInfoExposer implements ScheduleTask {
    private static final StatLogger statLogger = EagleEye.statLoggerBuilder("eagleeye-jvm").maxFileSizeMB(10).maxBackupIndex(1).buildSingleton();
    private static final StatLogger threadStatLogger = EagleEye.statLoggerBuilder("eagleeye-thread").maxFileSizeMB(10).maxBackupIndex(1).buildSingleton();
    /**
     * run checks this for null and then logs nothing at all.
     */
    private static ThreadMXBean threadMXBean = EagleEyeCoreUtils.getThreadMXBean();

    @Override
    public void run() throws Exception {
        if (threadMXBean == null) {
            return;
        }
        logThreadCount();
        logThreadDetail();
    }

    @Override
    public long getIntervalMillis() {
        // Sixty seconds, so the started-thread delta below covers about one minute between runs.
        return TimeUnit.MINUTES.toMillis(1);
    }

    /**
     * Total started-thread count seen by the previous run; it starts at 0, so the first run
     * reports the whole total as recent.
     */
    private long lastTotalStartedThreadCount = 0;

    private void logThreadCount() {
        long currentTotalStartedThreadCount = threadMXBean.getTotalStartedThreadCount();
        // Delta since the last run, e.g. a total of 530 after a previous 500 gives 30 recent
        // starts.
        long recentStartedThreadCount = currentTotalStartedThreadCount - lastTotalStartedThreadCount;
        lastTotalStartedThreadCount = currentTotalStartedThreadCount;
        // Four values in fixed order: live threads, daemon threads, threads started since the last
        // run, threads started since JVM start.
        statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "thread", "count")
                .arraySet(
                        threadMXBean.getThreadCount(),
                        threadMXBean.getDaemonThreadCount(),
                        recentStartedThreadCount,
                        currentTotalStartedThreadCount
                );
    }

    /**
     * Once the thread-group walk throws, this turns false and stays false for the rest of this
     * instance's life.
     */
    private boolean useThreadGroup = true;

    private void logThreadDetail() {
        if (useThreadGroup) {
            try {
                logThreadDetailByThreadGroup();
                return;
            } catch (Throwable t) {
                // Any Throwable switches paths, and the MXBean path below still runs in this same
                // invocation, so this minute's sample is not skipped.
                useThreadGroup = false;
                EagleEye.selfLog("[WARN] fail to logThreadDetailByThreadGroup, use ThreadMxBean instead", t);
            }
        }
        logThreadDetailByThreadMxBean();
    }

    private void logThreadDetailByThreadGroup() {
        // Climbs parent links to the top group so that enumeration covers every thread, not only
        // this thread's own group.
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup parentGroup;
        while ( (parentGroup = rootGroup.getParent()) != null) {
            rootGroup = parentGroup;
        }
        // Starts at twice the active estimate and doubles while enumerate fills the array exactly,
        // since a full array may mean threads were cut off; e.g. 40 active gives 80 slots, and a
        // return of 80 retries with 160.
        Thread[] threads = new Thread[rootGroup.activeCount() * 2];
        while (rootGroup.enumerate(threads, true) == threads.length) {
            threads = new Thread[threads.length * 2];
        }
        // enumerate fills from index 0 and leaves the spare slots null, so both consumers stop at
        // the first null.
        countThreadStates(threads);
        logThreadInfo(threads);
    }

    private void countThreadStates(Thread[] threads) {
        // Tallies each Thread.State up to the first null slot and logs the six counts in enum
        // order under the key thread/state.
        int newCount = 0;
        int runnableCount = 0;
        int blockedCount = 0;
        int waitingCount = 0;
        int timedWaitingCount = 0;
        int terminatedCount = 0;
        for (Thread thread : threads) {
            if (thread == null) {
                break;
            }
            Thread.State state = thread.getState();
            switch (state) {
                case NEW:
                    newCount++;
                    break;
                case RUNNABLE:
                    runnableCount++;
                    break;
                case BLOCKED:
                    blockedCount++;
                    break;
                case WAITING:
                    waitingCount++;
                    break;
                case TIMED_WAITING:
                    timedWaitingCount++;
                    break;
                case TERMINATED:
                    terminatedCount++;
                    break;
            }
        }
        statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "thread", "state")
                .arraySet(
                        newCount,
                        runnableCount,
                        blockedCount,
                        waitingCount,
                        timedWaitingCount,
                        terminatedCount
                );
    }

    private void logThreadInfo(Thread[] threads) {
        boolean enabledCpuTime = threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled();
        for (Thread thread : threads) {
            if (thread == null) {
                break;
            }
            String threadName = thread.getName();
            if (threadName != null) {
                // '|' becomes '_' and ',' becomes ';' so neither character reaches the thread-name
                // key; a null name is logged as the text null.
                threadName = threadName.replace('|', '_');
                threadName = threadName.replace(',', ';');
            } else {
                threadName = "null";
            }
            long tid = thread.getId();
            long threadCpuTime, threadUserTime;
            // Both times are 0 when CPU timing is unsupported or off, so every row keeps four
            // numbers; a thread that ended after enumeration gets -1 from the MXBean.
            if (enabledCpuTime) {
                threadCpuTime = threadMXBean.getThreadCpuTime(tid);
                threadUserTime = threadMXBean.getThreadUserTime(tid);
            } else {
                threadCpuTime = threadUserTime = 0;
            }
            String threadState = thread.getState().toString();
            // 1 for a daemon thread, 0 otherwise.
            int daemon = thread.isDaemon() ? 1 : 0;
            threadStatLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), threadName, threadState)
                    .arraySet(
                            tid,
                            daemon,
                            threadCpuTime,
                            threadUserTime
                    );
        }
    }

    private void logThreadDetailByThreadMxBean() {
        // getThreadInfo yields null entries for threads that ended after their ids were read,
        // which is why the ThreadInfo overloads skip nulls instead of stopping.
        ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds());
        countThreadStates(threadInfos);
        logThreadInfo(threadInfos);
    }

    private void countThreadStates(ThreadInfo[] threadInfos) {
        int newCount = 0;
        int runnableCount = 0;
        int blockedCount = 0;
        int waitingCount = 0;
        int timedWaitingCount = 0;
        int terminatedCount = 0;
        for (ThreadInfo info : threadInfos) {
            if (info != null) {
                Thread.State state = info.getThreadState();
                switch (state) {
                    case NEW:
                        newCount++;
                        break;
                    case RUNNABLE:
                        runnableCount++;
                        break;
                    case BLOCKED:
                        blockedCount++;
                        break;
                    case WAITING:
                        waitingCount++;
                        break;
                    case TIMED_WAITING:
                        timedWaitingCount++;
                        break;
                    case TERMINATED:
                        terminatedCount++;
                        break;
                }
            }
        }
        statLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), "thread", "state")
                .arraySet(
                        newCount,
                        runnableCount,
                        blockedCount,
                        waitingCount,
                        timedWaitingCount,
                        terminatedCount
                );
    }

    private void logThreadInfo(ThreadInfo[] threadInfos) {
        boolean enabledCpuTime = threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled();
        for (ThreadInfo info : threadInfos) {
            if (info != null) {
                String threadName = info.getThreadName();
                if (threadName != null) {
                    threadName = threadName.replace('|', '_');
                    threadName = threadName.replace(',', ';');
                } else {
                    threadName = "null";
                }
                long tid = info.getThreadId();
                long threadCpuTime, threadUserTime;
                if (enabledCpuTime) {
                    threadCpuTime = threadMXBean.getThreadCpuTime(tid);
                    threadUserTime = threadMXBean.getThreadUserTime(tid);
                } else {
                    threadCpuTime = threadUserTime = 0;
                }
                String threadState = info.getThreadState().toString();
                // -1 marks the daemon status as not reported, which sets these rows apart from the
                // 0/1 values of the thread-group path.
                int daemon = -1;
                threadStatLogger.stat(EagleEyeCoreUtils.getCurrrentPidString(), threadName, threadState)
                        .arraySet(
                                tid,
                                daemon,
                                threadCpuTime,
                                threadUserTime
                        );
            }
        }
    }
}
