/*
 * Replacement for APM's ELog config handler (outside code): keeps the ELog switch it is given.
 */
package com.alibaba.apm.elog.config;

public class ELogConfigHandler {
    private static final ELogConfigHandler instance = new ELogConfigHandler();

    public volatile boolean elogEnabled;

    public static ELogConfigHandler getInstance() {
        return instance;
    }

    public void processELogSwitcher(boolean enable) {
        elogEnabled = enable;
    }
}
