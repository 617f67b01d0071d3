/*
 * Replacement for the metrics library's LoggerProvider: the metrics code logs through the JDK's logger here,
 * so there is nothing to set up but to say so once.
 */
package com.alibaba.metrics.integrate;

import java.util.logging.Logger;

public class LoggerProvider {

    public static void initLogger() {
        Logger.getLogger("com.alibaba.metrics").fine("metrics logger ready");
    }
}
