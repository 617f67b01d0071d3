/*
 * Records nothing: every update and merge method has an empty body, appendTo() writes nothing and
 * getValues() returns an empty array. One shared object is kept in instance, and copy() hands back
 * that same object instead of a new one, since there is no state to duplicate.
 */
package com.taobao.eagleeye;

class StatEntry_dummy implements StatEntryFunc {
    static final  StatEntry_dummy instance = new StatEntry_dummy();

    @Override
    public void appendTo(StringBuilder appender, char delimiter) {
        //do nothing
    }

    @Override
    public Object[] getValues() {
        return new Object[]{};
    }

    @Override
    public void merge(StatEntryFunc other) {

    }

    @Override
    public StatEntryFunc copy() {
        return this;
    }

    /**
     * Returns -1, unlike the fixed code 8 that the count-and-multi-sum entry reports.
     */
    @Override
    public int getStatType() {
        return -1;
    }

    @Override
    public void count(long count) {

    }

    @Override
    public void countAndSum(long count, long value) {

    }

    @Override
    public void arrayAdd(long... values) {

    }

    @Override
    public void arraySet(long... values) {

    }

    @Override
    public void minMax(long candidate, String annotation) {

    }

    @Override
    public void batchAdd(long... values) {

    }

    @Override
    public void indexAdd(int index, int expectedLength, long valueToAdd) {

    }

    @Override
    public void strArray(String... values) {

    }


    @Override
    public void countAndSumWithDetail(int index, int expectedLength, long valueToAdd) {

    }

    @Override
    public void countAndMultiSum(long count, long value0, long value1, long value2) {

    }

    @Override
    public void countAndMultiSumWithDetail(int index, int expectedLength, long count, long value0, long value1, long value2) {

    }
}
