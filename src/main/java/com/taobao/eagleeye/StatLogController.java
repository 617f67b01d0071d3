/*
 * Keeps one StatLogger per logger name in a static map shared by all callers, creating it on first
 * request under a class lock. run(), scheduled every 1000 ms, rolls each logger whose interval has
 * ended, while flushAll forces every open interval out.
 */
package com.taobao.eagleeye;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the stat loggers by name and, as a scheduled task, writes out each interval that is over
 */
class StatLogController implements ScheduleTask {

    private static final Map<String, StatLogger> statLoggers = new ConcurrentHashMap<String, StatLogger>();

    static StatLogger createLoggerIfNotExists(StatLoggerBuilder builder) {
        String loggerName = builder.getLoggerName();
        StatLogger statLogger = statLoggers.get(loggerName);
        if (statLogger == null) {
            synchronized (StatLogController.class) {
                // Re-reading under the lock stops two threads that both missed the first get from
                // each building a logger and appender for one name; the first builder's settings
                // win and later builders get that same logger.
                if ((statLogger = statLoggers.get(loggerName)) == null) {
                    statLogger = builder.create();
                    statLoggers.put(loggerName, statLogger);
                    EagleEye.selfLog("[INFO] created statLogger[" + loggerName + "]: " + statLogger.getAppender());
                }
            }
        }
        return statLogger;
    }

    static Map<String, StatLogger> getAllStatLoggers() {
        return Collections.unmodifiableMap(statLoggers);
    }

    /**
     * writes out the open interval of every logger
     */
    static void flushAll() {
        for (StatLogger statLogger : statLoggers.values()) {
            // Long.MAX_VALUE is past any endTime, so each logger closes its current interval
            // whatever the time; rollIfDue still caps the new interval's start at the real clock.
            statLogger.rollIfDue(Long.MAX_VALUE);
        }
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        for (StatLogger statLogger : statLoggers.values()) {
            statLogger.rollIfDue(now);
        }
    }

    @Override
    public long getIntervalMillis() {
        return 1000;
    }
}
