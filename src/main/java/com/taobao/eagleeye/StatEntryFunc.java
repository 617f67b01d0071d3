/*
 * The aggregation behind a stat entry. Update methods such as count or minMax record data,
 * appendTo and getValues read it out, and merge and copy combine or snapshot whole functions. An
 * implementation such as StatEntry_countAndSum accepts only its own update kinds and throws
 * IllegalStateException for the rest.
 */
package com.taobao.eagleeye;

/**
 * The aggregation function behind one {@link StatEntry}, chosen on the entry's first use
 */
interface StatEntryFunc {

    void appendTo(StringBuilder appender, char delimiter);

    Object[] getValues();

    void merge(StatEntryFunc other);

    StatEntryFunc copy();

    /**
     * Identifies the kind of aggregation, e.g. 1 for count-and-sum, 4 for min/max and 6 for string
     * arrays.
     */
    int getStatType();

    void count(long count);

    void countAndSum(long count, long value);

    void arrayAdd(long... values);

    void arraySet(long... values);

    void minMax(long candidate, String annotation);

    void batchAdd(long... values);

    /**
     * expectedLength is the number of slots the caller expects; StatEntry.perSecondCount passes
     * the interval's length in seconds.
     */
    void indexAdd(int index, int expectedLength, long valueToAdd);

    void strArray(String... values);

    void countAndSumWithDetail(int index, int expectedLength, long valueToAdd);

    void countAndMultiSum(long count, long value0, long value1, long value2);

    void countAndMultiSumWithDetail(int index, int expectedLength, long count, long value0, long value1, long value2);
}
