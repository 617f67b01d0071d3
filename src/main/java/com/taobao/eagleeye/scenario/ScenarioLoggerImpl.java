/*
 * Adapts the scenario logging interface to EagleEye's self log, tagging each message with its
 * level; the overload taking a throwable passes it through as well.
 */
package com.taobao.eagleeye.scenario;

import com.alibaba.apm.scenario.logger.LoggerInterface;
import com.taobao.eagleeye.EagleEye;

public class ScenarioLoggerImpl implements LoggerInterface {

    @Override
    public void info(String msg) {
        EagleEye.selfLog("[INFO] " + msg);
    }

    @Override
    public void error(String msg) {
        EagleEye.selfLog("[ERROR] " + msg);
    }

    @Override
    public void error(String msg, Throwable e) {
        EagleEye.selfLog("[ERROR] " + msg, e);
    }
}
