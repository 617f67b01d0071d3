/*
 * Counts free permits of a fixed pool with an atomic counter and keeps a volatile flag so requests
 * fail fast, without touching the counter, once the pool is empty. releaseResource adds a permit
 * back and sets the flag again.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicInteger;

abstract class AbstractThreadProfilerResourceManager {
    private volatile boolean    hasResource   = true;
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
                // Undoes the failed decrement; a result above zero means a release ran in between,
                // so the flag is set back rather than left false while permits are free.
                if (availResourceCount.incrementAndGet() > 0) { // released meanwhile
                    hasResource = true;
                }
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
