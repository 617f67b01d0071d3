/*
 * Replacement for the metrics library's CollectLevel: COMPACT reports only the MAJOR metrics, NORMAL all of them.
 */
package com.alibaba.metrics.common;

public enum CollectLevel {
    COMPACT, NORMAL
}
