package com.taobao.eagleeye.epm;

import java.util.Properties;

/**
 * The EPM switch, "epm.enable" in the app and the global configuration; the app's value wins when it has one
 */
public final class EpmSwitch {
    private static final String KEY_EPM_ENABLE = "epm.enable";
    private static volatile Boolean appEnable = null;
    private static volatile boolean globalEnable = false;

    private EpmSwitch() {}

    public static void updateAppConfig(Properties prop) {
        String value = prop.getProperty(KEY_EPM_ENABLE);
        appEnable = value == null ? null : Boolean.valueOf(value.trim());
    }

    public static void updateGlobalConfig(Properties prop) {
        globalEnable = Boolean.parseBoolean(prop.getProperty(KEY_EPM_ENABLE, "false").trim());
    }

    public static boolean isEnable() {
        Boolean app = appEnable;
        return app != null ? app : globalEnable;
    }
}
