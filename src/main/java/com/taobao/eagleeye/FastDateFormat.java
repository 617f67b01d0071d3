/*
 * Writes a millisecond timestamp as "yyyy-MM-dd HH:mm:ss.SSS". It caches the SimpleDateFormat text
 * up to the dot, and successive calls in the same second reuse it; synchronization guards both the
 * cache and the non-thread-safe formatter.
 */
package com.taobao.eagleeye;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats times as "yyyy-MM-dd HH:mm:ss.SSS", formatting each second only once; one instance per writer
 */
class FastDateFormat {
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.");
    private long lastSecond = -1;
    private String lastSecondText;

    public synchronized void formatAndAppendTo(long timestamp, StringBuilder appender) {
        long second = timestamp / 1000;
        if (second != lastSecond) {
            lastSecondText = fmt.format(new Date(second * 1000));
            lastSecond = second;
        }
        // The millis are zero-padded to three digits: 7 gives "007", 45 gives "045", and 123 is
        // appended as is.
        int millis = (int) (timestamp % 1000);
        appender.append(lastSecondText);
        if (millis < 100) {
            appender.append('0');
        }
        if (millis < 10) {
            appender.append('0');
        }
        appender.append(millis);
    }
}
