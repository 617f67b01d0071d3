package com.taobao.eagleeye;

/**
 * Describes a trace logger: its name, which names its file loggerName.log in the log folder
 */
class TraceLoggerBuilder {
    private final String loggerName;

    TraceLoggerBuilder(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLoggerName() {
        return loggerName;
    }

    TraceLogger create() {
        return new TraceLogger(loggerName,
                new EagleEyeAppender(EagleEye.EAGLEEYE_LOG_DIR + loggerName + ".log", 300L * 1024 * 1024, 3));
    }
}
