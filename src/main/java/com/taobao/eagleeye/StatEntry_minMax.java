/*
 * Tracks the smallest and largest value seen for an entry, each with the annotation string that
 * came with it. An extreme counts as set once its annotation is non-null; until then it holds the
 * sentinel Long.MAX_VALUE or Long.MIN_VALUE. The first minMax call therefore takes the candidate
 * for both extremes. Reads, copies and updates synchronize on the instance, and merge feeds the
 * other instance's set extremes through minMax. Other update kinds throw IllegalStateException.
 */
package com.taobao.eagleeye;

class StatEntry_minMax implements StatEntryFunc {
    private long min = Long.MAX_VALUE;
    private String minRef = null;
    private long max = Long.MIN_VALUE;
    private String maxRef = null;

    @Override
    public synchronized void appendTo(StringBuilder appender, char delimiter) {
        // Before any minMax call this writes the sentinels with empty annotations; with ',' as the
        // delimiter that is "9223372036854775807,,-9223372036854775808,".
        appender.append(this.min)
                .append(delimiter)
                .append(EagleEyeCoreUtils.defaultIfNull(this.minRef, ""))
                .append(delimiter)
                .append(this.max)
                .append(delimiter)
                .append(EagleEyeCoreUtils.defaultIfNull(this.maxRef, ""));
    }

    @Override
    public synchronized Object[] getValues() {
        return new Object[]{this.min, this.minRef, this.max, this.maxRef};
    }

    @Override
    public void merge(StatEntryFunc other) {
        if (other instanceof StatEntry_minMax) {
            StatEntry_minMax canMerge = (StatEntry_minMax) other;
            // The other instance's lock is held while its fields are read, so each value is read
            // together with its annotation; minMax then takes this instance's lock.
            synchronized (canMerge) {
                // Only extremes that are set are merged, so merging a fresh instance leaves this
                // one unchanged.
                if (canMerge.minRef != null) {
                    minMax(canMerge.min, canMerge.minRef);
                }
                if (canMerge.maxRef != null) {
                    minMax(canMerge.max, canMerge.maxRef);
                }
            }
        }
    }

    @Override
    public synchronized StatEntryFunc copy() {
        StatEntry_minMax clone = new StatEntry_minMax();
        clone.min = this.min;
        clone.minRef = this.minRef;
        clone.max = this.max;
        clone.maxRef = this.maxRef;
        return clone;
    }

    @Override
    public int getStatType() {
        return 4;
    }

    @Override
    public void count(long count) {
        // The message says an entry that already used minMax() cannot then use count(); every
        // other update kind except minMax throws the same way.
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 count()");
    }

    @Override
    public void countAndSum(long count, long value) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 countAndSum()");
    }

    @Override
    public void arrayAdd(long... values) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 arrayAdd()");
    }

    @Override
    public void arraySet(long... values) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 arraySet()");
    }

    @Override
    public void minMax(long candidate, String annotation) {
        synchronized (this) {
            // A null annotation marks the extreme as unset, so the candidate replaces it
            // regardless of value. If the candidate's annotation is itself null, the extreme stays
            // unset, and the next candidate replaces it again. Example: (5,"a"), (3,"b"), (8,"c")
            // ends with min 3/"b" and max 8/"c". The comparisons are strict, so a tie keeps the
            // earlier annotation.
            if (candidate < this.min || this.minRef == null) {
                this.min = candidate;
                this.minRef = annotation;
            }
            if (candidate > this.max || this.maxRef == null) {
                this.max = candidate;
                this.maxRef = annotation;
            }
        }
    }

    @Override
    public void batchAdd(long... values) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 batchAdd()");
    }

    @Override
    public void indexAdd(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 indexAdd()");
    }

    @Override
    public void strArray(String... values) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 strArray()");
    }

    @Override
    public void countAndSumWithDetail(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 countAndSumWithDetail()");
    }

    @Override
    public void countAndMultiSum(long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 countAndMultiSum()");
    }

    @Override
    public void countAndMultiSumWithDetail(int index, int expectedLength, long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 minMax() 的统计项不能再调用 countAndMulitSumWithDetail()");
    }
}
