/*
 * Replacement for the metrics library's file reporter: writes the metrics of its collect level
 * (COMPACT: the MAJOR ones only; NORMAL: all).
 */
package com.alibaba.metrics.reporter.file;

import com.alibaba.metrics.Metric;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.common.CollectLevel;
import com.alibaba.metrics.reporter.MetricManagerReporter;

import java.util.concurrent.TimeUnit;

public class FileMetricManagerReporter extends MetricManagerReporter {
    private volatile CollectLevel collectLevel = CollectLevel.NORMAL;

    public FileMetricManagerReporter(String filePath, long period, TimeUnit unit) {
        super(filePath, period, unit);
    }

    public void setCollectLevel(CollectLevel collectLevel) {
        this.collectLevel = collectLevel;
    }

    @Override
    protected boolean takes(MetricName name, Metric metric) {
        return collectLevel == CollectLevel.NORMAL || name.getMetricLevel() == MetricLevel.MAJOR;
    }
}
