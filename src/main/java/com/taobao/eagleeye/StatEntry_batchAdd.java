/*
 * Keeps a fixed-length row of thread-safe long counters that callers add to, either all at once or
 * one slot at a time, and reports their sums as text or as values. The row starts as a shared
 * empty marker. The first non-empty add allocates the row and installs it with a compare-and-set,
 * so the first caller's length wins and later calls are trimmed or dropped to fit it. Merging and
 * copying work through sums, and every other stat operation is rejected.
 */
package com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicReference;

class StatEntry_batchAdd implements StatEntryFunc {
    /**
     * Shared marker meaning the row is not yet sized. It is compared by identity, so only this
     * exact instance counts as unsized, not any empty array.
     */
    private static final LongAdder[] DEFAULT_VALUE = new LongAdder[0];
    private AtomicReference<LongAdder[]> valuesRef = new AtomicReference<LongAdder[]>(DEFAULT_VALUE);

    @Override
    public void appendTo(StringBuilder appender, char delimiter) {
        LongAdder[] adders = valuesRef.get();
        int len = adders.length;
        if (len > 0) {
            // The first sum goes without a leading delimiter: sums 3, 0, 9 with ',' give "3,0,9".
            // An unsized row appends nothing.
            appender.append(adders[0].sum());
            for (int i = 1; i < len; ++i) {
                appender.append(delimiter).append(adders[i].sum());
            }
        }
    }

    @Override
    public Object[] getValues() {
        LongAdder[] adders = valuesRef.get();
        Object[] vals = new Object[adders.length];
        for (int i = 0; i < adders.length; i++) {
            vals[i] = adders[i].sum();
        }
        return vals;
    }

    @Override
    public void merge(StatEntryFunc other) {
        // Entries of any other kind are ignored. The other entry's sums go through batchAdd, which
        // also sizes this row from them if it is still unsized.
        if (other instanceof StatEntry_batchAdd) {
            StatEntry_batchAdd canMerge = (StatEntry_batchAdd) other;
            LongAdder[] longAdders = canMerge.valuesRef.get();
            int length = longAdders.length;
            long[] mergedArray = new long[length];
            for (int i = 0; i < length; i++) {
                mergedArray[i] = longAdders[i].sum();
            }
            this.batchAdd(mergedArray);
        }
    }

    @Override
    public StatEntryFunc copy() {
        StatEntry_batchAdd clone = new StatEntry_batchAdd();
        LongAdder[] longAdders = valuesRef.get();
        // An unsized source keeps the marker, so the clone still sizes itself on its first add.
        // Otherwise each slot gets a new adder seeded with the current sum, so the clone shares no
        // counters with this entry.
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
        return 5;
    }

    @Override
    public void count(long count) {
        // Once an entry is of this kind, this and the other non-add operations throw
        // IllegalStateException.
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 count()");
    }

    @Override
    public void countAndSum(long count, long value) {
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 countAndSum()");
    }

    @Override
    public void arrayAdd(long... values) {
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 arrayAdd()");
    }

    @Override
    public void arraySet(long... values) {
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 arraySet()");
    }

    @Override
    public void minMax(long candidate, String ref) {
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 minMax()");
    }

    @Override
    public void batchAdd(long... valuesToAdd) {
        LongAdder[] values = valuesRef.get();
        // An empty input leaves the row unsized. If another thread installs its row first, the
        // compare-and-set fails and this call uses that row instead of its own.
        if (values == DEFAULT_VALUE && valuesToAdd.length > 0) {
            values = new LongAdder[valuesToAdd.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = new LongAdder();
            }
            if (!valuesRef.compareAndSet(DEFAULT_VALUE, values)) {
                values = valuesRef.get();
            }
        }
        // Only the overlap is added. With a row of 3 and input {5,6,7,8}, the slots get 5, 6 and 7
        // and the 8 is dropped; a shorter input touches only the leading slots.
        int len = Math.min(values.length, valuesToAdd.length);
        // 长度不超过 8 时展开循环
        if (len <= 8) {
            // Cases fall through on purpose: len 3 enters at case 3 and adds slots 2, 1 and 0. A
            // len of 0 matches no case.
            switch (len) {
                case 8:
                    values[7].add(valuesToAdd[7]);
                case 7:
                    values[6].add(valuesToAdd[6]);
                case 6:
                    values[5].add(valuesToAdd[5]);
                case 5:
                    values[4].add(valuesToAdd[4]);
                case 4:
                    values[3].add(valuesToAdd[3]);
                case 3:
                    values[2].add(valuesToAdd[2]);
                case 2:
                    values[1].add(valuesToAdd[1]);
                case 1:
                    values[0].add(valuesToAdd[0]);
            }
        } else {
            for (int i = 0; i < len; i++) {
                values[i].add(valuesToAdd[i]);
            }
        }
    }

    @Override
    public void indexAdd(int index, int expectedLength, long valueToAdd) {
        LongAdder[] values = valuesRef.get();
        if (values == DEFAULT_VALUE) {
            // A negative expectedLength throws NegativeArraySizeException here.
            values = new LongAdder[expectedLength];
            for (int i = 0; i < values.length; i++) {
                values[i] = new LongAdder();
            }
            if (!valuesRef.compareAndSet(DEFAULT_VALUE, values)) {
                values = valuesRef.get();
            }
        }
        // Calls whose expected length differs from the installed row are dropped: a row of length
        // 4 with expectedLength 5 adds nothing.
        if (values.length != expectedLength || index >= values.length) {
            return;
        }
        values[index].add(valueToAdd);
    }

    @Override
    public void strArray(String... values) {
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 strArray()");
    }

    @Override
    public void countAndSumWithDetail(int index, int expectedLength, long valueToAdd) {
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 countAndSumWithDetail()");
    }

    @Override
    public void countAndMultiSum(long count, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 countAndMultiSum()");
    }

    @Override
    public void countAndMultiSumWithDetail(int index, int expectedLength, long valueToAdd, long value0, long value1, long value2) {
        throw new IllegalStateException("已经调用 batchAdd() 的统计项不能再调用 countAndMulitSumWithDetail()");
    }
}
