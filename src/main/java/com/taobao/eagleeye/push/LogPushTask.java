/*
 * Runnable that pushes one message source over HTTP, only while the dynamic monitor timestamp is
 * recent.
 */
package com.taobao.eagleeye.push;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.push.dynamic.DynamicMonitorProcesser;

import java.io.IOException;

class LogPushTask implements Runnable {
    private MessageSource messageSource;

    public LogPushTask(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    public void run() {
        try {
            // Window is 30*60*1000 = 1,800,000 ms, thirty minutes; otherwise nothing is sent.
            if (System.currentTimeMillis() - DynamicMonitorProcesser.timestamp < 30 * 60 * 1000) {
                HttpSendUtils.sendHttpRequest(messageSource);
            }
        } catch (IOException e) {
            // The error is logged, not rethrown, so the pool thread carries on.
            EagleEye.selfLog("sendHttpRequest error!", e);
        }
    }
}
