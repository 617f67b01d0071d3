/*
 * Replacement for the metrics library's IMetricManager: the registry's queries that EagleEye makes.
 */
package com.alibaba.metrics;

import java.util.SortedMap;

public interface IMetricManager {

    FastCompass getFastCompass(String group, MetricName name);

    SortedMap<MetricName, Gauge> getGauges(String group, MetricFilter filter);
}
