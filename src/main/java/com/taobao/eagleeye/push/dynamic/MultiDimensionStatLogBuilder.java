package com.taobao.eagleeye.push.dynamic;

import com.taobao.eagleeye.StatLoggerBuilder;

/**
 * Builds the stat logger of the temporary push: the same as any stat logger, with one-second intervals
 */
public class MultiDimensionStatLogBuilder extends StatLoggerBuilder {

    public MultiDimensionStatLogBuilder(String loggerName) {
        super(loggerName);
        intervalSeconds(1);
    }
}
