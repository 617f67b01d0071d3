/*
 * Collects the settings of one stat logger through chained setters that each return the builder. A
 * StatLogger comes only from buildSingleton, which goes through StatLogController, so a name
 * already registered returns the existing logger and this builder's settings are dropped.
 */
package com.taobao.eagleeye;

/**
 * Describes a stat logger; buildSingleton() gives the one StatLogger of its name
 */
public class StatLoggerBuilder {
    private final String loggerName;
    private String logFilePath;
    private int maxFileSizeMB = 200;
    private int maxBackupIndex = 3;
    private int maxEntryCount = 20000;
    private boolean skipWhenFull = false;
    private int intervalSeconds = 60;
    private char keyDelimiter = ',';

    protected StatLoggerBuilder(String loggerName) {
        this.loggerName = loggerName;
        // The default file is the name plus .log, e.g. "eagleeye-epm" gives "eagleeye-epm.log",
        // resolved under the log folder in create().
        this.logFilePath = loggerName + ".log";
    }

    /**
     * the file, relative to the log folder
     */
    public StatLoggerBuilder baseLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
        return this;
    }

    public StatLoggerBuilder maxFileSizeMB(int maxFileSizeMB) {
        this.maxFileSizeMB = maxFileSizeMB;
        return this;
    }

    public StatLoggerBuilder maxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
        return this;
    }

    public StatLoggerBuilder maxEntryCount(int maxEntryCount) {
        this.maxEntryCount = maxEntryCount;
        return this;
    }

    public StatLoggerBuilder skipWhenFull(boolean skipWhenFull) {
        this.skipWhenFull = skipWhenFull;
        return this;
    }

    public StatLoggerBuilder intervalSeconds(int intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
        return this;
    }

    public StatLoggerBuilder keyDelimiter(char keyDelimiter) {
        this.keyDelimiter = keyDelimiter;
        return this;
    }

    String getLoggerName() {
        return loggerName;
    }

    StatLogger create() {
        // MB become bytes in long arithmetic: the default 200 gives 200 * 1024 * 1024 = 209715200,
        // and the long literals keep sizes of 2048 MB or more from overflowing int.
        EagleEyeAppender appender = new EagleEyeAppender(EagleEye.EAGLEEYE_LOG_DIR + logFilePath,
                maxFileSizeMB * 1024L * 1024L, maxBackupIndex);
        // Seconds become milliseconds in long, e.g. the default 60 gives 60000, which also sets
        // the interval boundaries in StatLogger.
        return new StatLogger(loggerName, appender, intervalSeconds * 1000L, maxEntryCount, skipWhenFull, keyDelimiter);
    }

    public StatLogger buildSingleton() {
        return StatLogController.createLoggerIfNotExists(this);
    }
}
