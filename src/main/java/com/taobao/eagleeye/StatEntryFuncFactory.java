/*
 * Maps each kind of stat entry to a factory for its StatEntryFunc implementation. A caller picks a
 * kind and calls create to get the object that accumulates values for one stat key. DUMMY hands
 * back one shared instance on every call, while every other constant builds a new, independent
 * entry.
 */
package com.taobao.eagleeye;

enum StatEntryFuncFactory {
    /**
     * 空统计
     */
    DUMMY {
        @Override
        StatEntryFunc create() {
            return StatEntry_dummy.instance;
        }
    },
    /**
     * count 和 sum 统计
     */
    COUNT_SUM {
        @Override
        StatEntryFunc create() {
            return new StatEntry_countAndSum();
        }
    },
    /**
     * 计算标准值
     */
    STD {
        @Override
        StatEntryFunc create() {
            return new StatEntry_std();
        }
    },
    /**
     * 数组统计
     */
    ARRAY {
        @Override
        StatEntryFunc create() {
            return new StatEntry_array();
        }
    },
    /**
     * 最小值和最大值统计
     */
    MIN_MAX {
        @Override
        StatEntryFunc create() {
            return new StatEntry_minMax();
        }
    },
    /**
     * 对数组中每个下标操作
     */
    BATCH_ADD {
        @Override
        StatEntryFunc create() {
            return new StatEntry_batchAdd();
        }
    },
    STR_ARRAY {
        @Override
        StatEntryFunc create() {
            return new StatEntry_strArray();
        }
    },
    COUNT_SUM_WITH_DETAIL {
        @Override
        StatEntryFunc create() {
            return new StatEntry_countAndSumWithDetail();
        }
    },
    COUNT_MULTI_SUM {
        @Override
        StatEntryFunc create() {
            return new StatEntry_countAndMultiSum();
        }
    },
    COUNT_MULTI_SUM_WITH_DETAIL {
        @Override
        StatEntryFunc create() {
            return new StatEntry_countAndMultiSumWithDetail();
        }
    };

    /**
     * Each constant overrides this, so adding a kind means adding a constant with its own create
     * body.
     */
    abstract StatEntryFunc create();
}
