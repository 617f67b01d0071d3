/*
 * Creates threads named prefix-1, prefix-2 and so on, in creation order, each with the daemon flag
 * given at construction.
 */
package com.taobao.eagleeye;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory naming its threads prefix-N
 */
public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String prefix;
    private final boolean daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement keeps the numbers unique even when several threads are created at once.
        Thread t = new Thread(r, prefix + "-" + threadNumber.getAndIncrement());
        t.setDaemon(daemon);
        return t;
    }
}
