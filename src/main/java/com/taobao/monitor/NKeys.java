package com.taobao.monitor;

import com.taobao.eagleeye.StatEntry;

/**
 * A key set of the monitor log, made once by the caller and used for many stats
 */
public class NKeys {
    private final String[] keys;

    public NKeys(String... keys) {
        this.keys = keys;
    }

    public StatEntry getStatEntry() {
        return NMonitorLog.statLogger.stat(keys);
    }
}
