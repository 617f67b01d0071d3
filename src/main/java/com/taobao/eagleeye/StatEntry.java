package com.taobao.eagleeye;

/**
 * The statistics of one key set in one interval of a {@link StatLogger}. Its first use chooses its function;
 * using it later as another kind fails as the function says.
 */
public final class StatEntry {
    private final StatLogger statLogger;
    private final String[] keys;
    private volatile StatEntryFunc func;

    StatEntry(StatLogger statLogger, String[] keys) {
        this.statLogger = statLogger;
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

    private static int bucketIndex(long value) {
        int[] thresholds = EagleEyeCoreUtils.bucketThresholds;
        int i = 0;
        while (i < thresholds.length && value > thresholds[i]) {
            i++;
        }
        return i;
    }

    public void count() {
        getFunc(StatEntryFuncFactory.COUNT_SUM).count(1);
    }

    public void countAndSum(long value) {
        getFunc(StatEntryFuncFactory.COUNT_SUM).countAndSum(1, value);
    }

    public void countAndSum(long count, long value) {
        getFunc(StatEntryFuncFactory.COUNT_SUM).countAndSum(count, value);
    }

    /**
     * counts the value and also the bucket of EagleEyeCoreUtils.bucketThresholds it falls in
     */
    public void countAndSumWithDetail(long value) {
        getFunc(StatEntryFuncFactory.COUNT_SUM_WITH_DETAIL).countAndSumWithDetail(bucketIndex(value),
                EagleEyeCoreUtils.bucketThresholds.length + 1, value);
    }

    public void countAndMultiSum(long value0, long value1, long value2) {
        getFunc(StatEntryFuncFactory.COUNT_MULTI_SUM).countAndMultiSum(1, value0, value1, value2);
    }

    public void countAndMultiSumWithDetail(long value0, long value1, long value2) {
        getFunc(StatEntryFuncFactory.COUNT_MULTI_SUM_WITH_DETAIL).countAndMultiSumWithDetail(bucketIndex(value0),
                EagleEyeCoreUtils.bucketThresholds.length + 1, 1, value0, value1, value2);
    }

    /**
     * counts one in the slot of the current second of the interval
     */
    public void perSecondCount() {
        int seconds = (int) (statLogger.getIntervalMillis() / 1000);
        int index = (int) ((System.currentTimeMillis() / 1000) % seconds);
        getFunc(StatEntryFuncFactory.BATCH_ADD).indexAdd(index, seconds, 1);
    }

    public void arrayAdd(long... values) {
        getFunc(StatEntryFuncFactory.ARRAY).arrayAdd(values);
    }

    public void arraySet(long... values) {
        getFunc(StatEntryFuncFactory.ARRAY).arraySet(values);
    }
}
