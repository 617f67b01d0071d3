/*
 * Replacement for the metrics library's MetricLevel: the levels EagleEye names.
 */
package com.alibaba.metrics;

public enum MetricLevel {
    NORMAL, MAJOR
}
