package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StatEntryFuncTest {

    private static String text(StatEntryFunc func) {
        StringBuilder sb = new StringBuilder();
        func.appendTo(sb, ',');
        return sb.toString();
    }

    @Test
    public void eachFunctionWritesWhatItAggregated() {
        StatEntryFunc countSum = StatEntryFuncFactory.COUNT_SUM.create();
        countSum.countAndSum(1, 10);
        countSum.countAndSum(2, 5);
        countSum.count(1);
        assertEquals("4,15", text(countSum));

        StatEntryFunc minMax = StatEntryFuncFactory.MIN_MAX.create();
        minMax.minMax(7, "a");
        minMax.minMax(3, "b");
        minMax.minMax(9, "c");
        assertEquals("3,b,9,c", text(minMax));

        StatEntryFunc strArray = StatEntryFuncFactory.STR_ARRAY.create();
        strArray.strArray("x", "y");
        assertEquals("x,y", text(strArray));

        StatEntryFunc detail = StatEntryFuncFactory.COUNT_SUM_WITH_DETAIL.create();
        detail.countAndSumWithDetail(1, 3, 20);
        detail.countAndSumWithDetail(1, 3, 30);
        assertEquals("2,50,0,2,0", text(detail));

        StatEntryFunc array = StatEntryFuncFactory.ARRAY.create();
        array.arrayAdd(1, 2);
        array.arrayAdd(1, 2, 3);
        assertEquals("2,4,3", text(array));
    }

    @Test
    public void mergeAddsTheOtherEntryAndCopyIsIndependent() {
        StatEntryFunc a = StatEntryFuncFactory.COUNT_SUM.create();
        a.countAndSum(1, 10);
        StatEntryFunc b = a.copy();
        b.countAndSum(1, 1);
        a.merge(b);
        assertEquals("3,21", text(a));

        StatEntryFunc m1 = StatEntryFuncFactory.MIN_MAX.create();
        m1.minMax(5, "five");
        StatEntryFunc m2 = StatEntryFuncFactory.MIN_MAX.create();
        m2.minMax(1, "one");
        m2.minMax(8, "eight");
        m1.merge(m2);
        assertEquals("1,one,8,eight", text(m1));

        StatEntryFunc multi = StatEntryFuncFactory.COUNT_MULTI_SUM.create();
        multi.countAndMultiSum(1, 2, 3, 4);
        multi.merge(multi.copy());
        assertEquals("2,4,6,8", text(multi));
    }

    @Test
    public void anEntryUsedAsAnotherKindFails() {
        StatEntryFuncFactory[] kinds = {StatEntryFuncFactory.COUNT_SUM, StatEntryFuncFactory.MIN_MAX,
                StatEntryFuncFactory.STR_ARRAY, StatEntryFuncFactory.ARRAY};
        for (StatEntryFuncFactory kind : kinds) {
            StatEntryFunc func = kind.create();
            try {
                func.countAndMultiSum(1, 1, 1, 1);
                fail(kind + " accepted countAndMultiSum");
            } catch (IllegalStateException expected) {
            }
        }
        try {
            StatEntryFuncFactory.MIN_MAX.create().countAndSum(1, 1);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
