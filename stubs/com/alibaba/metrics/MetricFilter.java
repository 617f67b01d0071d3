/*
 * Replacement for the metrics library's MetricFilter: which metrics a query takes.
 */
package com.alibaba.metrics;

public interface MetricFilter {

    MetricFilter ALL = new MetricFilter() {
        @Override
        public boolean matches(MetricName name, Metric metric) {
            return true;
        }
    };

    boolean matches(MetricName name, Metric metric);
}
