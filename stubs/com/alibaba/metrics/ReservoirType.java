/*
 * Replacement for the metrics library's ReservoirType: the one kind EagleEye asks for.
 */
package com.alibaba.metrics;

public enum ReservoirType {
    BUCKET
}
