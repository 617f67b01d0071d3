/*
 * Keeps a call count, three running sums and an optional row of per-index counters, and renders
 * them as one delimited row or an Object array. countAndMultiSumWithDetail is the only recording
 * method accepted; every other one throws IllegalStateException. The counter row starts as the
 * shared empty DEFAULT_VALUE array and is installed once, by compare-and-set in getValues(int), at
 * the first positive requested length, which then stays fixed. merge and copy move totals by
 * adding another entry's sums into existing or fresh adders.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicReference;

class StatEntry_countAndMultiSumWithDetail implements StatEntryFunc {
    private LongAdder count = new LongAdder();

    private LongAdder value0 = new LongAdder();

    private LongAdder value1 = new LongAdder();

    private LongAdder value2 = new LongAdder();
    /**
     * Shared empty sentinel; getValues(int) tests for it by identity, so an entry still holding it
     * has not yet sized its counter row.
     */
    private static final LongAdder[] DEFAULT_VALUE = new LongAdder[0];
    private AtomicReference<LongAdder[]> valuesRef = new AtomicReference<LongAdder[]>(DEFAULT_VALUE);

    @Override
    public void appendTo(StringBuilder appender, char delimiter) {
        // Fixed columns come first (count, value0, value1, value2), then one column per counter
        // slot once the row exists, e.g. 5,10,20,30,1,0,4 for a three-slot row.
        appender.append(this.count.sum())
                .append(delimiter)
                .append(this.value0.sum())
                .append(delimiter)
                .append(this.value1.sum())
                .append(delimiter)
                .append(this.value2.sum());

        LongAdder[] adders = valuesRef.get();
        int len = adders.length;
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                appender.append(delimiter).append(adders[i].sum());
            }
        }
    }

    @Override
    public Object[] getValues() {
        LongAdder[] adders = valuesRef.get();
        Object[] vals = new Object[4 + adders.length];
        vals[0] = this.count.sum();
        vals[1] = this.value0.sum();
        vals[2] = this.value1.sum();
        vals[3] = this.value2.sum();
        for (int i = 0; i < adders.length; i++) {
            vals[i + 4] = adders[i].sum();
        }
        return vals;
    }

    @Override
    public void merge(StatEntryFunc other) {
        if (other instanceof StatEntry_countAndMultiSumWithDetail) {
            StatEntry_countAndMultiSumWithDetail canMerge = (StatEntry_countAndMultiSumWithDetail) other;
            this.count.add(canMerge.count.sum());
            this.value0.add(canMerge.value0.sum());
            this.value1.add(canMerge.value1.sum());
            this.value2.add(canMerge.value2.sum());
            LongAdder[] longAdders = canMerge.valuesRef.get();
            // The other entry's length sizes this row only while it is still empty; an existing
            // row keeps its size and only the shared prefix is merged, e.g. this 4 slots and other
            // 3 adds into slots 0 to 2 and leaves slot 3 as is.
            LongAdder[] values = getValues(longAdders.length);
            int len = Math.min(values.length, longAdders.length);
            for (int i = 0; i < len; i++) {
                values[i].add(longAdders[i].sum());
            }
        }
    }

    @Override
    public StatEntryFunc copy() {
        StatEntry_countAndMultiSumWithDetail clone = new StatEntry_countAndMultiSumWithDetail();
        clone.count.add(this.count.sum());
        clone.value0.add(this.value0.sum());
        clone.value1.add(this.value1.sum());
        clone.value2.add(this.value2.sum());
        LongAdder[] longAdders = valuesRef.get();
        // An empty source keeps the shared sentinel rather than a new empty array, so the clone's
        // getValues(int) still recognises it by identity and can size the row later.
        LongAdder[] cloneLongAdders = longAdders.length == 0 ? DEFAULT_VALUE : new LongAdder[longAdders.length];
        for (int i = 0; i < longAdders.length; i++) {
            LongAdder cloneLongAdder = new LongAdder();
            cloneLongAdder.add(longAdders[i].sum());
            cloneLongAdders[i] = cloneLongAdder;
        }
        clone.valuesRef.set(cloneLongAdders);
        return clone;
    }

    @Override
    public int getStatType() {
        // Fixed code that differs among the three shown entry kinds.
        return 9;
    }

    @Override
    public void count(long count) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 count()");
    }

    @Override
    public void countAndSum(long count, long value) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 countAndSum()");
    }

    @Override
    public void arrayAdd(long... values) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 arrayAdd()");
    }

    @Override
    public void arraySet(long... values) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 arraySet()");
    }

    @Override
    public void minMax(long candidate, String annotation) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 minMax()");
    }

    @Override
    public void batchAdd(long... valuesToAdd) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 batchAdd()");
    }

    @Override
    public void indexAdd(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 indexAdd()");
    }

    @Override
    public void strArray(String... values) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 strArray()");
    }

    @Override
    public void countAndSumWithDetail(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 countAndSumWithDetail()");
    }

    @Override
    public void countAndMultiSum(long count,
                                 long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 countAndSumWithDetail() 的统计项不能再调用 countAndMultiSum()");
    }

    /**
     * Returns the current row, first creating expectedLength fresh adders when the row is still
     * the sentinel; with expectedLength of zero or less the sentinel comes back unchanged. If
     * another thread installs a row first, the compare-and-set fails and that row is used,
     * whatever its length.
     */
    private LongAdder[] getValues(int expectedLength) {
        LongAdder[] values = valuesRef.get();
        if (values == DEFAULT_VALUE && expectedLength > 0) {
            values = new LongAdder[expectedLength];
            for (int i = 0; i < values.length; i++) {
                values[i] = new LongAdder();
            }
            if (!valuesRef.compareAndSet(DEFAULT_VALUE, values)) {
                values = valuesRef.get();
            }
        }
        return values;
    }

    @Override
    public void countAndMultiSumWithDetail(int index, int expectedLength, long count, long value0, long value1, long value2) {
        // The count and the three sums are added on every call, even when the detail slot below is
        // skipped.
        this.count.add(count);
        this.value0.add(value0);
        this.value1.add(value1);
        this.value2.add(value2);
        LongAdder[] values = getValues(expectedLength);
        // A call whose expectedLength differs from the fixed row length, or whose index is past
        // its end, records no detail; e.g. a row sized 4 by the first call, then expectedLength 5
        // with index 2, changes only the totals.
        if (values.length != expectedLength || index >= values.length) {
            return;
        }
        // A slot counts occurrences: it grows by one per call, not by count or any value.
        values[index].add(1);
    }


}
