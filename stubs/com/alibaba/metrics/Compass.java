/*
 * Replacement for the metrics library's Compass: counts calls, successes, the rt sum and the error codes.
 */
package com.alibaba.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Compass implements Metric {
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong successCount = new AtomicLong();
    private final AtomicLong rtSumMillis = new AtomicLong();
    private final Map<String, AtomicLong> errorCodes = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * The addon argument is ignored here, while the metrics library's Compass counts addons
     * separately.
     */
    public void update(long duration, TimeUnit unit, boolean isSuccess, String errorCode, String addon) {
        count.incrementAndGet();
        rtSumMillis.addAndGet(unit.toMillis(duration));
        if (isSuccess) {
            successCount.incrementAndGet();
        } else if (errorCode != null) {
            errorCodes.computeIfAbsent(errorCode, c -> new AtomicLong()).incrementAndGet();
        }
    }

    @Override
    public String toString() {
        return "count=" + count + ",success=" + successCount + ",rt=" + rtSumMillis + ",errors=" + errorCodes;
    }
}
