package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicInteger;

abstract class AbstractThreadProfilerResourceManager {
    private boolean             hasResource   = true;
    private AtomicInteger       availResourceCount;

    public AbstractThreadProfilerResourceManager(int resourceSize) {
        availResourceCount = new AtomicInteger(resourceSize);
    }

    /**
     * request resource
     */
    boolean requestResource() {
        if (hasResource) {
            if (availResourceCount.decrementAndGet() >= 0) {
                return true;
            } else {
                hasResource = false;
                availResourceCount.incrementAndGet();
            }
        }
        return false;
    }

    /**
     * release resource
     *
     */
    void releaseResource() {
        if (availResourceCount.incrementAndGet() > 0) {
            if (!hasResource) {
                hasResource = true;
            }
        }
    }

    public boolean isHasResource() {
        return hasResource;
    }

    public int getAvailResourceCount() {
        return availResourceCount.get();
    }
}
