/*
 * Counts events and sums a value for one stat entry, keeping both totals in LongAdders so
 * concurrent updates add without a lock. count and countAndSum add to the adders. appendTo writes
 * "count<delimiter>sum", and getValues returns the same two totals. merge adds another instance's
 * totals into this one, and copy snapshots them into a new instance. Every other update kind
 * throws IllegalStateException, because the entry's first update already fixed its function as
 * count-and-sum.
 */
package com.taobao.eagleeye;

class StatEntry_countAndSum implements StatEntryFunc {
    private LongAdder count = new LongAdder();
    private LongAdder value = new LongAdder();

    @Override
    public void appendTo(StringBuilder appender, char delimiter) {
        // Each total is read separately without a lock, so under concurrent updates the count and
        // the sum can reflect slightly different moments.
        appender.append(this.count.sum())
                .append(delimiter)
                .append(this.value.sum());
    }

    @Override
    public Object[] getValues() {
        return new Object[]{this.count.sum(), this.value.sum()};
    }

    @Override
    public void merge(StatEntryFunc other) {
        // If the other function is of a different kind, nothing is merged and no error is raised.
        if (other instanceof StatEntry_countAndSum) {
            StatEntry_countAndSum canMerge = (StatEntry_countAndSum) other;
            this.count.add(canMerge.count.sum());
            this.value.add(canMerge.value.sum());
        }
    }

    @Override
    public StatEntryFunc copy() {
        StatEntry_countAndSum clone = new StatEntry_countAndSum();
        // The copy holds the totals as they were at the call, in new adders, so later updates to
        // this instance do not reach it.
        clone.count.add(this.count.sum());
        clone.value.add(this.value.sum());
        return clone;
    }

    @Override
    public int getStatType() {
        return 1;
    }

    @Override
    public void count(long count) {
        // count leaves the value total untouched, so an entry fed only by count() appends
        // "n<delimiter>0".
        this.count.add(count);
    }

    @Override
    public void countAndSum(long count, long value) {
        this.count.add(count);
        this.value.add(value);
    }

    /**
     * The message says an entry that already used countAndSum() cannot then use arrayAdd(); each
     * of the other foreign update kinds below throws the same way.
     */
    @Override
    public void arrayAdd(long... values) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 arrayAdd()");
    }

    @Override
    public void arraySet(long... values) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 arraySet()");
    }

    @Override
    public void minMax(long candidate, String annotation) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 minMax()");
    }

    @Override
    public void batchAdd(long... values) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 batchAdd()");
    }

    @Override
    public void indexAdd(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 indexAdd()");
    }

    @Override
    public void strArray(String... values) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 strArray()");
    }

    @Override
    public void countAndSumWithDetail(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 countAndSumWithDetail()");
    }

    @Override
    public void countAndMultiSum(long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 countAndMultiSum()");
    }

    @Override
    public void countAndMultiSumWithDetail(int index, int expectedLength, long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 countAndSum() 的统计项不能再调用 countAndMulitSumWithDetail()");
    }
}
