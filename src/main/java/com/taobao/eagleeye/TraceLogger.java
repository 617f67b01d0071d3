package com.taobao.eagleeye;

/**
 * A named log of whole lines (the trace log, dumps, snapshots), written through one appender
 */
class TraceLogger {
    private final String loggerName;
    private final EagleEyeAppender appender;

    TraceLogger(String loggerName, EagleEyeAppender appender) {
        this.loggerName = loggerName;
        this.appender = appender;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public EagleEyeAppender getAppender() {
        return appender;
    }
}
