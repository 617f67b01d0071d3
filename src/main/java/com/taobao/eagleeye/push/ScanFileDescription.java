/*
 * Brings the live push sources held in LogPushController in line with the configured paths, then
 * queues one task that pushes every source in turn on the send pool. Reconciliation runs when this
 * scan clears the config-updated flag, or when fewer sources exist than configured paths, which
 * keeps retrying files not yet created. It first closes and drops each source whose path is no
 * longer configured or whose host, port or url changed, then creates sources for configured paths
 * not held.
 */
package com.taobao.eagleeye.push;

import com.taobao.eagleeye.EagleEye;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs every few seconds: when the push configuration changed or a file it names is not pushed yet, brings the
 * message sources in line with it, then hands one task that pushes each source in turn to the send pool
 */
class ScanFileDescription implements Runnable {

    @Override
    public void run() {
        try {
            // compareAndSet consumes the flag, so one update forces one reconciliation and one
            // round of "does not exist" messages.
            boolean updated = LogPushController.CONFIG_UPDATED.compareAndSet(true, false);
            if (updated || LogPushController.SOURCE_MESSAGES.size() < LogPushController.UPDATE_CHECK.size()) {
                updateSources(LogPushController.UPDATE_CHECK, updated);
            }
            // A copy, so the task iterates a fixed list while later scans change the map.
            final List<MessageSource> sources = new ArrayList<MessageSource>(LogPushController.SOURCE_MESSAGES.values());
            LogPushController.SEND_THREAD_POOL.submit(new Runnable() {
                @Override
                public void run() {
                    for (MessageSource source : sources) {
                        new LogPushTask(source).run();
                    }
                }
            });
        } catch (Throwable t) {
            // Logging and swallowing keeps any exception from leaving run().
            EagleEye.selfLog("[WARN] log push scan failed", t);
        }
    }

    private void updateSources(Map<String, PushPathConfig> configs, boolean updated) {
        Iterator<Map.Entry<String, MessageSource>> it = LogPushController.SOURCE_MESSAGES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MessageSource> entry = it.next();
            PushPathConfig config = configs.get(entry.getKey());
            MessageSource source = entry.getValue();
            if (config == null || !LogPushController.messageSourceEqualsCheck(config, entry.getKey(), source.getHost(),
                    source.getPort(), source.getUrlPath())) {
                source.close();
                it.remove();
                EagleEye.selfLog("[INFO] stop pushing " + entry.getKey());
            }
        }
        for (PushPathConfig config : configs.values()) {
            // A source whose settings changed was removed above, so it is created here again with
            // the new host, port and url.
            if (config.filePath == null || LogPushController.SOURCE_MESSAGES.containsKey(config.filePath)) {
                continue;
            }
            MessageSource source;
            if (LogPushController.MOMERY_METRICS.equals(config.filePath)) {
                source = new MemorySource(config.host, config.port, config.urlPath, config.filePath);
            } else {
                // Relative paths resolve under the log folder; absolute ones are used as given.
                String path = new File(config.filePath).isAbsolute() ? config.filePath : EagleEye.EAGLEEYE_LOG_DIR + config.filePath;
                if (!new File(path).exists()) {
                    // Missing files are reported only on a config update, not on each retry scan.
                    if (updated) {
                        EagleEye.selfLog("[INFO] " + path + " does not exist yet: it is pushed once it does");
                    }
                    continue;
                }
                source = new FileSource(path, 0, config.host, config.port, config.urlPath);
            }
            // A source whose init fails is not stored, so the size check brings the next scan back
            // to try it again.
            if (source.init()) {
                LogPushController.SOURCE_MESSAGES.put(config.filePath, source);
                EagleEye.selfLog("[INFO] start pushing " + config.filePath + " to " + config.host + ":" + config.port + config.urlPath);
            }
        }
    }
}
