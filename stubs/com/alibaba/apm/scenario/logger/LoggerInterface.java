/*
 * Replacement for APM's scenario logger interface: what a logger of the scenario module must write.
 */
package com.alibaba.apm.scenario.logger;

public interface LoggerInterface {

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable e);
}
