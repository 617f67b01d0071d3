/*
 * Replacement for APM's JStackPlus config handler (outside code): keeps the thread stack recorder switch it is
 * given. Its call switcher is joined to EagleEye's own ThreadProfilerConfig.
 */
package com.alibaba.apm.jstackplus.config;

public class JStackPlusConfigHandler {
    private static final JStackPlusConfigHandler instance = new JStackPlusConfigHandler();

    public volatile boolean threadStackRecorderEnabled;

    public static JStackPlusConfigHandler getInstance() {
        return instance;
    }

    public void processJStackPlusThreadStackRecorder(boolean enable) {
        threadStackRecorderEnabled = enable;
    }
}
