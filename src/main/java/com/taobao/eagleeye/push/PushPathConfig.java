package com.taobao.eagleeye.push;

/**
 * One push: a log file (or Momery_metrics for the in-memory metrics) and the collector it goes to
 */
public class PushPathConfig {
    String filePath;
    String host;
    int port;
    String urlPath;

    public String getFilePath() {
        return filePath;
    }
}
