/*
 * Tests StatLogger and NMonitorLog. The tests cover how entries aggregate per key until a flush or
 * shutdown writes them, and how an entry keeps the kind it was first used as. They also check how
 * builder options shape the path, delimiter, interval and values of lines, and what happens when
 * an interval fills up or the file hits its size limit. Each test uses its own logger name, so
 * lines in the class's own folder do not mix.
 */
package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import com.taobao.monitor.NKeys;
import com.taobao.monitor.NMonitorLog;
import org.junit.Test;

public class StatLogTest {

    static {
        TestLogs.useOwnFolder(StatLogTest.class);
    }

    @Test
    public void monitorLogSumsRepeatedKeysUntilShutdownWritesThem() {
        // Two plain adds on the same keys give count 2, sum 0.
        NMonitorLog.addStat("nm-app", "k2", "k3");
        NMonitorLog.addStat("nm-app", "k2", "k3");
        // A count of 2 with value 30, plus addStatValue2 adding 1 and 12, gives 3,42.
        NMonitorLog.addStat("nm-sum", "k2", "k3", 2, 30);
        NMonitorLog.addStatValue2("nm-sum", "k2", "k3", 12);
        NMonitorLog.addStat(new NKeys("nm-keys", "a"), 1, 5);
        // Arrays are summed element by element, with the null counted as nothing: {1,null,3} +
        // {1,1} = 2,1,3.
        NMonitorLog.addStat("file", new String[]{"nm-array", "x"}, new Long[]{1L, null, 3L});
        NMonitorLog.addStat(new String[]{"nm-array", "x"}, new Long[]{1L, 1L});
        // String values are ignored, so nm-deprecated writes no line.
        NMonitorLog.addStat(new String[]{"nm-deprecated"}, new String[]{"ignored"});
        // Shutdown is what writes the summed lines.
        EagleEye.shutdown();

        assertEquals(1, TestLogs.lines("monitor/monitor-app.log", "|nm-app,k2,k3|2,0").size());
        assertEquals(1, TestLogs.lines("monitor/monitor-app.log", "|nm-sum,k2,k3|3,42").size());
        assertEquals(1, TestLogs.lines("monitor/monitor-app.log", "|nm-keys,a|1,5").size());
        assertEquals(1, TestLogs.lines("monitor/monitor-app.log", "|nm-array,x|2,1,3").size());
        assertEquals(0, TestLogs.lines("monitor/monitor-app.log", "nm-deprecated").size());
    }

    @Test
    public void anEntryUsedAsTwoKindsFails() {
        StatLogger logger = EagleEye.statLoggerBuilder("test-kinds").buildSingleton();
        // The entry becomes a countAndSum entry, so arrayAdd on it throws IllegalStateException. A
        // plain count is still accepted afterwards.
        logger.stat("k").countAndSum(5);
        try {
            logger.stat("k").arrayAdd(1);
            fail("arrayAdd on a countAndSum entry");
        } catch (IllegalStateException expected) {
        }
        logger.stat("k").count();
        logger.stat("d").countAndSumWithDetail(7);
        try {
            logger.stat("d").countAndMultiSum(1, 2, 3);
            fail("countAndMultiSum on a countAndSumWithDetail entry");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void builderSettingsShapeTheLogAndItsLines() {
        // The keys are joined with ';', and the line lists one count per second of the 10-second
        // interval.
        StatLogger logger = EagleEye.statLoggerBuilder("test-shape").baseLogFilePath("sub/shape.log")
                .keyDelimiter(';').intervalSeconds(10).buildSingleton();
        logger.stat("qps", "x").perSecondCount();
        logger.stat("qps", "x").perSecondCount();
        // For rts 20 and 2000: count 2, sums 2020, 3+5=8 and 4+6=10. 20 falls in the 50 bucket and
        // 2000 in the 5000 bucket.
        logger.stat("multi", "y").countAndMultiSumWithDetail(20, 3, 4);
        logger.stat("multi", "y").countAndMultiSumWithDetail(2000, 5, 6);
        StatLogController.flushAll();

        List<String> qps = TestLogs.lines("sub/shape.log", "|qps;x|");
        assertEquals(1, qps.size());
        String[] perSecond = qps.get(0).substring(qps.get(0).lastIndexOf('|') + 1).split(",");
        assertEquals(10, perSecond.length);
        long sum = 0;
        for (String count : perSecond) {
            sum += Long.parseLong(count);
        }
        assertEquals(2, sum);
        // count, sums of the three values, then one count per rt bucket (1,5,10,50,100,500,1000,5000 and above)
        assertEquals(1, TestLogs.lines("sub/shape.log", "|multi;y|2,2020,8,10,0,0,0,1,0,0,0,1,0").size());
    }

    @Test
    public void aFullIntervalSkipsOrWritesOutEarly() {
        // Both loggers hold at most 2 keys per interval. The third key is dropped by the skipping
        // logger, while the rolling one writes the full interval out early.
        StatLogger skipping = EagleEye.statLoggerBuilder("test-skip").maxEntryCount(2).skipWhenFull(true).buildSingleton();
        StatLogger rolling = EagleEye.statLoggerBuilder("test-roll").maxEntryCount(2).buildSingleton();
        for (String key : new String[]{"a", "b", "c"}) {
            skipping.stat(key).count();
            rolling.stat(key).count();
        }
        // Two lines are already on disk before any flush, written by the early roll.
        assertEquals(2, TestLogs.lines("test-roll.log", "|").size());
        StatLogController.flushAll();
        assertEquals(2, TestLogs.lines("test-skip.log", "|").size());
        assertEquals(0, TestLogs.lines("test-skip.log", "|c|").size());
        // "c" went into the next interval and is written on the flush.
        assertEquals(1, TestLogs.lines("test-roll.log", "|c|1,0").size());

        // an entry taken just before its interval is written out counts in the next one
        StatEntry taken = rolling.stat("late");
        StatLogController.flushAll();
        // The entry was taken before the flush but is filled after it, so its 1,4 appears in the
        // following write.
        taken.countAndSum(4);
        StatLogController.flushAll();
        assertEquals(1, TestLogs.lines("test-roll.log", "|late|1,4").size());
    }

    @Test
    public void theFileRollsAtItsMaximumSize() {
        // A maxEntryCount of 100000 lets all 12000 keys fit in one interval.
        StatLogger logger = EagleEye.statLoggerBuilder("test-size").maxFileSizeMB(1).maxBackupIndex(1)
                .maxEntryCount(100000).buildSingleton();
        // Two flushed rounds of 12000 lines must push the file past 1 MB. It rolls into .1, and
        // maxBackupIndex 1 keeps any .2 from appearing.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 12000; i++) {
                logger.stat("key-with-some-length-" + i).count();
            }
            StatLogController.flushAll();
        }
        File file = new File(EagleEye.EAGLEEYE_LOG_DIR + "test-size.log");
        File backup = new File(EagleEye.EAGLEEYE_LOG_DIR + "test-size.log.1");
        assertTrue(backup.exists());
        assertTrue(file.length() <= 1024 * 1024 && backup.length() <= 1024 * 1024);
        assertTrue(!new File(EagleEye.EAGLEEYE_LOG_DIR + "test-size.log.2").exists());
    }

    @Test
    public void jvmTaskWritesTheThreadCountAndThreadStats() throws Exception {
        // One run of the exposer, then a flush, writes the thread count keyed by the process id.
        new ScheduleThreadInfoExposer().run();
        StatLogController.flushAll();
        String pid = EagleEyeCoreUtils.getCurrrentPidString();
        assertEquals(1, TestLogs.lines("eagleeye-jvm.log", "|" + pid + ",thread,count|").size());
        assertTrue(TestLogs.lines("eagleeye-thread.log", "|" + pid + ",").size() > 0);
    }
}
