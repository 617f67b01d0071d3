/*
 * Replacement for the metrics library's Gauge: a metric whose value is read when asked for.
 */
package com.alibaba.metrics;

public interface Gauge<T> extends Metric {

    T getValue();
}
