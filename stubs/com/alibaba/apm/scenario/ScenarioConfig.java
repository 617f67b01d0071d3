/*
 * Replacement for APM's ScenarioConfig (outside code): keeps the configuration and the log-chain settings it is
 * given. Its rule members are joined to EagleEye's own rule engine (EagleEyeInterceptorHandler), not kept here.
 */
package com.alibaba.apm.scenario;

import java.util.Properties;

public class ScenarioConfig {

    public static volatile String logchainSwitcher;

    public static volatile boolean logchainEnabled;

    public static volatile boolean dynamicallyEnhance;

    public static volatile String logChainConfig;

    public static volatile String logChainIp;

    public static volatile Properties appConfig = new Properties();

    public static volatile Properties globalConfig = new Properties();

    public static void updateConfig(Properties prop, boolean isGlobal) {
        if (isGlobal) {
            globalConfig = prop;
        } else {
            appConfig = prop;
        }
    }

    public static void updateLogChainConfig(String config, String ip) {
        logChainConfig = config;
        logChainIp = ip;
    }

    /**
     * the switch is on when its text is "true"
     */
    public static void initLogChainSwitcher() {
        logchainEnabled = Boolean.parseBoolean(logchainSwitcher == null ? null : logchainSwitcher.trim());
    }
}
