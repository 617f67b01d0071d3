/*
 * Stat entry holding a growable array of longs that callers either add to element by element or
 * overwrite, and that prints as delimiter-joined numbers. A ReentrantLock guards each read and
 * write of the array here, so appendTo, getValues and copy see a consistent snapshot. Once an
 * entry is of this kind, every other stat operation throws IllegalStateException.
 */
package com.taobao.eagleeye;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

class StatEntry_array implements StatEntryFunc {
    /**
     * Shared zero-length start, so an untouched entry prints nothing and returns no values.
     */
    private static final long[] EMPTY_VALUES = new long[0];
    private ReentrantLock lock = new ReentrantLock();
    private long[] values = EMPTY_VALUES;

    @Override
    public void appendTo(StringBuilder appender, char delimiter) {
        lock.lock();
        try {
            // An empty array appends nothing; otherwise, e.g. [3,5,7] with ',' gives 3,5,7.
            int len = values.length;
            if (len > 0) {
                appender.append(values[0]);
                for (int i = 1; i < len; ++i) {
                    appender.append(delimiter).append(values[i]);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Object[] getValues() {
        lock.lock();
        try {
            // Each long is boxed into a fresh result array that the caller may keep.
            Object[] vals = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                vals[i] = values[i];
            }
            return vals;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void merge(StatEntryFunc other) {
        if (other instanceof StatEntry_array) {
            StatEntry_array canMerge = (StatEntry_array) other;
            // Merging adds the other entry's values element by element; an entry of another type
            // is ignored.
            this.arrayAdd(canMerge.values);
        }
    }

    @Override
    public StatEntryFunc copy() {
        StatEntry_array clone = new StatEntry_array();
        lock.lock();
        try {
            // The clone gets its own array, so later updates to either entry leave the other
            // untouched.
            clone.values = Arrays.copyOf(values, values.length);
        } finally {
            lock.unlock();
        }
        return clone;
    }

    @Override
    public int getStatType() {
        return 3;
    }

    @Override
    public void count(long count) {
        // Every non-array operation throws, so mixing kinds of update on one stat key fails at
        // once.
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 count()");
    }

    @Override
    public void countAndSum(long count, long value) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用  countAndSum()");
    }

    @Override
    public void arrayAdd(long... valuesToAdd) {
        lock.lock();
        try {
            long[] values = this.values;
            int len = valuesToAdd.length;
            // Grows only when the input is longer, keeping earlier sums: [1,2] plus (1,1,1) gives
            // [2,3,1], while a shorter input updates just its prefix.
            if (values.length < len) {
                if (values.length == 0) {
                    values = new long[len];
                    this.values = values;
                } else {
                    values = Arrays.copyOf(values, len);
                    this.values = values;
                }
            }
            for (int i = 0; i < len; ++i) {
                values[i] += valuesToAdd[i];
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void arraySet(long... valuesToSet) {
        lock.lock();
        try {
            long[] values = this.values;
            int len = valuesToSet.length;
            // Only a longer input replaces the array, with a zeroed one; a shorter input
            // overwrites the prefix and leaves the tail, so [1,2,3] set to (7,8) becomes [7,8,3].
            if (values.length < len) {
                values = new long[len];
                this.values = values;
            }
            for (int i = 0; i < len; ++i) {
                values[i] = valuesToSet[i];
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void minMax(long candidate, String ref) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 minMax()");
    }

    @Override
    public void batchAdd(long... values) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 batchAdd()");
    }

    @Override
    public void indexAdd(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 indexAdd()");
    }

    @Override
    public void strArray(String... values) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 strArray()");
    }

    @Override
    public void countAndSumWithDetail(int index, int expectedLength,long valueToAdd) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 countAndSumWithDetail()");
    }

    @Override
    public void countAndMultiSum(long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 countAndMultiSum()");
    }

    @Override
    public void countAndMultiSumWithDetail(int index, int expectedLength, long valueToAdd, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 countAndMulitSumWithDetail()");
    }
}
