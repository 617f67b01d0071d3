package com.taobao.eagleeye;

import java.util.function.Consumer;

/**
 * The statistics of one key set in one interval of a {@link StatLogger}. Its first use chooses its function;
 * using it later as another kind fails as the function says.
 */
public final class StatEntry {
    private final StatLogger statLogger;
    private final StatLogger.Interval interval; // null when the logger was full and skips: the updates are dropped
    private final String[] keys;
    private volatile StatEntryFunc func;

    StatEntry(StatLogger statLogger, StatLogger.Interval interval, String[] keys) {
        this.statLogger = statLogger;
        this.interval = interval;
        this.keys = keys;
    }

    String[] getKeys() {
        return keys;
    }

    StatEntryFunc getFunc() {
        return func;
    }

    private StatEntryFunc getFunc(StatEntryFuncFactory factory) {
        StatEntryFunc f = func;
        if (f == null) {
            synchronized (this) {
                if ((f = func) == null) {
                    func = f = factory.create();
                }
            }
        }
        return f;
    }

    /**
     * runs the update on the function of this entry while its interval is open, else on the entry of the same keys in
     * the current interval, so that no update lands in an interval that is already written out
     */
    private void update(StatEntryFuncFactory factory, Consumer<StatEntryFunc> op) {
        if (interval != null) {
            interval.updatesInFlight.incrementAndGet();
            if (interval.closed) {
                interval.updatesInFlight.decrementAndGet();
                statLogger.stat(keys).update(factory, op);
                return;
            }
        }
        try {
            op.accept(getFunc(factory));
        } finally {
            if (interval != null) {
                interval.updatesInFlight.decrementAndGet();
            }
        }
    }

    private static int bucketIndex(long value) {
        int[] thresholds = EagleEyeCoreUtils.bucketThresholds;
        int i = 0;
        while (i < thresholds.length && value > thresholds[i]) {
            i++;
        }
        return i;
    }

    public void count() {
        update(StatEntryFuncFactory.COUNT_SUM, f -> f.count(1));
    }

    public void countAndSum(long value) {
        update(StatEntryFuncFactory.COUNT_SUM, f -> f.countAndSum(1, value));
    }

    public void countAndSum(long count, long value) {
        update(StatEntryFuncFactory.COUNT_SUM, f -> f.countAndSum(count, value));
    }

    /**
     * counts the value and also the bucket of EagleEyeCoreUtils.bucketThresholds it falls in
     */
    public void countAndSumWithDetail(long value) {
        update(StatEntryFuncFactory.COUNT_SUM_WITH_DETAIL, f -> f.countAndSumWithDetail(bucketIndex(value),
                EagleEyeCoreUtils.bucketThresholds.length + 1, value));
    }

    public void countAndMultiSum(long value0, long value1, long value2) {
        update(StatEntryFuncFactory.COUNT_MULTI_SUM, f -> f.countAndMultiSum(1, value0, value1, value2));
    }

    public void countAndMultiSumWithDetail(long value0, long value1, long value2) {
        update(StatEntryFuncFactory.COUNT_MULTI_SUM_WITH_DETAIL, f -> f.countAndMultiSumWithDetail(bucketIndex(value0),
                EagleEyeCoreUtils.bucketThresholds.length + 1, 1, value0, value1, value2));
    }

    /**
     * counts one in the slot of the current second of the interval
     */
    public void perSecondCount() {
        int seconds = (int) (statLogger.getIntervalMillis() / 1000);
        int index = (int) ((System.currentTimeMillis() / 1000) % seconds);
        update(StatEntryFuncFactory.BATCH_ADD, f -> f.indexAdd(index, seconds, 1));
    }

    public void arrayAdd(long... values) {
        update(StatEntryFuncFactory.ARRAY, f -> f.arrayAdd(values));
    }

    public void arraySet(long... values) {
        update(StatEntryFuncFactory.ARRAY, f -> f.arraySet(values));
    }
}
