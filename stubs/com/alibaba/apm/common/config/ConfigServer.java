/*
 * Replacement for APM's ConfigServer (outside code): keeps the last app and global configuration it is handed.
 */
package com.alibaba.apm.common.config;

import java.util.Properties;

public class ConfigServer {

    public static volatile Properties appConfig = new Properties();

    public static volatile Properties globalConfig = new Properties();

    public static void processConfig(Properties prop, boolean isGlobal) {
        if (isGlobal) {
            globalConfig = prop;
        } else {
            appConfig = prop;
        }
    }
}
