package com.taobao.eagleeye;

/**
 * A task that EagleEye's scheduler runs every getIntervalMillis()
 */
interface ScheduleTask {

    void run() throws Exception;

    long getIntervalMillis();
}
