/*
 * Replacement for the metrics library's ConfigFields: the system property naming the metrics config file.
 */
package com.alibaba.metrics.integrate;

public class ConfigFields {

    public static final String CONFIG_FILE_NAME = "com.alibaba.metrics.config.file";
}
