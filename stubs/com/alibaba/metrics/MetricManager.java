/*
 * Replacement for the metrics library's MetricManager: one registry of metrics by group and name, made on first use.
 */
package com.alibaba.metrics;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps metrics in one static map of groups, each created on first use along with each requested
 * metric; the returned IMetricManager reads that same map.
 */
public class MetricManager {
    private static final ConcurrentMap<String, ConcurrentMap<MetricName, Metric>> registry =
            new ConcurrentHashMap<String, ConcurrentMap<MetricName, Metric>>();

    static ConcurrentMap<MetricName, Metric> group(String group) {
        return registry.computeIfAbsent(group, g -> new ConcurrentHashMap<MetricName, Metric>());
    }

    public static FastCompass getFastCompass(String group, MetricName name) {
        return (FastCompass) group(group).computeIfAbsent(name, n -> new FastCompass());
    }

    /**
     * This stub ignores the reservoir type, which the library uses to choose the compass's
     * reservoir.
     */
    public static Compass getCompass(String group, MetricName name, ReservoirType type) {
        return (Compass) group(group).computeIfAbsent(name, n -> new Compass());
    }

    public static ClusterHistogram getClusterHistogram(String group, MetricName name, long[] buckets) {
        return (ClusterHistogram) group(group).computeIfAbsent(name, n -> new ClusterHistogram(buckets));
    }

    public static void register(String group, MetricName name, Metric metric) {
        group(group).put(name, metric);
    }

    /**
     * @return every metric of every group, for the reporters
     */
    public static Map<String, ConcurrentMap<MetricName, Metric>> getAllMetrics() {
        return registry;
    }

    public static IMetricManager getIMetricManager() {
        return MANAGER;
    }

    private static final IMetricManager MANAGER = new IMetricManager() {
        @Override
        public FastCompass getFastCompass(String group, MetricName name) {
            return MetricManager.getFastCompass(group, name);
        }

        @Override
        public SortedMap<MetricName, Gauge> getGauges(String group, MetricFilter filter) {
            SortedMap<MetricName, Gauge> gauges = new TreeMap<MetricName, Gauge>();
            for (Map.Entry<MetricName, Metric> entry : group(group).entrySet()) {
                if (entry.getValue() instanceof Gauge && filter.matches(entry.getKey(), entry.getValue())) {
                    gauges.put(entry.getKey(), (Gauge) entry.getValue());
                }
            }
            return gauges;
        }
    };
}
