/*
 * Replacement for the metrics library's structured reporter: writes the gauges, and every other metric too while
 * advanced reporting is on; writes nothing while suspended or while writing to file is off.
 */
package com.alibaba.metrics.reporter.bin;

import com.alibaba.metrics.Gauge;
import com.alibaba.metrics.Metric;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.reporter.MetricManagerReporter;

import java.util.concurrent.TimeUnit;

public class StructMetricManagerReporter extends MetricManagerReporter {
    private volatile boolean writeMetricToFile = true;
    private volatile boolean suspended = false;
    private volatile boolean advancedMetricsReport = false;

    public StructMetricManagerReporter(String filePath, long period, TimeUnit unit) {
        super(filePath, period, unit);
    }

    public void setWriteMetricToFile(boolean writeMetricToFile) {
        this.writeMetricToFile = writeMetricToFile;
    }

    public void suspension() {
        suspended = true;
    }

    public void resumption() {
        suspended = false;
    }

    public void setAdvancedMetricsReport(boolean advancedMetricsReport) {
        this.advancedMetricsReport = advancedMetricsReport;
    }

    @Override
    protected boolean takes(MetricName name, Metric metric) {
        return writeMetricToFile && !suspended && (advancedMetricsReport || metric instanceof Gauge);
    }
}
