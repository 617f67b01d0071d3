/*
 * Accumulates a count plus three running sums in four adders, fed only by countAndMultiSum() and
 * count(); every other recording method throws IllegalStateException, so an entry of this kind
 * accepts no other update style. appendTo() and getValues() read the totals in one order (count,
 * value0, value1, value2), while merge() and copy() move totals between instances by adding one
 * side's sums into the other's adders.
 */
package com.taobao.eagleeye;

class StatEntry_countAndMultiSum implements StatEntryFunc {
    private LongAdder count = new LongAdder();

    private LongAdder value0 = new LongAdder();

    private LongAdder value1 = new LongAdder();

    private LongAdder value2 = new LongAdder();


    /**
     * Writes the four totals joined by delimiter, with no leading or trailing delimiter; after
     * countAndMultiSum(1, 10, 20, 30) twice and delimiter ',' the text is "2,20,40,60".
     */
    @Override
    public void appendTo(StringBuilder appender, char delimiter) {
        appender.append(this.count.sum())
                .append(delimiter)
                .append(this.value0.sum())
                .append(delimiter)
                .append(this.value1.sum())
                .append(delimiter)
                .append(this.value2.sum());
    }

    /**
     * Returns the totals as boxed longs in a fresh four-element array, in the same order
     * appendTo() writes them.
     */
    @Override
    public Object[] getValues() {
        return new Object[]{this.count.sum(), this.value0.sum(),
                this.value1.sum(), this.value2.sum()};
    }

    /**
     * Only another instance of this class is folded in; any other StatEntryFunc, and null, fails
     * the instanceof test and is ignored without error.
     */
    @Override
    public void merge(StatEntryFunc other) {
        if (other instanceof StatEntry_countAndMultiSum) {
            this.count.add(((StatEntry_countAndMultiSum) other).count.sum());
            this.value0.add(((StatEntry_countAndMultiSum) other).value0.sum());
            this.value1.add(((StatEntry_countAndMultiSum) other).value1.sum());
            this.value2.add(((StatEntry_countAndMultiSum) other).value2.sum());
        }
    }

    /**
     * Seeds a new entry with this entry's current sums, so later updates to either one leave the
     * other unchanged.
     */
    @Override
    public StatEntryFunc copy() {
        StatEntry_countAndMultiSum clone = new StatEntry_countAndMultiSum();
        clone.count.add(this.count.sum());
        clone.value0.add(this.value0.sum());
        clone.value1.add(this.value1.sum());
        clone.value2.add(this.value2.sum());
        return clone;
    }

    @Override
    public int getStatType() {
        return 8;
    }

    /**
     * Adds to the count alone, leaving the three sums as they are.
     */
    @Override
    public void count(long count) {
        this.count.add(count);
    }

    @Override
    public void countAndSum(long count, long value) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 arrayAdd()");
    }

    @Override
    public void arrayAdd(long... values) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 arrayAdd()");
    }

    @Override
    public void arraySet(long... values) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 arraySet()");
    }

    @Override
    public void minMax(long candidate, String annotation) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 minMax()");
    }

    @Override
    public void batchAdd(long... values) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 batchAdd()");
    }

    @Override
    public void indexAdd(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 indexAdd()");
    }

    @Override
    public void strArray(String... values) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 strArray()");
    }

    @Override
    public void countAndSumWithDetail(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 countAndSumWithDetail()");
    }

    /**
     * Each argument goes into its own total; negative values lower that total.
     */
    @Override
    public void countAndMultiSum(long count,
                                 long value0, long value1, long value2) {
        this.count.add(count);
        this.value0.add(value0);
        this.value1.add(value1);
        this.value2.add(value2);
    }

    @Override
    public void countAndMultiSumWithDetail(int index, int expectedLength, long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 countAndMultiSum() 的统计项不能再调用 countAndMulitSumWithDetail()");
    }
}
