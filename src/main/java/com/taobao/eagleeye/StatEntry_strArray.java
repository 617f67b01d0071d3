/*
 * Holds the latest array of strings set for an entry; each strArray call replaces the array whole
 * rather than adding to it. The volatile field is only swapped for another array, never written
 * into, so a reader takes one reference and sees a consistent set without a lock. appendTo joins
 * the strings with the delimiter, and getValues returns a copy. merge and copy take the other
 * array by reference. Other update kinds throw IllegalStateException.
 */
package com.taobao.eagleeye;

class StatEntry_strArray implements StatEntryFunc {
    private static final String[] EMPTY_VALUES = new String[0];
    private volatile String[] values = EMPTY_VALUES;

    @Override
    public void appendTo(StringBuilder appender, char delimiter) {
        // The field is read once, so a concurrent strArray cannot swap the array in the middle of
        // the loop.
        String[] values = this.values;
        int len = values.length;
        // An empty array appends nothing, and {"a","b","c"} with '|' appends "a|b|c"; a null
        // element appends "null", as StringBuilder does.
        if (len > 0) {
            appender.append(values[0]);
            for (int i = 1; i < len; ++i) {
                appender.append(delimiter).append(values[i]);
            }
        }
    }

    @Override
    public Object[] getValues() {
        return this.values.clone();
    }

    @Override
    public void merge(StatEntryFunc other) {
        if (other instanceof StatEntry_strArray) {
            // Merging replaces rather than combines: the result is the other entry's latest
            // strings. Sharing the array is sound here because arrays stored in this class are
            // never modified.
            this.values = ((StatEntry_strArray) other).values;
        }
    }

    @Override
    public StatEntryFunc copy() {
        StatEntry_strArray clone = new StatEntry_strArray();
        clone.values = this.values;
        return clone;
    }

    @Override
    public int getStatType() {
        return 6;
    }

    @Override
    public void count(long count) {
        // The message says an entry that already used strArray() cannot then use count(); each of
        // the other non-strArray update kinds below throws the same way.
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 count()");
    }

    @Override
    public void countAndSum(long count, long value) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 countAndSum()");
    }

    @Override
    public void arrayAdd(long... values) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 arrayAdd()");
    }

    @Override
    public void arraySet(long... values) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 arraySet()");
    }

    @Override
    public void minMax(long candidate, String annotation) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 minMax()");
    }

    @Override
    public void batchAdd(long... values) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 batchAdd()");
    }

    @Override
    public void indexAdd(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 indexAdd()");
    }

    @Override
    public void strArray(String... values) {
        // The array is cloned so that later changes to the caller's array do not reach the stored
        // values; a null array throws NullPointerException here.
        this.values = values.clone();
    }

    @Override
    public void countAndSumWithDetail(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 countAndSumWithDetail()");
    }

    @Override
    public void countAndMultiSum(long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 countAndMultiSum()");
    }

    @Override
    public void countAndMultiSumWithDetail(int index, int expectedLength, long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 strArray() 的统计项不能再调用 countAndMulitSumWithDetail()");
    }
}
