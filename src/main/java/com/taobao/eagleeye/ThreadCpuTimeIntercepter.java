/*
 * When a trace starts, records the thread's CPU time as the attachment _CPU_START; when it ends,
 * removes it and stores the elapsed CPU time in microseconds as the local attribute "cpu". Both
 * calls must run on the same thread for the difference to mean anything.
 */
package com.taobao.eagleeye;

import java.lang.management.ThreadMXBean;

/**
 * Measures the CPU time the thread spends in each trace, kept as the local attribute "cpu" (microseconds)
 */
class ThreadCpuTimeIntercepter extends EagleEyeContextListener {
    private static final ThreadCpuTimeIntercepter instance = new ThreadCpuTimeIntercepter();
    private static final ThreadMXBean threadMXBean = EagleEyeCoreUtils.getThreadMXBean();

    static ThreadCpuTimeIntercepter getInstance() {
        return instance;
    }

    @Override
    public void afterStartTrace(RpcContext_inner context) {
        if (threadMXBean.isCurrentThreadCpuTimeSupported()) {
            context.putAttachment("_CPU_START", threadMXBean.getCurrentThreadCpuTime());
        }
    }

    @Override
    public void afterEndTrace(RpcContext_inner context) {
        Object start = context.removeAttachment("_CPU_START");
        // The attachment is absent when CPU time was unsupported at start; e.g. 2,500,000 ns gives
        // "2500".
        if (start instanceof Long) {
            long cpuNanos = threadMXBean.getCurrentThreadCpuTime() - (Long) start;
            context.putLocalAttribute("cpu", String.valueOf(cpuNanos / 1000));
        }
    }
}
