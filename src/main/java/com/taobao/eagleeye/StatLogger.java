package com.taobao.eagleeye;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stat log: entries by key set, summed over an interval and then written one line each to the logger's file as
 * time|key1,key2,...|value1,value2,...
 */
public final class StatLogger {
    private final String loggerName;
    private final EagleEyeAppender appender;
    private final long intervalMillis;
    private final int maxEntryCount;
    private final boolean skipWhenFull;
    private final char keyDelimiter;
    private final char entryDelimiter = '|';
    private final char valueDelimiter = ',';
    private final FastDateFormat fmt = new FastDateFormat();

    private volatile Interval current;

    /**
     * the entries of one interval, which starts at a multiple of the interval length; once closed, its entries pass
     * their updates on to the current interval, and it is written out when the updates in flight are done
     */
    static final class Interval {
        final long startTime;
        final long endTime;
        final Map<List<String>, StatEntry> entries = new ConcurrentHashMap<List<String>, StatEntry>();
        final AtomicInteger updatesInFlight = new AtomicInteger();
        volatile boolean closed;

        Interval(long startTime, long intervalMillis) {
            this.startTime = startTime;
            this.endTime = startTime + intervalMillis;
        }
    }

    StatLogger(String loggerName, EagleEyeAppender appender, long intervalMillis, int maxEntryCount,
               boolean skipWhenFull, char keyDelimiter) {
        this.loggerName = loggerName;
        this.appender = appender;
        this.intervalMillis = intervalMillis;
        this.maxEntryCount = maxEntryCount;
        this.skipWhenFull = skipWhenFull;
        this.keyDelimiter = keyDelimiter;
        long now = System.currentTimeMillis();
        this.current = new Interval(now - now % intervalMillis, intervalMillis);
    }

    /**
     * @return the entry of the keys in the current interval
     */
    public StatEntry stat(String... keys) {
        Interval interval = current;
        List<String> key = Arrays.asList(keys);
        StatEntry entry = interval.entries.get(key);
        if (entry == null) {
            if (interval.entries.size() >= maxEntryCount) {
                if (skipWhenFull) {
                    return new StatEntry(this, null, keys);
                }
                rollIfDue(Long.MAX_VALUE);
                interval = current;
            }
            StatEntry created = new StatEntry(this, interval, keys);
            entry = interval.entries.putIfAbsent(key, created);
            if (entry == null) {
                entry = created;
            }
        }
        return entry;
    }

    /**
     * when the current interval is over by the given time, starts the next one and writes out the finished one
     */
    void rollIfDue(long now) {
        Interval old;
        synchronized (this) {
            old = current;
            if (now < old.endTime) {
                return;
            }
            long time = Math.min(now, System.currentTimeMillis());
            current = new Interval(time - time % intervalMillis, intervalMillis);
        }
        old.closed = true;
        while (old.updatesInFlight.get() > 0) {
            Thread.yield();
        }
        write(old);
    }

    private void write(Interval interval) {
        StringBuilder sb = new StringBuilder(256);
        for (StatEntry entry : interval.entries.values()) {
            StatEntryFunc func = entry.getFunc();
            if (func == null) {
                continue;
            }
            sb.setLength(0);
            fmt.formatAndAppendTo(interval.startTime, sb);
            sb.append(entryDelimiter);
            String[] keys = entry.getKeys();
            for (int i = 0; i < keys.length; i++) {
                if (i > 0) {
                    sb.append(keyDelimiter);
                }
                sb.append(keys[i]);
            }
            sb.append(entryDelimiter);
            func.appendTo(sb, valueDelimiter);
            sb.append("\r\n");
            appender.append(sb.toString());
        }
    }

    public String getLoggerName() {
        return loggerName;
    }

    public EagleEyeAppender getAppender() {
        return appender;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public char getKeyDelimiter() {
        return keyDelimiter;
    }

    public char getEntryDelimiter() {
        return entryDelimiter;
    }

    public char getValueDelimiter() {
        return valueDelimiter;
    }
}
