/*
 * Drives log pushing from static state shared between a scan thread and a send pool. start
 * schedules a ScanFileDescription task every five seconds on a single thread. Configuration
 * arrives through updateLogPushSource, which swaps in a new UPDATE_CHECK map and raises
 * CONFIG_UPDATED for the scan side to notice; SOURCE_MESSAGES is the map passed on to sending
 * threads. stop shuts down both pools.
 */
package com.taobao.eagleeye.push;

import com.alibaba.metrics.StringUtils;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.NamedThreadFactory;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class: LogPushController
 */
public class LogPushController {
    final static String MOMERY_METRICS = "Momery_metrics";
    static AtomicBoolean running = new AtomicBoolean(true);
    final static ScheduledThreadPoolExecutor SCAN_THREAD_POOL = new ScheduledThreadPoolExecutor(1,
            new NamedThreadFactory("EagleEye-LogPushController-scan", true));
    /**
     * Core 2, max 4 threads, queue of 2; when all four threads are busy and the queue is full, the
     * oldest queued task is dropped to admit the new one.
     */
    final static ExecutorService SEND_THREAD_POOL = new ThreadPoolExecutor(2, 4,
            120L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2),
            new NamedThreadFactory("EagleEye-LogPushController-worker", true),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Period in seconds, paired with TimeUnit.SECONDS when scheduling.
     */
    final static int SCAN_PERIOD = 5;
    public static Map<String, MessageSource> SOURCE_MESSAGES = new ConcurrentHashMap<String, MessageSource>();//扫描更新提供给发送线程使用
    static Map<String, PushPathConfig> UPDATE_CHECK = new ConcurrentHashMap<String, PushPathConfig>();//管控更新提供给扫描线程使用
    final static AtomicBoolean CONFIG_UPDATED = new AtomicBoolean(false);//配置是否更新
    final static AtomicBoolean CONFIG_UPDATING = new AtomicBoolean(false);//配置是否正在更新

    public static void start() {
        EagleEye.selfLog("[INFO] start to init LogPushController");
        // Initial delay 0, so the first scan runs immediately.
        SCAN_THREAD_POOL.scheduleAtFixedRate(new ScanFileDescription(), 0, SCAN_PERIOD, TimeUnit.SECONDS);
    }

    /**
     * The map is replaced wholesale, not merged, and assigned before the flag is raised;
     * synchronized keeps concurrent callers from interleaving.
     */
    public static synchronized void updateLogPushSource(Map<String, PushPathConfig> newUpdateCheckMap) {
        UPDATE_CHECK = newUpdateCheckMap;
        CONFIG_UPDATED.set(true);
    }


    //检查老配置和新配置是否等价
    static boolean messageSourceEqualsCheck(PushPathConfig pushPathConfig, String filePath, String host, int port, String path) {
        // Equivalent only when file path, host, port and URL path all match; any single difference
        // counts as changed.
        return (StringUtils.equals(filePath, pushPathConfig.filePath) &&
                (StringUtils.equals(host, pushPathConfig.host)
                        && pushPathConfig.port == port
                        && StringUtils.equals(pushPathConfig.urlPath, path)));
    }

    /**
     * Raises the flag without swapping the map, so the scan re-checks against the current
     * configuration.
     */
    public static void setUpdated() {
        CONFIG_UPDATED.set(true);
    }

    public static void stop() {
        EagleEye.selfLog("[INFO] stop LogPushController...");
        // shutdown stops new submissions but lets already submitted tasks finish.
        SCAN_THREAD_POOL.shutdown();
        SEND_THREAD_POOL.shutdown();
    }

}
