package com.taobao.eagleeye.push.dynamic;

import java.util.HashSet;
import java.util.Set;

/**
 * The state of the temporary push (set by EagleEyeConfig.updateLogPush): the per-second stats of the listed
 * services and methods are recorded for 30 minutes from the timestamp
 */
public final class DynamicMonitorProcesser {

    public static volatile long timestamp = 0;

    public static volatile boolean isTempPushEnable = false;

    public static volatile boolean isAll = false;

    public static volatile Set<String> serviceNames = new HashSet<String>();

    public static volatile Set<String> methodNames = new HashSet<String>();

    public static volatile String statlogHost;

    public static volatile int statlogPort;

    public static volatile String statlogUrl;

    private DynamicMonitorProcesser() {}
}
