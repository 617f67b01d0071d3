/*
 * Replacement for the metrics library's integration helper: reads its config file and registers the system and
 * jvm gauges, read from the JDK's management beans. A gauge group is left out when "<group>.enable" is false.
 */
package com.alibaba.metrics.integrate;

import com.alibaba.metrics.Gauge;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Properties;

/**
 * Loads a properties file, where a null path or a file that cannot be opened gives empty
 * properties, and registers MAJOR-level gauges under the groups "system" and "jvm" that query the
 * JDK management beans each time they are read.
 */
public class MetricsIntegrateUtils {

    public static Properties parsePropertiesFromFile(String path) {
        Properties properties = new Properties();
        if (path == null) {
            return properties;
        }
        try {
            InputStream in = new FileInputStream(path);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // an unreadable file configures nothing
        }
        return properties;
    }

    public static void registerAllMetrics(Properties config) {
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Any value but the exact text "false", a missing key included, keeps the group.
        if (!"false".equals(config.getProperty("system.enable"))) {
            register("system", "system.load.1min", new Gauge<Double>() {
                public Double getValue() {
                    return os.getSystemLoadAverage();
                }
            });
            register("system", "system.cpu.count", new Gauge<Integer>() {
                public Integer getValue() {
                    return os.getAvailableProcessors();
                }
            });
        }
        if (!"false".equals(config.getProperty("jvm.enable"))) {
            register("jvm", "jvm.mem.heap.used", new Gauge<Long>() {
                public Long getValue() {
                    return memory.getHeapMemoryUsage().getUsed();
                }
            });
            register("jvm", "jvm.mem.heap.max", new Gauge<Long>() {
                public Long getValue() {
                    return memory.getHeapMemoryUsage().getMax();
                }
            });
            register("jvm", "jvm.thread.count", new Gauge<Integer>() {
                public Integer getValue() {
                    return threads.getThreadCount();
                }
            });
        }
    }

    private static void register(String group, String key, Gauge<?> gauge) {
        MetricManager.register(group, new MetricName(key, MetricLevel.MAJOR), gauge);
    }
}
