/*
 * Replacement for the metrics library's ClusterHistogram: counts each value in the first bucket whose bound
 * it does not pass (the last bucket takes the rest).
 */
package com.alibaba.metrics;

import java.util.concurrent.atomic.AtomicLongArray;

public class ClusterHistogram implements Metric {
    private final long[] buckets;
    private final AtomicLongArray counts;

    public ClusterHistogram(long[] buckets) {
        this.buckets = buckets;
        this.counts = new AtomicLongArray(buckets.length + 1);
    }

    public void update(long value) {
        int i = 0;
        while (i < buckets.length && value > buckets[i]) {
            i++;
        }
        counts.incrementAndGet(i);
    }

    @Override
    public String toString() {
        return "buckets=" + java.util.Arrays.toString(buckets) + ",counts=" + counts;
    }
}
