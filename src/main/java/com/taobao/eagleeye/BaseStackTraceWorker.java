/*
 * Samples the stack of one target thread at a fixed interval on a daemon thread for up to 15
 * seconds, and merges each sample into a tree of StackTraceStat counters. When sampling ends, the
 * tree is logged with small branches pruned, then passed to storeStackTraceStat, which subclasses
 * may override. start sets the interval, target, start time and first snapshot slot before
 * clearing stopSign and launching the thread. stop sets the sign and interrupts any sleep. The
 * tree lives in rootStat, is built lazily by the worker thread and is dropped when run ends.
 */
package com.taobao.eagleeye;

import java.io.StringWriter;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * definition of stack trace worker.
 */
class BaseStackTraceWorker implements Runnable {

    /**
     * May be null, in which case start and stop return without doing anything.
     */
    private static final ThreadMXBean threadMXBean = EagleEyeCoreUtils.getThreadMXBean();
    private static final AtomicInteger workerCounter = new AtomicInteger(0);

    /**
     * Checked against startTime both before each sample and for the next scheduled slot.
     */
    private static final int MAX_TRACE_TIME_SPAN = 15000; // 15 seconds
    private static final int INITIAL_STACK_TRACE_DELAY_MILLIS = 1;

    private final String uniqName;
    private Thread workerThread = null;
    private StackTraceStat rootStat = null;
    private int intervalMillis;
    private long startTime;
    /**
     * Starts true, so run exits at once unless start cleared it; set again by stop or when the
     * target thread is gone.
     */
    private volatile boolean stopSign = true;
    private volatile long targetThreadId;

    /**
     * reference to the next snapshot time stamp, in milliseconds
     */
    private volatile long nextSnapshotTime;

    public BaseStackTraceWorker(String uniqName) {
        this.uniqName = uniqName;
    }

    @Override
    public void run() {
        try {
            while (!stopSign) {
                long now0 = System.currentTimeMillis();
                if (now0 - startTime >= MAX_TRACE_TIME_SPAN) { // exceed max time span of worker
                    break;
                }

                // With more than 1ms left, sleep until the slot and loop to re-check the time
                // limit and stop sign; an interrupt from stop takes the same path.
                long diff = nextSnapshotTime - now0;
                if (diff > 1) {
                    try {
                        Thread.sleep(diff);
                        continue;
                    } catch (InterruptedException e) {
                        // interrupted by stop(), re-check the stop sign
                        continue;
                    }
                } else {
                    ThreadInfo threadInfo = threadMXBean.getThreadInfo(targetThreadId, Integer.MAX_VALUE);

                    // A null ThreadInfo means no live thread has that id, so tracing ends without
                    // taking this sample.
                    if (threadInfo == null || threadInfo.getThreadState() == Thread.State.TERMINATED) { // gone or ending
                        stopSign = true;
                    }
                    if (stopSign) {
                        break;
                    }

                    long now1 = System.currentTimeMillis();
                    long cost = now1 - now0;
                    EagleEye.selfLog("[DEBUG] Used " + cost + "ms to dump stack trace of thread "
                        + threadInfo.getThreadName() + " (tid=" + threadInfo.getThreadId() + "), depth="
                        + threadInfo.getStackTrace().length + ", threadState="
                        + threadInfo.getThreadState() + ", interval=" + intervalMillis + "ms, " + uniqName);

                    processThreadInfo(threadInfo);

                    // The do-while advances at least one interval and skips any slots already
                    // missed, e.g. interval 100, nextSnapshotTime 1001, now1 1250 gives 1101,
                    // 1201, then 1301.
                    do {
                        nextSnapshotTime += intervalMillis;
                    } while (now1 >= nextSnapshotTime); // skip snapshot slots that have already passed

                    // Ends early when the next slot would fall outside the 15 second window.
                    if (nextSnapshotTime - startTime >= MAX_TRACE_TIME_SPAN) {
                        break;
                    }
                }
            }

            // Reached after every break, including one caused by stop, so partial results are
            // still reported.
            processResult();
        } catch (Throwable t) {
            EagleEye.selfLog("[ERROR] exception in running StackTraceWorker, " + uniqName, t);
        } finally {
            // Drops the tree so a later run begins a new one through the lazy init in
            // processThreadInfo.
            rootStat = null;
        }
    }

    /**
     * deal analysis results and share them with others (if necessary)
     */
    private void processResult() {
        final StackTraceStat root = rootStat;

        // Null when no sample was taken, e.g. the target had ended or stop came before the first
        // slot.
        if (root == null) {
            EagleEye.selfLog("[INFO] Unable to dump stack since the trace stopped too soon, " + uniqName);
            return;
        }

        printStackTraceStat(root);
        storeStackTraceStat(root);
    }

    /**
     * No-op hook called with the finished tree after it has been logged.
     */
    protected void storeStackTraceStat(StackTraceStat root) {
    }

    /**
     * Bucket baseline means that we should ignore those stat objects whose counter is
     * under (or equal) the baseline.
     */
    protected int calBaseLine(StackTraceStat root) {
        // E.g. a root count of 57 gives baseline 5, hiding nodes seen 5 times or fewer; with under
        // 10 samples the baseline is 0 and every node prints.
        return root.getCount() >= 10 ? root.getCount() / 10 : 0;
    }

    private void processThreadInfo(ThreadInfo threadInfo) {
        StackTraceStat root = this.rootStat;
        if (root == null) { // lazy init
            root = new StackTraceStat("$root");
            this.rootStat = root;
        }
        root.increaseCount();
        // Frames are walked from the last element (outermost caller) to index 0, so samples
        // sharing a call path merge into one branch. Each node counts the samples that passed
        // through it.
        StackTraceStat parent = root.addOrCreateChild(threadInfo.getThreadName() + "_" + threadInfo.getThreadId());
        parent.increaseCount();

        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            StackTraceElement s = stackTrace[i];
            StackTraceStat child = parent.addOrCreateChild(s.toString());
            child.increaseCount();
            parent = child;
        }
        // A non-RUNNABLE state is added as an extra leaf such as "[WAITING]" below the innermost
        // frame.
        if (threadInfo.getThreadState() != Thread.State.RUNNABLE) {
            parent.addOrCreateChild("[" + threadInfo.getThreadState() + "]").increaseCount();
        }
    }

    public void start(int intervalMillis) {
        start(intervalMillis, Thread.currentThread().getId());
    }

    public void start(int intervalMillis, long targetThreadId) {
        if (threadMXBean == null) {
            return; // not available
        }

        // Values outside 1 to 5000 are replaced by 100.
        if (intervalMillis < 1 || intervalMillis > 5000) { // intervalMillis default to 100
            intervalMillis = 100;
        }
        this.intervalMillis = intervalMillis;
        this.targetThreadId = targetThreadId;

        Thread thread = new Thread(this);
        this.workerThread = thread;
        thread.setDaemon(true);
        thread.setName("EagleEye-StackTrace-Thread-" + workerCounter.incrementAndGet());
        // Both times are set before stopSign is cleared, so the worker reads them from the start
        // of its loop.
        this.startTime = System.currentTimeMillis();
        // start stack trace with a minimal delay
        this.nextSnapshotTime = this.startTime + INITIAL_STACK_TRACE_DELAY_MILLIS;

        this.stopSign = false;
        thread.start();
    }

    public void stop() {
        if (threadMXBean == null) {
            return; // not available
        }

        if (!this.stopSign) {
            this.stopSign = true;
            try {
                // Wakes the worker from Thread.sleep so it sees the stop sign without waiting for
                // the next slot.
                workerThread.interrupt(); // as soon as possible
            } catch (Exception e) {
            }
        }
    }

    /**
     * Logs one sample as a plain stack, innermost frame first.
     */
    protected void printThreadInfo(ThreadInfo threadInfo) {
        StringWriter appender = new StringWriter(4096);
        appender.append("[DEBUG] ThreadInfo: (").append(uniqName).append(") ")
            .append(threadInfo.getThreadName()).append(", state=")
            .append(String.valueOf(threadInfo.getThreadState())).append("\r\n");
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            appender.append("\tat ").append(String.valueOf(stackTraceElement)).append("\r\n");
        }
        EagleEye.selfLog(appender.toString());
    }

    protected void printStackTraceStat(StackTraceStat root) {
        StringBuilder appender = new StringBuilder(4096);
        appender.append("[DEBUG] StackTraceStat: (").append(uniqName).append(")").append("\r\n");
        printStackTraceStat0(appender, root, 0, calBaseLine(root));
        EagleEye.selfLog(appender.toString());
    }

    /**
     * Depth-first printing: a node at or below the baseline is skipped together with its whole
     * subtree. Each printed line is indented two spaces per level and shows the identity hash
     * padded to 10 characters, then the name and count.
     */
    private void printStackTraceStat0(StringBuilder appender, StackTraceStat root, int indent, int baseLine) {
        if (root.getCount() <= baseLine) { // ignore
            return;
        }
        for (int i = 0; i < indent; i++) {
            appender.append("  ");
        }
        appender.append(String.format("%-10d ", System.identityHashCode(root))).append(root.getName())
            .append(" -> ").append(root.getCount());
        appender.append("\r\n");

        if (root.children() != null) {
            for (StackTraceStat stat : root.children().values()) {
                printStackTraceStat0(appender, stat, indent + 1, baseLine);
            }
        }
    }

}
