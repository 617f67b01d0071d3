/*
 * Replacement for the metrics library's Metric: what the registry holds.
 */
package com.alibaba.metrics;

public interface Metric {
}
