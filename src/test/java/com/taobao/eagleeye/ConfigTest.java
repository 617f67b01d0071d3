/*
 * Tests that the configuration entry points apply their keys and pass them on to other handlers,
 * and that a command script dropped into the log folder is run. The tests also cover the script's
 * listener commands, the record log's line format, and the sampling file it reads. State is shared
 * across tests through static configuration and log files. Most assertions count matching lines in
 * a log, so each expects an exact number of hits.
 */
package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.List;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.elog.config.ELogConfigHandler;
import com.alibaba.apm.jstackplus.config.JStackPlusConfigHandler;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.taobao.eagleeye.epm.EpmSwitch;
import org.junit.Test;

public class ConfigTest {

    static {
        // Runs in a static block, so it takes effect before any test method writes a log line.
        TestLogs.useOwnFolder(ConfigTest.class);
    }

    @Test
    public void appAndGlobalConfigApplyTheirKeysAndHandThemOn() {
        // The global config also sets enable.record.qps.stat=true, yet the next line expects it
        // off, so that key is expected to count only from the app config.
        EagleEyeConfig.updateGlobalConfig("enable.record.qps.stat=true\nsample=3\nsample.force=false\nrt.distribution.bucket=10,100");
        assertFalse(EagleEyeConfig.enableRecordQps);
        assertEquals(3, EagleEye.getSamplingInterval());
        // The app's sample=9 is expected to win over the global 3 while the global sample.force is
        // false.
        EagleEyeConfig.updateAppConfig("enable.record.qps.stat=true\nsample=9\nepm.enable=true\n"
                + "enable.rt.distribution=true\nrt.distribution.for.all=true\n"
                + "enableOnlineCode=true\nonlineCodeArguments=-verbose\nscenario=/cfg/mapped,cfgScn");
        assertTrue(EagleEyeConfig.enableRecordQps);
        assertEquals(9, EagleEye.getSamplingInterval());
        assertTrue(EpmSwitch.isEnable());
        // Both raw property sets are expected to be handed on unchanged to ConfigServer and
        // ScenarioConfig.
        assertEquals("true", ConfigServer.appConfig.getProperty("epm.enable"));
        assertEquals("3", ConfigServer.globalConfig.getProperty("sample"));
        assertEquals("9", ScenarioConfig.appConfig.getProperty("sample"));
        // The scenario value is split at the comma into a path and the scenario name it maps to.
        assertEquals("cfgScn", EagleEyeConfig.getScenarioMapping().get("/cfg/mapped"));
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "OnlineCode arguments: -verbose").size());

        // With sample.force=true the global 3 is expected to override the app's 9.
        EagleEyeConfig.updateGlobalConfig("sample=3\nsample.force=true");
        assertEquals(3, EagleEye.getSamplingInterval());

        EagleEye.startTrace(null, null, "/cfg/rt", 0, null);
        EagleEye.endTrace("200");
        // Writes the stats now instead of waiting for the interval to end, so the lines below
        // exist.
        StatLogController.flushAll();
        // count, sum, then the buckets <=10, <=100, above
        assertEquals(1, TestLogs.lines("eagleeye-trace.log", "|,/cfg/rt,200,,,,|1,").size());
        // The trace ends at once, so its time is expected to fall in the first bucket (<=10):
        // count 1, any sum, then buckets 1,0,0.
        assertTrue(TestLogs.lines("eagleeye-trace.log", "|,/cfg/rt,200,,,,|1,").get(0).matches(".*\\|1,\\d+,1,0,0"));
        assertEquals(1, TestLogs.lines("eagleeye-qps-trace.log", "|trace,,/cfg/rt,200,,,,|").size());

        EagleEyeConfig.updateLogChainConfig("chain-config");
        EagleEyeConfig.updateLogChainSwitch("true");
        assertEquals("chain-config", ScenarioConfig.logChainConfig);
        assertTrue(ScenarioConfig.logchainEnabled);
    }

    @Test
    public void theScheduledConfigScriptRunsEveryCommand() throws Exception {
        // Each array element becomes one script line; a command's argument, if it takes one, is
        // the line after it.
        String[] script = {
                "addListener", "ScriptRule",
                "if (callSite == AFTER_END_TRACE) EagleEye.selfLog(\"[INFO] ScriptRule saw \" + ctx.getTraceName());",
                "addBuiltInListener", "com.taobao.eagleeye.StackTraceInterceptor",
                "removeListener", "ThreadCpuTimeIntercepter",
                "listListeners", "listStatLoggers", "listTraceLoggers", "outputIndexes",
                "setEnableRecordQps", "true",
                "enableRpcLog", "true", "enableBizLog", "false", "enableELog", "true", "enableDumpLog", "false",
                "enableThreadProfiler", "true", "enableThreadStackRecorder", "true", "enableForceDumpLog", "true",
                "enableIndexFunc", "true", "getClassLocation", "getSamplingInterval", "getSwitchesInfo",
                "# a comment", "noSuchCommand", "help",
                "setSamplingInterval", "0",
                "setSamplingInterval", "4",
                "stopScheduleTask", "shutdownEagleEye"};
        // The script is written under a .tmp name and renamed when closed, so eagleeye_config
        // never appears half written.
        File written = new File(EagleEye.EAGLEEYE_LOG_DIR + "eagleeye_config.tmp");
        FileOutputStream out = new FileOutputStream(written);
        for (String line : script) {
            out.write((line + "\n").getBytes("UTF-8"));
        }
        out.close();
        assertTrue(written.renameTo(new File(EagleEye.EAGLEEYE_LOG_DIR + "eagleeye_config")));
        // Polls up to 80 times at 100 ms, about 8 seconds, for the end marker, because the script
        // runs on a scheduled task and not in this thread.
        for (int i = 0; i < 80 && TestLogs.lines("eagleeye-self.log", "End config script").isEmpty(); i++) {
            Thread.sleep(100);
        }

        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Compiled listener ScriptRule").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Removed listener successfully, name=ThreadCpuTimeIntercepter").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "listener[1] ").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "statLogger[1] ").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "traceLogger[1] ").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Config getClassLocation, " + EagleEye.CLASS_LOCATION).size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Config getSwitchesInfo, enableRpcLog=true, enableBizLog=false, "
                + "enableDumpLog=false, enableForceLogDump=true, enableRecordQps=true").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Unknown config command: noSuchCommand").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Config help:").size());
        // An interval of 0 is expected to be rejected, so it is never logged as set.
        assertEquals(0, TestLogs.lines("eagleeye-self.log", "Config setSamplingInterval, interval=0").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Config setSamplingInterval, interval=4").size());
        // Expects two matches, one from stopScheduleTask and one from shutdownEagleEye.
        assertEquals(2, TestLogs.lines("eagleeye-self.log", "EagleEye schedule tasks stopped").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "EagleEye is shut down").size());
        assertTrue(ThreadProfilerConfig.enableThreadProfiler);
        assertTrue(ELogConfigHandler.getInstance().elogEnabled);
        assertTrue(JStackPlusConfigHandler.getInstance().threadStackRecorderEnabled);
        // Follows from enableBizLog false in the script.
        assertTrue(EagleEye.isBizOff());

        EagleEye.startTrace(null, null, "/cfg/script", 0, null);
        EagleEye.endTrace("200");
        // The listener compiled from the script text is expected to fire after endTrace and log
        // the trace name.
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "ScriptRule saw /cfg/script").size());

        // the file is read again only when it changed
        EagleEyeConfigScript.processConfig();
        // The count stays at 1 because the file has not changed since it was last read.
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Unknown config command: noSuchCommand").size());
    }

    @Test
    public void aListenerThatDoesNotCompileIsReportedAndNotAdded() {
        // Text that does not compile is expected to fail, and must not leave a listener named
        // Broken in the list.
        EagleEyeContextListenerController.Result result = EagleEyeContextListenerController.addListener("Broken", "this is no java");
        assertFalse(result.success);
        assertFalse(EagleEyeContextListenerController.addBuiltInListener("com.taobao.eagleeye.NoSuchListener").success);
        for (EagleEyeContextListener listener : EagleEyeContextListenerController.getListeners()) {
            assertFalse("Broken".equals(listener.getClass().getSimpleName()));
        }
    }

    @Test
    public void recordLogWritesItsLinesThroughLog4j() throws Exception {
        LogRecord.startTrace("rec-trace-1", "/record");
        LogRecord.startRPC("rec-trace-1", "0.1", "com.example.Svc", "call");
        LogRecord.annotateRPC("rec-trace-1", "0.1", "retry");
        LogRecord.endRPC("rec-trace-1", "0.1");
        LogRecord.endTrace("rec-trace-1");
        List<String> lines = TestLogs.lines("eagleeye-record.log", "|rec-trace-1|");
        // Five calls give five lines; the checks below read the line type after the trace id: 1
        // start trace, 3 start RPC, 5 annotation, 2 end trace.
        assertEquals(5, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\d+\\|[^|]+\\|rec-trace-1\\|1\\|/record\\|0"));
        assertTrue(lines.get(1), lines.get(1).endsWith("|rec-trace-1|3|0.1|com.example.Svc|call"));
        assertTrue(lines.get(2), lines.get(2).endsWith("|rec-trace-1|5|0.1|retry"));
        assertTrue(lines.get(4), lines.get(4).endsWith("|rec-trace-1|2"));

        // the sampling config that the record log reads once a minute from ~/.eagleeye/eagleeye.config
        File config = new File(EagleEye.EAGLEEYE_LOG_DIR + "home/.eagleeye/eagleeye.config");
        config.getParentFile().mkdirs();
        // Points user.home at the test folder, so the task reads the config file created just
        // above.
        System.setProperty("user.home", EagleEye.EAGLEEYE_LOG_DIR + "home");
        Constructor<?> task = Class.forName("com.taobao.eagleeye.SamplingUtil$DynamicConfigureSamplingTask").getDeclaredConstructor();
        // setAccessible lets the test build the nested task even if its constructor is not public.
        task.setAccessible(true);
        Runnable reader = (Runnable) task.newInstance();
        // Each write gets a different modification time, so the second write is seen as a change.
        write(config, "isAllSample=true\n", 1000000L);
        reader.run();
        assertTrue(SamplingUtil.shouldSample("/record"));
        write(config, "isAllSample=false\n/record=5\n", 2000000L);
        reader.run();
        // With isAllSample off, /record=5 is expected not to sample this call.
        assertFalse(SamplingUtil.shouldSample("/record"));
    }

    private static void write(File file, String text, long lastModified) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        file.setLastModified(lastModified);
    }
}
