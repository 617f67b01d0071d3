/*
 * Lists the four business metric kinds: PARAM, RETURN, RT and EXP.
 */
package com.taobao.eagleeye.rule;

public enum BizMetricType {
    PARAM, RETURN, RT, EXP
}
