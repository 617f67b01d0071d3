package com.taobao.eagleeye;

import java.lang.management.ThreadInfo;

/**
 * One thread in a global single snapshot: its id, name, state and top frames
 */
class GlobalSingleSnapshot {
    @JSONDumpField(name = "tid")
    private final long threadId;

    @JSONDumpField(name = "tn")
    private final String threadName;

    @JSONDumpField(name = "ts")
    private final String threadState;

    @JSONDumpField(name = "st")
    private final String stackTrace;

    GlobalSingleSnapshot(ThreadInfo threadInfo, String stackTrace) {
        this.threadId = threadInfo.getThreadId();
        this.threadName = threadInfo.getThreadName();
        this.threadState = String.valueOf(threadInfo.getThreadState());
        this.stackTrace = stackTrace;
    }
}
