/*
 * Replacement for the metrics library's reporters: on its schedule, appends a line for every registered metric it
 * takes (time|group|name|value) to its file.
 */
package com.alibaba.metrics.reporter;

import com.alibaba.metrics.Gauge;
import com.alibaba.metrics.Metric;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Calls report at a fixed rate on one daemon thread; report writes each accepted gauge's current
 * value, or any other metric's toString, and appends the lines in UTF-8, skipping the file when
 * nothing was accepted.
 */
public abstract class MetricManagerReporter {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "metrics-reporter");
            t.setDaemon(true);
            return t;
        }
    });
    private final String filePath;
    private ScheduledFuture<?> future;

    protected MetricManagerReporter(String filePath, long period, TimeUnit unit) {
        this.filePath = filePath;
        reschedule(period, unit);
    }

    public synchronized void reschedule(long period, TimeUnit unit) {
        if (period <= 0) {
            throw new IllegalArgumentException("period must be positive: " + period);
        }
        // Cancelling the old task makes a new rate replace the old one rather than run beside it.
        if (future != null) {
            future.cancel(false);
        }
        future = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                report();
            }
        }, period, period, unit);
    }

    /**
     * @return whether this reporter writes the metric now
     */
    protected abstract boolean takes(MetricName name, Metric metric);

    public void report() {
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ? extends Map<MetricName, Metric>> group : MetricManager.getAllMetrics().entrySet()) {
            for (Map.Entry<MetricName, Metric> entry : group.getValue().entrySet()) {
                Metric metric = entry.getValue();
                if (takes(entry.getKey(), metric)) {
                    Object value = metric instanceof Gauge ? ((Gauge<?>) metric).getValue() : metric;
                    sb.append(now).append('|').append(group.getKey()).append('|').append(entry.getKey())
                            .append('|').append(value).append('\n');
                }
            }
        }
        if (sb.length() == 0) {
            return;
        }
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(sb.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // the next report tries again
        }
    }
}
