/*
 * Samples thread stacks on a supplied executor at a fixed interval and merges them into a tree of
 * StackTraceStat nodes rooted at "[$root]". Sampling stops on the timeout, on a subclass's isOver,
 * or when processThread returns false. Subclasses do the sampling in processThread through
 * processSingleThreadInfo or processGlobalThreadInfo, and receive the tree in storeStackTraceStat.
 * The tree is dropped in a finally block after releaseResource. The flatten and print helpers
 * prune nodes whose total time is at most 1% of the root's.
 */
package com.taobao.eagleeye;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ThreadProfilerWorker implements Runnable {

    /**
     * May be null; start then never submits the worker.
     */
    protected final static ThreadMXBean threadMXBean = EagleEyeCoreUtils.getThreadMXBean();
    /**
     * The first sample is due 1 ms after construction.
     */
    private final static int INITIAL_STACK_TRACE_DELAY_MILLIS = 1;

    private ExecutorService executor;
    private int timeoutMills;
    protected int intervalMillis;

    /**
     * Both are fixed when the worker is constructed, so the timeout counts from construction, not
     * from when run begins.
     */
    private long startTime, nextSnapshotTime;
    private StackTraceStat rootStat;
    protected boolean isTimeout;
    protected long currentThreadId;
    protected long listenSpan;

    public ThreadProfilerWorker(ExecutorService executor) {
        this.executor = executor;
    }

    public ThreadProfilerWorker(ExecutorService executor, int timeoutMills, int intervalMillis) {
        this.executor = executor;
        this.timeoutMills = timeoutMills;
        this.intervalMillis = intervalMillis;
        startTime = System.currentTimeMillis();
        nextSnapshotTime = startTime + INITIAL_STACK_TRACE_DELAY_MILLIS;
    }

    public void start() {
        if (threadMXBean == null) {
            return;
        }
        executor.execute(this);
    }

    @Override
    public void run() {

        try {
            currentThreadId = Thread.currentThread().getId();
            long start = System.currentTimeMillis();
            while (true) {
                long now0 = System.currentTimeMillis(), diff;
                if (now0 - startTime >= timeoutMills) {
                    // monitor timeout
                    isTimeout = true;
                    break;
                } else if ((diff = nextSnapshotTime - now0) > 1) {
                    try {
                        Thread.sleep(diff);
                    } catch (InterruptedException e) {
                        break; // the watcher is shutting down
                    }
                } else if (isOver() || !processThread()) {
                    break;
                } else {
                    updateNextSnapshotTime();
                }
            }
            // Measured from the start of run, so it can be shorter than the timeout window, which
            // counts from construction.
            listenSpan = System.currentTimeMillis() - start;
            processResult();
        } catch (Throwable t) {
            EagleEye.selfLog("[ERROR] exception in running ThreadProfilerWorker", t);
        } finally {
            // Runs after errors too; the tree is dropped once processResult has handed it over.
            releaseResource();
            rootStat = null;
        }
    }

    public boolean isOver() {
        return false;
    }

    public boolean processThread() {
        return false;
    }

    public void releaseResource() {
    }

    public void storeStackTraceStat(StackTraceStat root) {
    }

    /**
     * Advances in whole intervals to the first slot after now and skips missed slots instead of
     * catching up: with an interval of 10, a next time of 100 and now at 125, it steps to 110,
     * then 120, and stops at 130.
     */
    private void updateNextSnapshotTime() {
        long now1 = System.currentTimeMillis();
        do {
            nextSnapshotTime += intervalMillis;
        } while (now1 >= nextSnapshotTime);
    }

    private void processResult() {
        StackTraceStat root = rootStat;
        // If no sample was ever recorded there is no tree, and storeStackTraceStat is not called.
        if (root == null) {
            return;
        }
        storeStackTraceStat(root);
    }

    protected void printStackTraceStat(StackTraceStat root) {
        StringBuilder appender = new StringBuilder(4096);
        appender.append("[DEBUG] StackTraceStat").append("\r\n");
        printStackTraceStat0(appender, root, 0, calBaseline(root));
        EagleEye.selfLog(appender.toString());
    }

    private void printStackTraceStat0(StringBuilder appender, StackTraceStat root, int indent,
                                      long baseLine) {
        // A node at or below the baseline is cut together with its whole subtree, because
        // recursion stops here.
        if (root.getAllTime() <= baseLine) {
            return;
        }

        for (int i = 0; i < indent; i++) {
            appender.append("  ");
        }
        // Each line holds the depth, name and total time, indented two spaces per level.
        appender.append(indent).append(". ").append(root.getName()).append(" -> ").append(root.getAllTime());
        appender.append("\r\n");

        if (root.children() != null) {
            for (StackTraceStat stat : root.children().values()) {
                printStackTraceStat0(appender, stat, indent + 1, baseLine);
            }
        }
    }

    /**
     * Flattens the tree depth-first in preorder, numbering kept nodes from 0 and giving each node
     * its parent's number, or -1 for children of the root; the root itself is not in the list.
     */
    protected List<StackTraceStat> transformStatsAsList(StackTraceStat root) {
        List<StackTraceStat> result = new ArrayList<StackTraceStat>(128);
        List<StackTraceStat> stack = new ArrayList<StackTraceStat>(32);
        long baseline = calBaseline(root);
        addChildren(stack, root.children(), -1);
        int index = -1;
        // addChildren pushes siblings in ascending total time, so the largest sibling is popped
        // and numbered first.
        for (StackTraceStat p; !stack.isEmpty(); ) {
            p = stack.remove(stack.size() - 1);
            // Nodes at or below 1% of the root's total are dropped along with every node beneath
            // them.
            if (p.getAllTime() > baseline) {
                result.add(p);
                p.setCurrentId(++index);
                addChildren(stack, p.children(), index);
                // The children are already on the stack when resetChildren is called.
                p.resetChildren();
            }
        }

        return result;
    }

    /**
     * Moves every child onto the stack by repeatedly picking the minimum total time, so the
     * largest is pushed last; on ties the earlier one in iteration order goes first. Removing
     * through the values view also removes the entry from the children map.
     */
    private void addChildren(List<StackTraceStat> stack, Map<String, StackTraceStat> children,
                             int index) {
        if (null == stack || null == children) {
            return;
        }
        StackTraceStat tmpStat;
        Collection<StackTraceStat> statCollection = children.values();
        for (; !statCollection.isEmpty(); ) {
            Iterator<StackTraceStat> iterator = statCollection.iterator();
            StackTraceStat minRtStat = iterator.next();
            for (; iterator.hasNext(); ) {
                tmpStat = iterator.next();
                if (minRtStat.getAllTime() > tmpStat.getAllTime()) {
                    minRtStat = tmpStat;
                }
            }
            // The parent number is set now; the child's own number is assigned only when it is
            // popped and kept.
            minRtStat.setParentId(index);
            stack.add(minRtStat);
            statCollection.remove(minRtStat);
        }

    }

    /**
     * should not be null: threadInfo, threadState
     */
    protected void processSingleThreadInfo(ThreadInfo threadInfo) {
        Thread.State threadState = threadInfo.getThreadState();
        // Created on the first sample and given the sampling interval.
        if (rootStat == null) {
            rootStat = new StackTraceStat(intervalMillis, "[$root]");
        }
        increaseTime(rootStat, threadState);
        StackTraceStat parent = rootStat;
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        // Walks from the last element, the outermost caller, toward the top frame, so each frame
        // becomes a child of its caller. Line numbers in names keep different call sites of one
        // method in separate nodes.
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            parent = processStackTraceElement(parent, stackTrace, i, threadState, intervalMillis, true);
        }
    }

    protected void processGlobalThreadInfo(ThreadInfo threadInfo) {
        // TODO : 先忽略blocked与wait
        Thread.State threadState = threadInfo.getThreadState();
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();

        // Only running threads are counted, and only when their top frame is not a blocking call.
        if (threadState != Thread.State.RUNNABLE
                || stackTrace == null
                || stackTrace.length <= 0
                || BlockCall.isBlockCall(stackTrace[0].getClassName(), stackTrace[0].getMethodName())) {
            return;
        }

        if (rootStat == null) {
            // Given 1 where the single-thread tree gets the sampling interval.
            rootStat = new StackTraceStat(1, "[$root]");
        }
        increaseTime(rootStat, threadState);
        StackTraceStat parent = rootStat;
        // Walks from index 0, the executing frame, so this tree is inverted: the root's children
        // are the running methods and each level below is a caller. Names omit line numbers, so
        // call sites of one method merge.
        for (int i = 0; i < stackTrace.length; i++) {
            parent = processStackTraceElement(parent, stackTrace, i, threadState, 1, false);
        }
    }

    private StackTraceStat processStackTraceElement(StackTraceStat parent, StackTraceElement[] stackTrace, int i,
                                                    Thread.State threadState, int intervalMillis, boolean needLineNumber) {
        StackTraceElement s = stackTrace[i];
        String name;
        if (needLineNumber) {
            name = s.getClassName() + "." + s.getMethodName() + ":" + s.getLineNumber();
        } else {
            name = s.getClassName() + "." + s.getMethodName();
        }
        StackTraceStat child = parent.addOrCreateChild(intervalMillis, name, s
            .getClassName(), s.getMethodName(), s.getLineNumber());
        increaseTime(child, threadState);
        return child;
    }

    /**
     * Each sample adds to one of three buckets by thread state; WAITING, TIMED_WAITING and every
     * other non-RUNNABLE, non-BLOCKED state count as other.
     */
    private void increaseTime(StackTraceStat stat, Thread.State threadState) {
        if (stat == null || threadState == null) {
            return;
        }
        if (threadState == Thread.State.RUNNABLE) {
            stat.increaseRunnableTime();
        } else if (threadState == Thread.State.BLOCKED) {
            stat.increaseBlockedTime();
        } else {
            stat.increaseOtherTime();
        }
    }

    // TODO : use config
    private long calBaseline(StackTraceStat root) {
        // Integer division: a root total of 2500 gives a baseline of 25, and any total under 100
        // gives 0.
        return root.getAllTime() / 100;
    }
}
