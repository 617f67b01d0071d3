/*
 * Replacement for APM's JStackPlus config (outside code): the switch that records a traced request's parameters.
 */
package com.alibaba.apm.jstackplus.config;

public class JStackPlusConfig {

    public static volatile boolean enableRecordParams = false;

    public static boolean isEnableRecordParams() {
        return enableRecordParams;
    }
}
