/*
 * Replacement for the metrics library's FastCompass: counts calls and sums their rt per category, in 5-second
 * buckets; each bucket's value packs the count above bit 38 and the rt sum below it.
 */
package com.alibaba.metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds each call to its category's 5-second bucket as one count above bit 38 plus its rt below it;
 * starting a new bucket drops that category's buckets older than 60 seconds, and toString unpacks
 * and sums what remains.
 */
public class FastCompass implements Metric {
    private static final int COUNT_OFFSET = 38;
    private static final long BUCKET_MILLIS = 5000;
    private static final int KEPT_BUCKETS = 12;

    private final ConcurrentMap<String, ConcurrentMap<Long, AtomicLong>> buckets =
            new ConcurrentHashMap<String, ConcurrentMap<Long, AtomicLong>>();

    public void record(long duration, String subCategory) {
        long bucket = System.currentTimeMillis() / BUCKET_MILLIS * BUCKET_MILLIS;
        ConcurrentMap<Long, AtomicLong> perBucket =
                buckets.computeIfAbsent(subCategory, c -> new ConcurrentHashMap<Long, AtomicLong>());
        AtomicLong value = perBucket.get(bucket);
        if (value == null) {
            perBucket.putIfAbsent(bucket, new AtomicLong());
            value = perBucket.get(bucket);
            perBucket.keySet().removeIf(b -> b < bucket - KEPT_BUCKETS * BUCKET_MILLIS);
        }
        // For example, an rt of 7 ms adds 2^38 + 7.
        value.addAndGet((1L << COUNT_OFFSET) + duration);
    }

    /**
     * @return per category, the packed count and rt of each bucket that starts at startTime or later
     */
    public Map<String, Map<Long, Long>> getCountAndRtPerCategory(long startTime) {
        Map<String, Map<Long, Long>> result = new HashMap<String, Map<Long, Long>>();
        for (Map.Entry<String, ConcurrentMap<Long, AtomicLong>> category : buckets.entrySet()) {
            Map<Long, Long> values = new HashMap<Long, Long>();
            for (Map.Entry<Long, AtomicLong> bucket : category.getValue().entrySet()) {
                if (bucket.getKey() >= startTime) {
                    values.put(bucket.getKey(), bucket.getValue().get());
                }
            }
            result.put(category.getKey(), values);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<Long, Long>> category : getCountAndRtPerCategory(0).entrySet()) {
            long count = 0, rt = 0;
            for (long value : category.getValue().values()) {
                count += value >> COUNT_OFFSET;
                rt += value & ((1L << COUNT_OFFSET) - 1);
            }
            sb.append(sb.length() > 0 ? "," : "").append(category.getKey()).append(".count=").append(count)
                    .append(',').append(category.getKey()).append(".rt=").append(rt);
        }
        return sb.toString();
    }
}
