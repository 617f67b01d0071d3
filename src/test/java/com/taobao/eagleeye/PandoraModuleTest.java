/*
 * Tests EagleEye as a Pandora module loaded into one PandoraHost for the whole class. The tests
 * check the startup log lines and registered gauges, the EagleEyeControl, MetricsControl and
 * TraceLog commands, and shutdown. Commands are sent to host.call as strings of module name,
 * command and key=value arguments. The replies come back as strings such as "true", "false" or
 * status text, and are compared as such.
 */
package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.metrics.MetricFilter;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.taobao.pandora.container.PandoraHost;
import org.junit.BeforeClass;
import org.junit.Test;

public class PandoraModuleTest {

    static {
        TestLogs.useOwnFolder(PandoraModuleTest.class);
    }

    private static PandoraHost host;

    @BeforeClass
    public static void loadTheModule() throws Exception {
        host = new PandoraHost();
        // init runs before start.
        host.init();
        host.start();
    }

    @Test
    public void initStartsEagleEyeAndTheMetricsAndStopShutsItDown() throws Exception {
        // Each startup message must appear exactly once in eagleeye-self.log.
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "EagleEyePandoraService is initialized successfully").size());
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "Register PandoletGauge success: EagleEyeControl.getSamplingInterval").size());
        assertTrue(MetricManager.getIMetricManager().getGauges("jvm", MetricFilter.ALL).containsKey(new MetricName("jvm.thread.count")));
        // The sampling-interval gauge registered in the eagleeye group must report the same value
        // that EagleEye returns.
        Object sampling = MetricManager.getIMetricManager().getGauges("eagleeye", MetricFilter.ALL)
                .get(new MetricName("EagleEyeControl.getSamplingInterval")).getValue();
        assertEquals(EagleEye.getSamplingInterval(), sampling);
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "ClassLoader bizClassLoader:").size());
        assertTrue(agentLoaderRuns());
        // After stop, the shutdown line is logged and the agent loader thread must end.
        host.stop();
        assertEquals(1, TestLogs.lines("eagleeye-self.log", "EagleEye is shut down").size());
        // This waits up to 50 × 20 ms, about 1 s, for the thread to exit before the final check.
        for (int i = 0; i < 50 && agentLoaderRuns(); i++) {
            Thread.sleep(20);
        }
        assertFalse(agentLoaderRuns());
    }

    /**
     * whether the thread that waits for the application to attach the agent still runs
     */
    private static boolean agentLoaderRuns() {
        // Every live thread's stack is scanned, and any frame whose class name ends with
        // $LoadAgentHandler counts as a hit.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("$LoadAgentHandler")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eagleEyeControlCommands() {
        assertEquals(EagleEye.CLASS_LOCATION, host.call("EagleEyeControl getEagleEyeClassLocation"));
        assertEquals("true", host.call("EagleEyeControl turnBizOff"));
        assertEquals("true", host.call("EagleEyeControl isBizOff"));
        assertEquals("true", host.call("EagleEyeControl turnBizOn"));
        assertEquals("true", host.call("EagleEyeControl turnRpcOff"));
        assertEquals("true", host.call("EagleEyeControl isRpcOff"));
        assertEquals("true", host.call("EagleEyeControl turnRpcOn"));
        // This confirms that turnRpcOn really cleared the flag set by turnRpcOff.
        assertEquals("false", host.call("EagleEyeControl isRpcOff"));
        assertEquals("true", host.call("EagleEyeControl setLogDumpEnabled enable=false"));
        assertEquals("false", host.call("EagleEyeControl isLogDumpEnabled"));
        assertEquals("true", host.call("EagleEyeControl setSamplingInterval interval=6"));
        assertEquals("6", host.call("EagleEyeControl getSamplingInterval"));
        // An index written with EagleEye.index must then show up in exportIndexes as key=content.
        EagleEye.index(9, "pandora-idx", "pandora-content");
        assertTrue(host.call("EagleEyeControl exportIndexes").contains("pandora-idx=pandora-content"));
        assertTrue(host.call("EagleEyeControl listListeners").contains("RpcStatLogIntercepter = [<Built-in: com.taobao.eagleeye.RpcStatLogIntercepter>]"));
        assertEquals("true", host.call("EagleEyeControl removeListener name=SoftDumpIntercepter"));
        // The second removal returns "false" because the listener is already gone.
        assertEquals("false", host.call("EagleEyeControl removeListener name=SoftDumpIntercepter"));
    }

    @Test
    public void metricsControlCommandsDriveTheReporters() throws Exception {
        assertEquals("true", host.call("MetricsControl setEnableMetricsFileReporter enable=true"));
        assertEquals("true", host.call("MetricsControl setEnableBinReporter enable=false"));
        assertEquals("true", host.call("MetricsControl setEnableBinReporter enable=true"));
        assertEquals("true", host.call("MetricsControl setAdvancedMetricsReport enable=true"));
        assertEquals("true", host.call("MetricsControl setCollectLevel level=COMPACT"));
        // An unknown collect level is refused with "false".
        assertEquals("false", host.call("MetricsControl setCollectLevel level=NOPE"));
        // Both reporters are rescheduled to a 1-second interval so lines appear while the test
        // waits.
        assertEquals("true", host.call("MetricsControl rescheduleBinReporter interval=1"));
        assertEquals("true", host.call("MetricsControl rescheduleFileReporter interval=1"));
        // This polls up to 30 × 100 ms, about 3 s, until both metrics files have lines.
        for (int i = 0; i < 30 && (TestLogs.lines("metrics/metrics.log", "|").isEmpty()
                || TestLogs.lines("metrics/metrics-struct.log", "|eagleeye|").isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestLogs.lines("metrics/metrics.log", "|jvm|jvm.thread.count[MAJOR]|").size() > 0);
        // With the COMPACT level set, metrics.log must hold no [NORMAL] lines, while the [MAJOR]
        // thread count is present.
        assertEquals(0, TestLogs.lines("metrics/metrics.log", "[NORMAL]").size());
        assertTrue(TestLogs.lines("metrics/metrics-struct.log", "|eagleeye|EagleEyeControl.getSamplingInterval").size() > 0);
    }

    @Test
    public void traceLogCommands() {
        assertTrue(host.call("TraceLog getAvailableLoggers").contains("eagleeye"));
        String config = host.call("TraceLog getLoggerConfig loggerName=eagleeye");
        // A known logger answers with "200 success" and its output file in the EagleEye log dir.
        assertTrue(config, config.startsWith("200 success") && config.contains("outputLocation = [" + EagleEye.EAGLEEYE_LOG_DIR + "eagleeye.log]"));
        assertTrue(host.call("TraceLog getLoggerConfig loggerName=nothing").startsWith("404 logger not found"));
        // Calling without loggerName returns text naming an IllegalStateException rather than
        // throwing.
        assertTrue(host.call("TraceLog getLoggerConfig").contains("IllegalStateException"));
        assertTrue(host.call("TraceLog getAllLoggerLocations").contains("eagleeye-stat-snapshot = [" + EagleEye.EAGLEEYE_LOG_DIR + "eagleeye-stat-snapshot.log]"));
    }
}
